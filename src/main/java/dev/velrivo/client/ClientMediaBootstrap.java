/*
 * Keeps one client media tool-bootstrap manager and the resolved directory layout behind static
 * accessors, synchronized except for snapshot. initialize builds the manager from the tools
 * directory and client config, logs the layout, and starts ensureReady without waiting, only
 * logging a failure. manager(), retry, recheck and recheckYtDlp initialize on demand; snapshot
 * never does, and reports a STARTING placeholder instead. close shuts the manager and clears both
 * fields, so a later call builds everything again.
 */
package dev.velrivo.client;

import dev.velrivo.VelriVoMod;
import dev.velrivo.client.media.bootstrap.BootstrapSnapshot;
import dev.velrivo.client.media.bootstrap.BootstrapState;
import dev.velrivo.client.media.bootstrap.MediaBootstrapManager;
import dev.velrivo.client.media.bootstrap.ToolId;
import dev.velrivo.client.media.bootstrap.ToolStatus;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.path.VelriVoPaths;

import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumMap;
import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.ModList;

public final class ClientMediaBootstrap {
    /**
     * Volatile so snapshot can read it without taking the class lock.
     */
    private static volatile MediaBootstrapManager manager;
    private static VelriVoPaths.Layout paths;

    private ClientMediaBootstrap() {
    }

    public static synchronized void initialize() {
        // Repeated calls do nothing while a manager exists.
        if (manager != null) {
            return;
        }
        paths = VelriVoPaths.fromLoader();
        Path tools = paths.toolsDirectory();
        manager = MediaBootstrapManager.createDefault(
                tools,
                "VelriVo/" + VelriVoMod.version(),
                VelriVoClientConfig.DEVELOPER_TOOL_FALLBACK.get(),
                Duration.ofHours(VelriVoClientConfig.YT_DLP_UPDATE_INTERVAL_HOURS.get()));
        logFilesystemLayout(paths);
        VelriVoMod.LOGGER.info("Starting asynchronous VelriVo client tool bootstrap in {}", tools);
        // The failure is turned into a logged warning and a null result, so initialize returns
        // without waiting on the bootstrap and no exception reaches the caller.
        manager.ensureReady().exceptionally(failure -> {
            VelriVoMod.LOGGER.warn("VelriVo media bootstrap is not ready: {}", safeMessage(failure));
            return null;
        });
    }

    public static synchronized MediaBootstrapManager manager() {
        if (manager == null) {
            initialize();
        }
        return manager;
    }

    /**
     * The layout can be resolved without creating a manager.
     */
    public static synchronized VelriVoPaths.Layout paths() {
        if (paths == null) {
            paths = VelriVoPaths.fromLoader();
        }
        return paths;
    }

    public static BootstrapSnapshot snapshot() {
        MediaBootstrapManager current = manager;
        if (current != null) {
            return current.snapshot();
        }
        // Every ToolId gets its initial status, so the placeholder map is complete like a real
        // snapshot.
        EnumMap<ToolId, ToolStatus> tools = new EnumMap<>(ToolId.class);
        for (ToolId id : ToolId.values()) {
            tools.put(id, ToolStatus.initial(id));
        }
        return new BootstrapSnapshot(BootstrapState.STARTING, tools, "Bootstrap has not started");
    }

    public static CompletableFuture<BootstrapSnapshot> retry() {
        return manager().retry();
    }

    public static CompletableFuture<ToolStatus> recheckYtDlp() {
        return manager().forceYtDlpUpdate();
    }

    public static CompletableFuture<BootstrapSnapshot> recheck() {
        return manager().recheck();
    }

    public static synchronized void close() {
        if (manager != null) {
            manager.close();
            manager = null;
        }
        // Cleared even when no manager existed, so paths() resolves the layout again next time.
        paths = null;
    }

    /**
     * Any RuntimeException from the mod-file lookup only downgrades the log line to UNAVAILABLE
     * instead of stopping initialization.
     */
    private static void logFilesystemLayout(VelriVoPaths.Layout layout) {
        Path modSource = null;
        try {
            modSource = ModList.get()
                    .getModFileById("velrivo")
                    .getFile()
                    .getFilePath();
        } catch (RuntimeException unavailable) {
            VelriVoMod.LOGGER.debug("VelriVo mod source is unavailable for diagnostics", unavailable);
        }
        String sourceLayout = modSource == null
                ? "UNAVAILABLE"
                : VelriVoPaths.classifyModSource(modSource, layout.gameDirectory()).name();
        VelriVoMod.LOGGER.info(
                "VelriVo {} client filesystem: gameDir={}, modSource={}, modSourceLayout={}, runtime={}, cache={}, config={}, legacyRuntime={} (not used)",
                VelriVoMod.version(), layout.gameDirectory(), modSource == null ? "<unavailable>" : modSource,
                sourceLayout, layout.runtimeDirectory(), layout.cacheDirectory(), layout.configDirectory(),
                layout.legacyToolsDirectory());
    }

    /**
     * Reports the root cause; without a message the class simple name is used, and runs of line
     * breaks become one space, so "a\r\nb" logs as "a b" on one line.
     */
    private static String safeMessage(Throwable failure) {
        Throwable cursor = failure;
        while (cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        return message == null ? cursor.getClass().getSimpleName() : message.replaceAll("[\\r\\n]+", " ");
    }
}
