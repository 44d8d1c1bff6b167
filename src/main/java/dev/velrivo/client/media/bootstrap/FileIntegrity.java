/*
 * Computes a file's SHA-256 as lower-case hex by streaming it through a fixed buffer, so the
 * digest of an installed tool can be compared with a recorded one as text.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashes installed files the same way JavaToolHttpClient hashes downloads: SHA-256 as lower-case
 * hex.
 */
final class FileIntegrity {
    private FileIntegrity() {
    }

    /**
     * Streams the file, so large executables are never held in memory.
     */
    static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            // Every Java platform must supply SHA-256, so the checked exception is wrapped rather
            // than passed on to callers.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        // HexFormat.of() writes lower-case digits, 64 characters for the 32-byte digest.
        return HexFormat.of().formatHex(digest.digest());
    }
}
