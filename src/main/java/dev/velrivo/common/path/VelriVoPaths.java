/*
 * Builds the fixed directory layout the mod uses under the game and config directories, and sorts
 * a mod's source path by where it sits relative to the game directory. Both layout entry points
 * lead into resolve, and every input path is first made absolute and normalized, so derived paths
 * and comparisons don't depend on the working directory or on "." and ".." segments.
 */
package dev.velrivo.common.path;

import java.nio.file.Path;
import java.util.Objects;

import net.neoforged.fml.loading.FMLPaths;

public final class VelriVoPaths {
    private VelriVoPaths() {
    }

    public enum ModSourceLayout {
        STANDARD_MODS_DIRECTORY,
        EXTERNAL_INSTANCE_LAYOUT,
        OUTSIDE_GAME_DIRECTORY
    }

    public record Layout(
            Path gameDirectory,
            Path configDirectory,
            Path dataDirectory,
            Path runtimeDirectory,
            Path toolsDirectory,
            Path cacheDirectory,
            Path logsDirectory,
            Path localMediaDirectory,
            Path legacyToolsDirectory
    ) {
    }

    public static Layout fromLoader() {
        return resolve(FMLPaths.GAMEDIR.get(), FMLPaths.CONFIGDIR.get());
    }

    /**
     * Assumes the config directory is the "config" child of the given game directory, whereas
     * fromLoader asks the loader for both paths.
     */
    public static Layout forGameDirectory(Path gameDirectory) {
        Path game = normalize(gameDirectory);
        return resolve(game, game.resolve("config"));
    }

    /**
     * Both inputs are made absolute and normalized first. For game "/g" and config "/g/config":
     * data is "/g/velrivo", cache is "/g/velrivo/cache", local media is
     * "/g/config/velrivo/local".
     */
    public static Layout resolve(Path gameDirectory, Path configDirectory) {
        Path game = normalize(gameDirectory);
        Path config = normalize(configDirectory);
        Path data = game.resolve("velrivo");
        // runtimeDirectory and toolsDirectory get this same data/runtime path; the separate
        // config/velrivo/tools path is kept only as legacyToolsDirectory.
        Path tools = data.resolve("runtime");
        return new Layout(
                game,
                config,
                data,
                tools,
                tools,
                data.resolve("cache"),
                data.resolve("logs"),
                config.resolve("velrivo").resolve("local"),
                config.resolve("velrivo").resolve("tools")
        );
    }

    public static ModSourceLayout classifyModSource(Path modSource, Path gameDirectory) {
        Path source = normalize(modSource);
        Path game = normalize(gameDirectory);
        // Path.startsWith compares whole name elements, so with game "/g" the source
        // "/g/mods/x.jar" is standard, "/g/modsX/x.jar" or "/g/instances/x.jar" is an external
        // layout, and "/other/x.jar" is outside.
        if (!source.startsWith(game)) {
            return ModSourceLayout.OUTSIDE_GAME_DIRECTORY;
        }
        Path standardMods = game.resolve("mods");
        return source.startsWith(standardMods)
                ? ModSourceLayout.STANDARD_MODS_DIRECTORY
                : ModSourceLayout.EXTERNAL_INSTANCE_LAYOUT;
    }

    private static Path normalize(Path path) {
        return Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }
}
