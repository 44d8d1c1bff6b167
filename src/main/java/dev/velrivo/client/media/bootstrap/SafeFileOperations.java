/*
 * Static helpers for the managed tools directory: a deletion confined to a root, a directory move
 * that delegates to ToolManifestStore.moveAtomically, and setting owner execute on POSIX file
 * systems. deleteTree checks containment before touching anything, and both it and makeExecutable
 * act on links themselves rather than on what they point at.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * File operations for the managed tools directory. Symbolic links are removed as links and never
 * followed.
 */
final class SafeFileOperations {
    private SafeFileOperations() {
    }

    /**
     * Deletes target and everything below it. A target outside root is refused; a missing target
     * is left alone.
     */
    static void deleteTree(Path root, Path target) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, so '..' segments cannot lead out of
        // root; startsWith compares whole name elements, and a target equal to root passes and
        // removes root itself.
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            throw new IOException("Refused to delete outside the managed tools directory");
        }
        // With NOFOLLOW_LINKS a dangling link still exists here and is then deleted as a link.
        if (!Files.exists(normalizedTarget, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // walkFileTree does not follow links by default: a link, even to a directory, is visited
        // as a file and deleted itself.
        Files.walkFileTree(normalizedTarget, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // A failed delete ends the walk with that exception, leaving whatever was not yet
                // reached in place.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) {
                    // A directory whose listing failed is rethrown, not deleted; otherwise its
                    // children are already gone, so it is deleted as empty.
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Moves atomically where the file system allows, the same way ToolManifestStore moves the manifest.
     */
    static void moveDirectory(Path source, Path target) throws IOException {
        ToolManifestStore.moveAtomically(source, target);
    }

    /**
     * Adds owner execute where the file system has POSIX permissions; elsewhere does nothing.
     */
    static void makeExecutable(Path file) {
        PosixFileAttributeView view = Files.getFileAttributeView(
                file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        // The view is for the link itself; null means the file system offers no POSIX view.
        if (view == null) {
            return;
        }
        try {
            Set<PosixFilePermission> permissions = view.readAttributes().permissions();
            // Set.add is true only when the bit was missing, so an already executable file is not
            // rewritten.
            if (permissions.add(PosixFilePermission.OWNER_EXECUTE)) {
                view.setPermissions(permissions);
            }
        } catch (UnsupportedOperationException ignored) {
            // A view that cannot report permissions has none to set.
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
