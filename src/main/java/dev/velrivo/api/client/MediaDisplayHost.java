package dev.velrivo.api.client;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side extension point for blocks that expose VelriVo's shared display timeline or
 * playback lifecycle through their own block-entity models.
 */
public interface MediaDisplayHost
{
	/**
	 * Declares that this host handles the playback of this block entity.
	 *
	 * @param display the media display being rendered
	 * @return {@code true} if this host owns this block
	 */
	boolean claims(MediaDisplayBlockEntity display);

	/**
	 * Resolves the grouping key for participating block entities.
	 *
	 * @param display the media display being rendered
	 * @return the grouping key, or {@code null}
	 */
	@Nullable
	Object hostKey(MediaDisplayBlockEntity display);

	/**
	 * Supplies the frame's world-space center.
	 *
	 * @param display the media display being rendered
	 * @return the world-space center, or {@code null}
	 */
	@Nullable
	Vec3 worldCenter(MediaDisplayBlockEntity display);

	/**
	 * Resolves a grouping key back to the block entity that represents this host.
	 *
	 * @param level block world
	 * @param key a key previously returned by {@link #hostKey(MediaDisplayBlockEntity)}
	 * @param fallbackPos the position being evaluated
	 * @return the representative block entity, or {@code null} if unavailable
	 */
	@Nullable
	MediaDisplayBlockEntity find(Level level, Object key, BlockPos fallbackPos);
}
