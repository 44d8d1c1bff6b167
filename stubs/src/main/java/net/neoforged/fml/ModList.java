/** Stand-in for the loader's ModList: the loaded mods' files, filled by the host. */
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList
{
	private static final ModList INSTANCE = new ModList();

	private final Map<String, IModFileInfo> files = new ConcurrentHashMap<>();

	public static ModList get()
	{
		return INSTANCE;
	}

	/** Null when no mod with this id was added. */
	public IModFileInfo getModFileById(String modId)
	{
		return files.get(modId);
	}

	/** Host: records that the mod was loaded from this file or folder. */
	public void addModFile(String modId, Path filePath)
	{
		files.put(modId, () -> () -> filePath);
	}
}
