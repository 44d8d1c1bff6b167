/** Stand-in for the loader's EntityRenderersEvent: mod-bus registration of renderers. */
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent
{
	/** Collects the block entity renderer providers; the host reads them with providers() after posting. */
	public static class RegisterRenderers extends EntityRenderersEvent
	{
		private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new LinkedHashMap<>();

		public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
				BlockEntityRendererProvider<T> provider)
		{
			// Only recorded here, and a repeated type replaces the earlier provider; the loader's
			// event hands the provider straight to BlockEntityRenderers.
			providers.put(type, provider);
		}

		public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers()
		{
			return Map.copyOf(providers);
		}
	}
}
