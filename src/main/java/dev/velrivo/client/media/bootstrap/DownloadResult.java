/*
 * Size in bytes and SHA-256 value of a completed download.
 */
package dev.velrivo.client.media.bootstrap;

public record DownloadResult(long bytes, String sha256) {
}
