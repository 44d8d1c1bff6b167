/*
 * Keeps one installed-tool record per tool in memory and mirrors the whole set to manifest.json
 * under a normalized tools root. The constructor loads once, and it drops the file's contents when
 * they are unreadable, use another schema version, or cannot be parsed. Each mutation rewrites the
 * entire file through a staging file, and it restores the previous in-memory value if writing
 * fails, so memory matches the last successful write. Entry paths are stored relative to the root
 * and are checked to stay under it when resolved. State-touching methods synchronize on the store,
 * while the path helpers use only the final root.
 */
package dev.velrivo.client.media.bootstrap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

final class ToolManifestStore {
    static final int SCHEMA_VERSION = 1;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private final Path root;
    private final Path manifestPath;
    /**
     * EnumMap keeps ToolId declaration order, which save relies on for a stable key order.
     */
    private final EnumMap<ToolId, ManifestEntry> entries = new EnumMap<>(ToolId.class);

    ToolManifestStore(Path root) {
        this.root = root.toAbsolutePath().normalize();
        this.manifestPath = this.root.resolve("manifest.json");
        // Loading never throws. A missing or bad file just leaves the store empty.
        load();
    }

    synchronized Optional<ManifestEntry> entry(ToolId id) {
        return Optional.ofNullable(entries.get(id));
    }

    /**
     * The replaced entry is kept so a failed save can put it back, or remove the new one if there
     * was none before.
     */
    synchronized void put(ToolId id, ManifestEntry replacement) throws IOException {
        ManifestEntry previous = entries.put(id, replacement);
        try {
            save();
        } catch (IOException | RuntimeException exception) {
            restore(id, previous);
            throw exception;
        }
    }

    /**
     * Does nothing when the tool has no entry, so no file write happens.
     */
    synchronized void touchCheckedAt(ToolId id, long checkedAt) throws IOException {
        ManifestEntry current = entries.get(id);
        if (current != null) {
            entries.put(id, current.withLastCheckedAt(checkedAt));
            try {
                save();
            } catch (IOException | RuntimeException exception) {
                entries.put(id, current);
                throw exception;
            }
        }
    }

    synchronized long lastCheckedAt(ToolId id) {
        ManifestEntry current = entries.get(id);
        // Returns 0 for a tool with no entry.
        return current == null ? 0 : current.lastCheckedAt;
    }

    synchronized Map<ToolId, ManifestEntry> snapshot() {
        // The map is an immutable copy, but it shares the same mutable ManifestEntry instances.
        return Map.copyOf(entries);
    }

    /**
     * Turns a stored relative path into an absolute path under the root. It rejects absolute paths
     * and paths that normalize outside the root; for example, "../x" becomes root/../x, which
     * normalizes outside. The check is on path text only and does not follow symbolic links.
     */
    Path resolveEntryPath(ManifestEntry entry) throws IOException {
        Path relative;
        try {
            // Path.of throws an unchecked exception for characters the platform rejects, so it is
            // converted to IOException here.
            relative = Path.of(entry.path);
        } catch (RuntimeException exception) {
            throw new IOException("Manifest contains an invalid tool path", exception);
        }
        if (relative.isAbsolute()) {
            throw new IOException("Manifest tool path must be relative");
        }
        Path resolved = root.resolve(relative).normalize();
        if (!resolved.startsWith(root)) {
            throw new IOException("Manifest tool path escapes the tools directory");
        }
        return resolved;
    }

    String relativePath(Path executable) throws IOException {
        Path absolute = executable.toAbsolutePath().normalize();
        if (!absolute.startsWith(root)) {
            throw new IOException("Managed executable is outside the tools directory");
        }
        // Separators are stored as '/', so "yt-dlp\\yt-dlp.exe" on Windows is written as
        // "yt-dlp/yt-dlp.exe".
        return root.relativize(absolute).toString().replace('\\', '/');
    }

