package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for the loader's FMLPaths: the game folder and its config folder. */
public enum FMLPaths
{
	GAMEDIR(""),
	CONFIGDIR("config");

	private static Path gameDirectory = Path.of("").toAbsolutePath();
	private final String relative;

	FMLPaths(String relative)
	{
		this.relative = relative;
	}

	public Path get()
	{
		return gameDirectory.resolve(relative).normalize();
	}

	/** Set by the launcher before the mod is constructed. */
	public static void setGameDirectory(Path directory)
	{
		gameDirectory = directory.toAbsolutePath().normalize();
	}
}
