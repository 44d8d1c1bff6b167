/*
 * Extracts a single executable from a zip archive to a destination path. It reads entries in order
 * from a ZipInputStream and checks each entry's name, after resolution, against the destination's
 * parent directory. Entries that do not match are read and discarded, so their expanded size still
 * counts toward one shared byte budget. The first matching entry is copied through a ".part"
 * staging file and then moved into place, and the rest of the archive is not read. Any IOException
 * deletes the destination before it is rethrown, and the call also fails if no regular file was
 * produced.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SafeZipExtractor {
    /**
     * A 256 MiB budget shared by every entry read, including entries that are drained and never
     * written.
     */
    private static final long MAXIMUM_EXPANDED_BYTES = 256L * 1024L * 1024L;
    private static final int MAXIMUM_ENTRIES = 10_000;

    private SafeZipExtractor() {
    }

    static void extractExecutable(
            Path archive,
            Path destination,
            String prefix) throws IOException {
        Path normalizedDestination = destination.toAbsolutePath().normalize();
        Path extractionRoot = normalizedDestination.getParent();
        // Entry names are only checked against the destination's parent. Matched data is always
        // written to the destination itself, not to the entry's own resolved path.
        if (extractionRoot == null || Files.isSymbolicLink(extractionRoot)) {
            throw new IOException("Unsafe extraction directory");
        }
        long totalBytes = 0;
        int entries = 0;
        boolean extracted = false;
        try (InputStream raw = Files.newInputStream(archive);
             ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                if (entries > MAXIMUM_ENTRIES) {
                    throw new IOException("Archive contains too many entries");
                }
                // Backslashes become forward slashes so Windows-style names go through the same
                // traversal check, for example "..\\x" becomes "../x".
                String name = entry.getName().replace('\\', '/');
                Path target = extractionRoot.resolve(name).normalize();
                // A name such as "../x" resolves to extractionRoot/../x, which normalizes outside
                // the root and is rejected. A colon is refused to block drive-qualified names such
                // as "C:x".
                if (!target.startsWith(extractionRoot)
                        || name.startsWith("/")
                        || name.contains(":")) {
                    throw new IOException("Archive entry escapes the extraction directory");
                }
                Path fileName = target.getFileName();
                String entryName = fileName == null ? "" : fileName.toString();
                // Only the last path component is compared, lowercased and with any ".exe"
                // removed, so "bin/Deno.EXE" is compared as "deno".
                String normalizedName = stripExecutableSuffix(entryName).toLowerCase(Locale.ROOT);
                String wantedPrefix = prefix.toLowerCase(Locale.ROOT);
                // A prefix ending in "-" matches by start, so "ffmpeg-" matches "ffmpeg-static".
                // Any other prefix must match exactly, so "deno" matches "deno.exe" but not
                // "deno2".
                boolean matches = wantedPrefix.endsWith("-")
                        ? normalizedName.startsWith(wantedPrefix)
                        : normalizedName.equals(wantedPrefix);
                if (!entry.isDirectory() && matches) {
                    if (extracted) {
                        throw new IOException("Archive contains multiple matching executables");
                    }
                    Files.createDirectories(normalizedDestination.getParent());
                    // The budget left after the drained entries is passed in, so a large matched
                    // entry fails as soon as the combined total passes the cap.
                    totalBytes += copyLimited(zip, normalizedDestination,
                            MAXIMUM_EXPANDED_BYTES - totalBytes);
                    extracted = true;
                    zip.closeEntry();
                    // Extraction stops at the first match, and later entries are neither validated
                    // nor counted.
                    break;
                }
                // The entry is read to its end only to count its expanded size toward the budget.
                totalBytes += drainLimited(zip, MAXIMUM_EXPANDED_BYTES - totalBytes);
                if (totalBytes > MAXIMUM_EXPANDED_BYTES) {
                    throw new IOException("Archive expands beyond the configured limit");
                }
                zip.closeEntry();
            }
        } catch (IOException exception) {
            // The destination is deleted here even if it existed before the call.
            Files.deleteIfExists(normalizedDestination);
            throw exception;
        }
        // With NOFOLLOW_LINKS, a symbolic link at the destination does not count as a regular
        // file, so it causes a failure.
        if (!extracted || !Files.isRegularFile(normalizedDestination, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(normalizedDestination);
            throw new IOException("Archive does not contain the expected executable");
        }
    }

    private static String stripExecutableSuffix(String value) {
        // The ".exe" test ignores case but keeps the original case of the rest of the name. For
        // example, "Tool.EXE" becomes "Tool".
        return value.toLowerCase(Locale.ROOT).endsWith(".exe")
                ? value.substring(0, value.length() - 4)
                : value;
    }

    /**
     * Streams the current entry into a staging sibling and moves it onto the destination only
     * after the whole entry has been read. It returns the number of bytes written.
     */
    private static long copyLimited(InputStream input, Path destination, long remaining)
            throws IOException {
        // A remaining budget of zero or less means earlier entries already used up the cap.
        if (remaining <= 0) {
            throw new IOException("Archive expands beyond the configured limit");
        }
        // For a destination "yt-dlp.exe", the staging file is "yt-dlp.exe.part" in the same
        // directory, which lets the move be atomic.
        Path staging = destination.resolveSibling(destination.getFileName() + ".part");
        Files.deleteIfExists(staging);
        long copied = 0;
        try (OutputStream output = Files.newOutputStream(staging)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                copied += read;
                // The check runs before the write, so no bytes past the budget reach disk. With
                // 100 bytes remaining, a first read of 65536 bytes throws at once.
                if (copied > remaining) {
                    throw new IOException("Archive expands beyond the configured limit");
                }
                output.write(buffer, 0, read);
            }
        } catch (IOException exception) {
            Files.deleteIfExists(staging);
            throw exception;
        }
        // ATOMIC_MOVE means the destination never holds a partially written file.
        Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
        return copied;
    }

    /**
     * Reads and discards the rest of the current entry, returning its byte count. It throws once
     * the count passes the remaining budget.
     */
    private static long drainLimited(InputStream input, long remaining) throws IOException {
        long copied = 0;
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            copied += read;
            if (copied > remaining) {
                throw new IOException("Archive expands beyond the configured limit");
            }
        }
        return copied;
    }
}
