/*
 * Bootstraps the mod when the loader constructs this class. It attaches the block, item,
 * block-entity, menu and creative-tab deferred registers to the mod event bus. It adds command
 * registration and the packet guard's logout handler to the game bus, and network registration to
 * the mod bus. It then registers the server and client config specs under fixed file names and
 * logs the version.
 */
package dev.velrivo;

import com.mojang.logging.LogUtils;

import dev.velrivo.common.command.VelriVoCommands;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.config.VelriVoServerConfig;
import dev.velrivo.common.network.VelriVoNetwork;
import dev.velrivo.common.network.ServerPacketGuard;
import dev.velrivo.common.registry.ModBlockEntities;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.common.registry.ModCreativeTabs;
import dev.velrivo.common.registry.ModItems;
import dev.velrivo.common.registry.ModMenus;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(VelriVoMod.MOD_ID)
public final class VelriVoMod
{
	public static final String MOD_ID = "velrivo";
	public static final Logger LOGGER = LogUtils.getLogger();

	public VelriVoMod(final IEventBus modBus, final ModContainer container)
	{
		// The registers are attached during construction, before the mod bus fires its
		// registration events, so their entries can take part in those events.
		ModBlocks.REGISTER.register(modBus);
		ModItems.REGISTER.register(modBus);
		ModBlockEntities.REGISTER.register(modBus);
		ModMenus.REGISTER.register(modBus);
		ModCreativeTabs.REGISTER.register(modBus);
		// Commands and logout handling listen on the global game bus, while network setup at the
		// next step listens on the mod bus.
		NeoForge.EVENT_BUS.addListener(VelriVoCommands::register);
		NeoForge.EVENT_BUS.addListener(ServerPacketGuard::onPlayerLoggedOut);
		modBus.addListener(VelriVoNetwork::register);
		container.registerConfig(ModConfig.Type.SERVER, VelriVoServerConfig.SPEC, "velrivo-server.toml");
		container.registerConfig(ModConfig.Type.CLIENT, VelriVoClientConfig.SPEC, "velrivo-client.toml");
		LOGGER.info("VelriVo {} common bootstrap initialized", version());
	}

	public static String version()
	{
		var currentPackage = VelriVoMod.class.getPackage();
		// The version comes from the jar manifest, which is absent when running from unpacked
		// classes, so null falls back to "development".
		return currentPackage.getImplementationVersion() == null ? "development" : currentPackage.getImplementationVersion();
	}
}
