package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for the loader's ModContainer: one loaded mod, its bus and its registered configs. */
public class ModContainer
{
	private final String modId;
	private final IEventBus eventBus;
	private final List<ModConfig> configs = new ArrayList<>();

	public ModContainer(String modId, IEventBus eventBus)
	{
		this.modId = modId;
		this.eventBus = eventBus;
	}

	public String getModId()
	{
		return modId;
	}

	public IEventBus getEventBus()
	{
		return eventBus;
	}

	public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName)
	{
		// Only listed here; the loader instead hands it to its config tracker, which manages the
		// file.
		configs.add(new ModConfig(type, spec, this, fileName));
	}

	public void registerConfig(ModConfig.Type type, ModConfigSpec spec)
	{
		registerConfig(type, spec, modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
	}

	public List<ModConfig> getConfigs()
	{
		return List.copyOf(configs);
	}
}
