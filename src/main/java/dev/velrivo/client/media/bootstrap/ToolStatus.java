/*
 * Immutable status of one tool, including its download byte counts. A null version or detail
 * becomes an empty string.
 */
package dev.velrivo.client.media.bootstrap;

import java.nio.file.Path;

public record ToolStatus(
        ToolId id,
        ToolState state,
        Path executable,
        String version,
        String detail,
        long downloadedBytes,
        long totalBytes) {
    public ToolStatus {
        version = version == null ? "" : version;
        detail = detail == null ? "" : detail;
    }

    public static ToolStatus initial(ToolId id) {
        // Starts with no executable, no bytes downloaded, and a total of -1.
        return new ToolStatus(id, ToolState.NOT_CHECKED, null, "", "", 0, -1);
    }

    public boolean ready() {
        return state == ToolState.READY;
    }
}
