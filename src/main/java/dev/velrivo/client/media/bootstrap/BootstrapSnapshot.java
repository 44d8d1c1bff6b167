/*
 * Immutable view of overall bootstrap state and per-tool status; tool() returns ToolStatus.initial
 * for tools absent from the copied map.
 */
package dev.velrivo.client.media.bootstrap;

import java.util.Map;

public record BootstrapSnapshot(
    BootstrapState state, Map<ToolId, ToolStatus> tools, String detail
) {
    public BootstrapSnapshot {
        tools = Map.copyOf(tools);
        detail = detail == null ? "" : detail;
    }

    public ToolStatus tool(ToolId id) {
        return tools.getOrDefault(id, ToolStatus.initial(id));
    }
}
