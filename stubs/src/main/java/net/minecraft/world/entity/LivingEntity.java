package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for the game's LivingEntity: an entity that can place blocks (health is not modelled). */
public abstract class LivingEntity extends Entity
{
	protected LivingEntity(Level level, float width, float height)
	{
		super(level, width, height);
	}
}
