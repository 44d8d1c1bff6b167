/*
 * Progress update for one tool; a null message becomes empty, downloaded bytes floor at 0, total
 * bytes at -1.
 */
package dev.velrivo.client.media.bootstrap;

public record BootstrapProgress(
    ToolId tool, BootstrapStage stage, long downloadedBytes, long totalBytes, String message
) {
    public BootstrapProgress {
        message = message == null ? "" : message;
        downloadedBytes = Math.max(0, downloadedBytes);
        totalBytes = Math.max(-1, totalBytes);
    }
}
