/*
 * Looks for a tool the user already has installed: first the path in the tool's own environment
 * variable, then the platform executable name in each PATH directory, in order. The first
 * candidate that is a regular file and that the probe reports usable wins, returned as a
 * normalized absolute path.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

final class ExternalToolLocator {
    private final NativePlatform platform;
    private final ToolProbe probe;

    ExternalToolLocator(NativePlatform platform, ToolProbe probe) {
        this.platform = platform;
        this.probe = probe;
    }

    Optional<Path> find(ToolId id) {
        for (var candidate : candidates(id)) {
            if (Files.isRegularFile(candidate)) {
                var normalized = candidate.toAbsolutePath().normalize();
                if (probe.probe(id, normalized).usable()) {
                    return Optional.of(normalized);
                }
            }
        }
        return Optional.empty();
    }

    private List<Path> candidates(ToolId id) {
        var candidates = new ArrayList<Path>();
        var explicit = System.getenv(id.environmentVariable());
        if (explicit != null && !explicit.isBlank()) {
            try {
                // Path.of throws unchecked exceptions for malformed strings; such entries are
                // skipped rather than ending the search.
                candidates.add(Path.of(explicit));
            } catch (RuntimeException ignored) {
            }
        }
        var path = System.getenv("PATH");
        if (path != null) {
            // PATH is split on the platform separator, ";" on Windows and ":" elsewhere; blank
            // entries are skipped.
            for (var entry : path.split(Pattern.quote(File.pathSeparator))) {
                if (!entry.isBlank()) {
                    try {
                        candidates.add(Path.of(entry).resolve(platform.executableName(id)));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return candidates;
    }
}
