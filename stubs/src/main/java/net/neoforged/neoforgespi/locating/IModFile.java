/** Stand-in for the loader's IModFile: the file or folder a mod was loaded from. */
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile
{
	Path getFilePath();
}
