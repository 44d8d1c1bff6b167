/*
 * Counts how many users hold each cached image, keyed by normalized absolute path, so pruning can
 * skip leased files. The entry disappears when the count reaches zero, and releasing an unknown
 * path does nothing.
 */
package dev.velrivo.client.media.image;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ImageCacheLeases {
    private static final Map<Path, Integer> LEASES = new ConcurrentHashMap<>();

    private ImageCacheLeases() {
    }

    static void retain(Path file) {
        LEASES.merge(key(file), 1, Integer::sum);
    }

    static void release(Path file) {
        LEASES.computeIfPresent(key(file), (ignored, count) -> count <= 1 ? null : count - 1);
    }

    static boolean isLeased(Path file) {
        return LEASES.containsKey(key(file));
    }

    private static Path key(Path file) {
        return file.toAbsolutePath().normalize();
    }
}
