package dev.velrivo.client.media.bootstrap;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/// Contract for a private player tool managed by VelriVo.
public interface ManagedTool {
    /// Returns the immutable tool identifier.
    ToolId id();
    /// Performs synchronous local inspection.
    ToolStatus inspect();
    /// Provisions the tool asynchronously.
    CompletableFuture<ToolStatus> provision(boolean update, Consumer<BootstrapProgress> listener);
    /// Returns the cached executable path.
    Path executable();
    /// Returns the cached installed version.
    String version();
}
