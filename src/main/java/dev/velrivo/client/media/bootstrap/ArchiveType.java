package dev.velrivo.client.media.bootstrap;

/**
 * Packaging of a tool download. Both providers here return ZIP.
 */
public enum ArchiveType {
    DIRECT,
    ZIP
}
