package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for the loader's ModConfig: a spec registered under a file name and a type. */
public final class ModConfig
{
	private final Type type;
	private final ModConfigSpec spec;
	private final ModContainer container;
	private final String fileName;

	public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName)
	{
		this.type = type;
		this.spec = spec;
		this.container = container;
		this.fileName = fileName;
	}

	public Type getType()
	{
		return type;
	}

	public ModConfigSpec getSpec()
	{
		return spec;
	}

	public String getModId()
	{
		return container.getModId();
	}

	public String getFileName()
	{
		return fileName;
	}

	/** CLIENT files live in the game's config folder, SERVER files in each world's serverconfig. */
	public enum Type
	{
		COMMON,
		CLIENT,
		SERVER,
		STARTUP
	}
}
