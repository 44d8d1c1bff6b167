/** Stand-in for the loader's IModFileInfo: what is known about a mod file. */
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo
{
	IModFile getFile();
}