    private void load() {
        // NOFOLLOW_LINKS means a manifest that is a symbolic link is ignored, as if it were
        // missing.
        if (!Files.isRegularFile(manifestPath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(manifestPath)) {
            ManifestDocument document = GSON.fromJson(reader, ManifestDocument.class);
            // Gson returns null for empty input, which is treated like a missing file.
            if (document == null
                    || document.schemaVersion != SCHEMA_VERSION
                    || document.tools == null) {
                return;
            }
            for (ToolId id : ToolId.values()) {
                ManifestEntry entry = document.tools.get(id.manifestKey());
                // Entries without a path or sha256 are skipped; the other fields may stay null.
                if (entry != null && entry.path != null && entry.sha256 != null) {
                    entries.put(id, entry);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Clearing after a failure partway through the loop keeps loading all-or-nothing.
            entries.clear();
        }
    }

    private void save() throws IOException {
        // Refuses to write through a symbolic link at either the root or the manifest file.
        if (Files.isSymbolicLink(root) || Files.isSymbolicLink(manifestPath)) {
            throw new IOException("Refused symbolic link in managed tool manifest path");
        }
        Files.createDirectories(root);
        // The document is written in full to "manifest.json.part" before it replaces the real
        // file, so readers see either the old or the new manifest.
        Path replacement = manifestPath.resolveSibling("manifest.json.part");
        Map<String, ManifestEntry> serialized = new LinkedHashMap<>();
        for (ToolId id : ToolId.values()) {
            ManifestEntry entry = entries.get(id);
            if (entry != null) {
                serialized.put(id.manifestKey(), entry);
            }
        }
        ManifestDocument document = new ManifestDocument(SCHEMA_VERSION, serialized);
        try {
            try (Writer writer = Files.newBufferedWriter(
                    replacement,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                GSON.toJson(document, writer);
            }
            moveAtomically(replacement, manifestPath);
        } catch (IOException | RuntimeException exception) {
            // A failure to delete the staging file is attached as suppressed, so the original
            // exception is still the one thrown.
            try {
                Files.deleteIfExists(replacement);
            } catch (IOException cleanup) {
                exception.addSuppressed(cleanup);
            }
            throw exception;
        }
    }

    private void restore(ToolId id, ManifestEntry previous) {
        if (previous == null) {
            entries.remove(id);
        } else {
            entries.put(id, previous);
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move on file systems that
     * reject ATOMIC_MOVE.
     */
    static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Mutable record that Gson fills and writes by field name, so renaming a field changes the
     * JSON key and old manifests lose that value.
     */
    static final class ManifestEntry {
        String version;
        String releaseVersion;
        String path;
        String sha256;
        String artifactSha256;
        String source;
        long installedAt;
        long lastCheckedAt;

        ManifestEntry(
                String version,
                String releaseVersion,
                String path,
                String sha256,
                String artifactSha256,
                String source,
                long installedAt,
                long lastCheckedAt) {
            this.version = version;
            this.releaseVersion = releaseVersion;
            this.path = path;
            this.sha256 = sha256;
            this.artifactSha256 = artifactSha256;
            this.source = source;
            this.installedAt = installedAt;
            this.lastCheckedAt = lastCheckedAt;
        }

        /**
         * Returns a copy rather than changing this instance, so touchCheckedAt can roll back by
         * putting the original object back.
         */
        ManifestEntry withLastCheckedAt(long checkedAt) {
            return new ManifestEntry(
                    version,
                    releaseVersion,
                    path,
                    sha256,
                    artifactSha256,
                    source,
                    installedAt,
                    checkedAt);
        }
    }

    /**
     * Top-level JSON shape: a schema version plus tool entries keyed by ToolId.manifestKey().
     */
    private static final class ManifestDocument {
        int schemaVersion;
        Map<String, ManifestEntry> tools;

        private ManifestDocument(int schemaVersion, Map<String, ManifestEntry> tools) {
            this.schemaVersion = schemaVersion;
            this.tools = tools;
        }
    }
}
