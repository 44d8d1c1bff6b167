package dev.velrivo.client.media.bootstrap;

/**
 * Packaging of a tool download: yt-dlp comes as the executable itself, Deno and FFmpeg as ZIP.
 */
public enum ArchiveType {
    DIRECT,
    ZIP
}
