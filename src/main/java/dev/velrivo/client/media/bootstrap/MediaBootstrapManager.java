/*
 * Coordinates provisioning of the managed media tools: one ProvisionedManagedTool per ToolId, all
 * sharing a manifest store, an HTTP client, a probe and a three-thread executor. The constructor
 * first removes quarantined, staged and inactive version directories left under the tools root.
 * ensureReady runs a write-probe preflight, provisions every tool on top of it, and then lets
 * finishEnsure decide between READY and FAILED, optionally adopting externally installed tools.
 * Only one ensure future is shared while it runs. Every state change goes through publish, which
 * replaces the atomic snapshot and notifies listeners, and require blocks on this flow to hand out
 * an executable path.
 */
package dev.velrivo.client.media.bootstrap;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

/// Production orchestrator for VelriVo's private media tools.
public final class MediaBootstrapManager implements AutoCloseable {
    /// Default interval between network update checks for yt-dlp.
    public static final Duration DEFAULT_UPDATE_INTERVAL = Duration.ofHours(24L);
    /**
     * Sets the upper bound that require waits for a bootstrap run before reporting a timeout.
     */
    private static final Duration READY_WAIT = Duration.ofMinutes(7L);

    private final Path toolsRoot;
    private final EnumMap<ToolId, ProvisionedManagedTool> tools;
    private final ExternalToolLocator externalTools;
    private final ExecutorService executor;
    private final boolean developerFallback;
    private final Duration updateInterval;
    private final CopyOnWriteArrayList<Consumer<BootstrapSnapshot>> listeners =
            new CopyOnWriteArrayList<>();
    /**
     * Lets snapshot() and the publish paths read the current state without taking the monitor.
     */
    private final AtomicReference<BootstrapSnapshot> snapshot;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Holds the current ensure run. It is read and written only while holding this object's
     * monitor.
     */
    private CompletableFuture<BootstrapSnapshot> activeEnsure;

    /// Creates the normal production manager with the default yt-dlp update interval.
    public static MediaBootstrapManager createDefault(Path toolsRoot, String userAgent, boolean developerFallback) {
        return createDefault(toolsRoot, userAgent, developerFallback, DEFAULT_UPDATE_INTERVAL);
    }

    /// Creates the normal production manager with an explicit update interval.
    public static MediaBootstrapManager createDefault(Path toolsRoot, String userAgent, boolean developerFallback,
                                                      Duration updateInterval) {
        // Wires the production platform, the HTTP client restricted to the allowed hosts, the
        // native probe and one release provider for each of three tools.
        NativePlatform platform = NativePlatform.current();
        ToolHttpClient http = new JavaToolHttpClient(userAgent);
        ToolProbe probe = new NativeToolProbe();
        return new MediaBootstrapManager(
                toolsRoot,
                platform,
                http,
                probe,
                Map.of(
                        ToolId.YT_DLP, new YtDlpReleaseProvider(),
                        ToolId.DENO, new DenoReleaseProvider(),
                        ToolId.FFMPEG, new FFmpegReleaseProvider()
                ),
                developerFallback,
                updateInterval
        );
    }

    /**
     * Accepts every collaborator as a parameter, so the platform, network and probe can be
     * replaced.
     */
    MediaBootstrapManager(Path toolsRoot,
                          NativePlatform platform,
                          ToolHttpClient http,
                          ToolProbe probe,
                          Map<ToolId, ToolReleaseProvider> releaseProviders,
                          boolean developerFallback,
                          Duration updateInterval) {
        // The root is made absolute and normalized so that later path comparisons and deleteTree
        // calls all use the same form.
        this.toolsRoot = toolsRoot.toAbsolutePath().normalize();
        this.developerFallback = developerFallback;
        this.updateInterval = updateInterval;
        // Daemon threads let the JVM exit during provisioning. Any uncaught failure is logged
        // instead of being lost.
        this.executor = Executors.newFixedThreadPool(3, runnable -> {
            Thread thread = new Thread(runnable, "velrivo-tool-bootstrap");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, failure) ->
                    VelriVoMod.LOGGER.error("Uncaught VelriVo bootstrap failure", failure));
            return thread;
        });

        ToolManifestStore manifest = new ToolManifestStore(this.toolsRoot);
        // Inactive versions are removed before any tool is built, so no tool sees a version about
        // to be deleted.
        cleanDeferredVersions(manifest);
        this.tools = new EnumMap<>(ToolId.class);
        for (ToolId id : ToolId.values()) {
            // A missing provider throws here, so the map must cover every ToolId.
            ToolReleaseProvider provider = Objects.requireNonNull(releaseProviders.get(id),
                    "release provider for " + id);
            tools.put(id, new ProvisionedManagedTool(
                    id, this.toolsRoot, platform, provider, http, manifest, probe, executor));
        }
        this.externalTools = new ExternalToolLocator(platform, probe);
        // This needs tools to be filled in, which is why it comes after the loop.
        this.snapshot = new AtomicReference<>(new BootstrapSnapshot(
                BootstrapState.STARTING, currentStatuses(), "Bootstrap has not started"));
        cleanInterruptedStaging();
    }

    /// Starts or reuses the single shared provisioning operation.
    public synchronized CompletableFuture<BootstrapSnapshot> ensureReady() {
        ensureOpen();
        // A run still in progress is shared. A finished one falls through, so a failed run can be
        // started again.
        if (activeEnsure != null && !activeEnsure.isDone()) return activeEnsure;
        BootstrapSnapshot current = snapshot.get();
        // Only a READY snapshot short-circuits. Any other state starts a new run.
        if (current.state() == BootstrapState.READY) {
            return CompletableFuture.completedFuture(current);
        }
        publish(BootstrapState.STARTING, "Preparing managed media tools");
        // Every provision depends on the same preflight. If the write probe fails, every tool
        // fails with the storage exception, which finishEnsure checks for first.
        CompletableFuture<Void> storageReady = storagePreflight();
        List<CompletableFuture<ToolStatus>> provisions = new ArrayList<>();
        for (ProvisionedManagedTool tool : tools.values()) {
            provisions.add(storageReady.thenCompose(ignored -> tool.provision(false, this::onProgress)));
        }
        // allOf completes only after every provision has finished, and it fails if any one of them
        // failed.
        CompletableFuture<Void> all = CompletableFuture.allOf(
                provisions.toArray(CompletableFuture[]::new));
        // finishEnsure runs on the executor for both outcomes. The CompletionException it may
        // throw makes the returned future fail.
        activeEnsure = all.handleAsync((ignored, failure) -> finishEnsure(failure), executor);
        // The update check is scheduled only after a READY result. A failure of this chained stage
        // is not observed.
        activeEnsure.thenAccept(ready -> {
            if (ready.state() == BootstrapState.READY) maybeCheckYtDlpUpdate();
        });
        return activeEnsure;
    }

    /// Clears the previous terminal future and starts bootstrap again.
    public CompletableFuture<BootstrapSnapshot> retry() {
        synchronized (this) {
            // The monitor is held only for this write. ensureReady takes the monitor again.
            activeEnsure = null;
        }
        return ensureReady();
    }

    /// Clears cached local inspections, then runs bootstrap again.
    public CompletableFuture<BootstrapSnapshot> recheck() {
        synchronized (this) {
            // Publishing STARTING replaces any READY snapshot, so the following ensureReady cannot
            // take its READY shortcut and inspects again.
            tools.values().forEach(ProvisionedManagedTool::invalidateInspection);
            activeEnsure = null;
            publish(BootstrapState.STARTING, "Rechecking managed media tools");
        }
        return ensureReady();
    }

    /// Forces yt-dlp to check for and stage the newest release.
    public CompletableFuture<ToolStatus> forceYtDlpUpdate() {
        ensureOpen();
        ProvisionedManagedTool tool = tools.get(ToolId.YT_DLP);
        // Skips both the shared ensure future and the update interval. The snapshot is rebuilt
        // whether or not the update succeeds.
        return storagePreflight()
                .thenCompose(ignored -> tool.provision(true, this::onProgress))
                .whenComplete((ignored, failure) -> publishFromStatuses());
    }

    /// Returns the latest in-memory bootstrap snapshot.
    public BootstrapSnapshot snapshot() {
        return snapshot.get();
    }

    /// Adds an in-memory listener for state transitions.
    public void addListener(Consumer<BootstrapSnapshot> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /// Returns a ready executable, first provisioning the shared bundle if required.
    public Path require(ToolId id) throws MediaException {
        ToolStatus status = tools.get(id).currentStatus();
        // Fast path with no waiting: a tool with an executable is also accepted while in the
        // UPDATING state, not only when ready.
        if (status.executable() != null && (status.ready() || status.state() == ToolState.UPDATING)) {
            return status.executable();
        }
        try {
            // Blocks the caller until the shared run finishes or READY_WAIT passes.
            BootstrapSnapshot ready = ensureReady().get(READY_WAIT.toMillis(), TimeUnit.MILLISECONDS);
            ToolStatus resolved = ready.tool(id);
            if (!resolved.ready() || resolved.executable() == null) {
                throw bootstrapFailure(id, resolved.detail(), null);
            }
            return resolved.executable();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get cleared before reporting the failure.
            Thread.currentThread().interrupt();
            throw bootstrapFailure(id, "Preparation was interrupted", interrupted);
        } catch (TimeoutException timeout) {
            throw bootstrapFailure(id, "Preparation timed out", timeout);
        } catch (ExecutionException failure) {
            // A MediaException cause, such as the one finishEnsure wraps in its
            // CompletionException, is rethrown unchanged.
            Throwable cause = unwrap(failure);
            if (cause instanceof MediaException mediaFailure) throw mediaFailure;
            throw bootstrapFailure(id, "Preparation failed", cause);
        }
    }

    @Override
    public void close() {
        // Only the first call has any effect. shutdownNow interrupts running provisioning work,
        // and later ensureReady calls fail in ensureOpen.
        if (!closed.compareAndSet(false, true)) return;
        executor.shutdownNow();
    }

    /**
     * Decides the outcome of a run from the live tool statuses, not from the aggregate result. It
     * returns a READY snapshot or throws a CompletionException after publishing FAILED.
     */
    private BootstrapSnapshot finishEnsure(Throwable aggregateFailure) {
        Throwable cause = unwrap(aggregateFailure);
        // A storage failure skips the developer fallback, because nothing can be installed under
        // an unwritable root.
        if (cause instanceof RuntimeStorageException) {
            String detail = cause.getMessage();
            publish(BootstrapState.FAILED, detail);
            throw new CompletionException(bootstrapFailure(firstFailedTool(), detail, cause));
        }

        // allReady is computed after this loop, so a tool adopted from the external locator can
        // count toward READY.
        if (developerFallback) {
            for (Map.Entry<ToolId, ProvisionedManagedTool> entry : tools.entrySet()) {
                if (!entry.getValue().currentStatus().ready()) {
                    externalTools.find(entry.getKey())
                            .ifPresent(entry.getValue()::acceptExternal);
                }
            }
        }
        boolean allReady = tools.values().stream().allMatch(tool -> tool.currentStatus().ready());
        if (allReady) {
            VelriVoMod.LOGGER.info("Media bootstrap READY");
            return publish(BootstrapState.READY, "VelriVo is ready");
        }
        String detail = firstFailureDetail();
        publish(BootstrapState.FAILED, detail);
        // An existing MediaException cause is passed on as is. Any other cause, including null, is
        // wrapped with the first failing tool and detail.
        throw new CompletionException(cause instanceof MediaException
                ? cause : bootstrapFailure(firstFailedTool(), detail, cause));
    }

    /**
     * lastCheckedAt is compared in epoch milliseconds. With a 24-hour interval (86,400,000 ms), a
     * check made 25 hours ago starts a forced provision, and one made 2 hours ago does nothing.
     */
    private void maybeCheckYtDlpUpdate() {
        ProvisionedManagedTool ytDlp = tools.get(ToolId.YT_DLP);
        long elapsed = System.currentTimeMillis() - ytDlp.lastCheckedAt();
        if (elapsed >= updateInterval.toMillis()) {
            ytDlp.provision(true, this::onProgress).whenComplete((status, failure) -> publishFromStatuses());
        }
    }

    /**
     * The progress details are not used. The whole snapshot is rebuilt from the tool statuses.
     */
    private void onProgress(BootstrapProgress progress) {
        publishFromStatuses();
    }

    /**
     * If every tool is ready, the state becomes READY. If some tools are ready and the state is
     * not already READY, it becomes DEGRADED. Otherwise the state is kept, so a READY snapshot
     * stays READY. For example, FAILED with one ready tool becomes DEGRADED, and the detail is
     * carried over.
     */
    private void publishFromStatuses() {
        BootstrapSnapshot current = snapshot.get();
        BootstrapState state = current.state();
        if (tools.values().stream().allMatch(tool -> tool.currentStatus().ready())) {
            state = BootstrapState.READY;
        } else if (state != BootstrapState.READY && tools.values().stream()
                .anyMatch(tool -> tool.currentStatus().ready())) {
            state = BootstrapState.DEGRADED;
        }
        publish(state, current.detail());
    }

    /**
     * Listeners run on the calling thread, after the new snapshot has been stored.
     */
    private BootstrapSnapshot publish(BootstrapState state, String detail) {
        BootstrapSnapshot updated = new BootstrapSnapshot(state, currentStatuses(), detail);
        snapshot.set(updated);
        listeners.forEach(listener -> listener.accept(updated));
        return updated;
    }

    private EnumMap<ToolId, ToolStatus> currentStatuses() {
        EnumMap<ToolId, ToolStatus> statuses = new EnumMap<>(ToolId.class);
        // The else branch builds initial statuses when tools has not been assigned yet.
        if (tools != null) tools.forEach((id, tool) -> statuses.put(id, tool.currentStatus()));
        else for (ToolId id : ToolId.values()) statuses.put(id, ToolStatus.initial(id));
        return statuses;
    }

    /**
     * Tools are searched in ToolId declaration order, which is EnumMap's iteration order. Blank
     * details are skipped, and a generic message is used if nothing remains.
     */
    private String firstFailureDetail() {
        return tools.values().stream()
                .map(ProvisionedManagedTool::currentStatus)
                .filter(status -> !status.ready())
                .map(ToolStatus::detail)
                .filter(detail -> !detail.isBlank())
                .findFirst()
                .orElse("Unable to prepare the media runtime");
    }

    /**
     * Returns YT_DLP when no tool is failing.
     */
    private ToolId firstFailedTool() {
        return tools.entrySet().stream()
                .filter(entry -> !entry.getValue().currentStatus().ready())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(ToolId.YT_DLP);
    }

    /**
     * For example, the detail "disk full" gives "Unable to prepare the YouTube player: disk full".
     * A blank detail leaves only the base sentence.
     */
    private BootstrapException bootstrapFailure(ToolId id, String detail, Throwable cause) {
        String message = "Unable to prepare the YouTube player"
                + (detail.isBlank() ? "" : ": " + detail);
        return cause == null
                ? new BootstrapException(MediaErrorCode.BOOTSTRAP_FAILED, id, message)
                : new BootstrapException(MediaErrorCode.BOOTSTRAP_FAILED, id, message, cause);
    }

    /**
     * A symlinked staging directory is removed without following it. Otherwise each child is
     * deleted within toolsRoot, and a child that fails is logged while the rest are still tried.
     */
    private void cleanInterruptedStaging() {
        Path staging = toolsRoot.resolve(".staging");
        if (Files.isSymbolicLink(staging)) {
            try {
                Files.deleteIfExists(staging);
            } catch (IOException failure) {
                VelriVoMod.LOGGER.debug("Unable to remove unsafe bootstrap staging symlink", failure);
            }
            return;
        }
        if (!Files.isDirectory(staging)) return;
        try (Stream<Path> children = Files.list(staging)) {
            for (Path child : children.toList()) {
                try {
                    SafeFileOperations.deleteTree(toolsRoot, child);
                } catch (IOException failure) {
                    VelriVoMod.LOGGER.debug("Unable to remove interrupted bootstrap staging {}", child, failure);
                }
            }
        } catch (IOException failure) {
            VelriVoMod.LOGGER.debug("Unable to inspect bootstrap staging directory", failure);
        }
    }

    /**
     * Empties the quarantine directory, then keeps only each tool's active version. For example,
     * if the manifest points at a yt-dlp executable inside version directory b, and the tool
     * directory holds a and b, then a is deleted.
     */
    private void cleanDeferredVersions(ToolManifestStore manifest) {
        Path quarantine = toolsRoot.resolve(".quarantine");
        if (Files.isSymbolicLink(quarantine)) {
            try {
                Files.deleteIfExists(quarantine);
            } catch (IOException failure) {
                VelriVoMod.LOGGER.debug("Unable to remove unsafe quarantine symlink", failure);
            }
            return;
        }
        if (Files.isDirectory(quarantine)) {
            try (Stream<Path> children = Files.list(quarantine)) {
                for (Path child : children.toList()) SafeFileOperations.deleteTree(toolsRoot, child);
            } catch (IOException failure) {
                VelriVoMod.LOGGER.debug("Unable to perform deferred tool quarantine cleanup", failure);
            }
        }
        for (Map.Entry<ToolId, ToolManifestStore.ManifestEntry> entry : manifest.snapshot().entrySet()) {
            try {
                Path activeExecutable = manifest.resolveEntryPath(entry.getValue());
                Path activeVersion = activeExecutable.getParent();
                Path toolDirectory = toolsRoot.resolve(entry.getKey().manifestKey());
                // An entry is skipped when its executable has no parent, or when the tool
                // directory is a symlink or not a real directory.
                if (activeVersion == null || Files.isSymbolicLink(toolDirectory)
                        || !Files.isDirectory(toolDirectory, LinkOption.NOFOLLOW_LINKS)) continue;
                try (Stream<Path> versions = Files.list(toolDirectory)) {
                    for (Path version : versions.toList()) {
                        if (!version.toAbsolutePath().normalize().equals(
                                activeVersion.toAbsolutePath().normalize())) {
                            SafeFileOperations.deleteTree(toolsRoot, version);
                        }
                    }
                }
            } catch (IOException failure) {
                VelriVoMod.LOGGER.debug("Unable to clean inactive {} versions", entry.getKey(), failure);
            }
        }
    }

    private void ensureOpen() {
        if (closed.get()) throw new IllegalStateException("Media bootstrap manager is closed");
    }

    private CompletableFuture<Void> storagePreflight() {
        // Running on the executor means a storage failure reaches callers as an exceptionally
        // completed future instead of a thrown exception.
        return CompletableFuture.runAsync(this::verifyStorageWritable, executor);
    }

    private void verifyStorageWritable() {
        // A random name together with CREATE_NEW ensures the probe never touches an existing file.
        Path probe = toolsRoot.resolve(".write-test-" + UUID.randomUUID());
        try {
            if (Files.isSymbolicLink(toolsRoot)) throw new IOException("the runtime directory is a symbolic link");
            Files.createDirectories(toolsRoot);
            Files.writeString(probe, "VelriVo runtime write test",
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException | RuntimeException failure) {
            throw new RuntimeStorageException("VelriVo cannot prepare its player in this Minecraft instance directory: "
                    + toolsRoot, failure);
        } finally {
            // The probe is removed whether or not the write succeeded. A failed removal is only
            // logged.
            try {
                Files.deleteIfExists(probe);
            } catch (IOException cleanupFailure) {
                VelriVoMod.LOGGER.debug("Unable to remove VelriVo runtime write probe {}", probe, cleanupFailure);
            }
        }
    }

    /**
     * Strips nested CompletionException and ExecutionException wrappers. It stops at a wrapper
     * with no cause, and returns null for a null input.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable cursor = failure;
        while (cursor != null
                && (cursor instanceof CompletionException || cursor instanceof ExecutionException)
                && cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        return cursor;
    }

    /**
     * Serves as a marker type, so finishEnsure can tell a storage preflight failure apart from
     * tool failures.
     */
    private static final class RuntimeStorageException extends RuntimeException {
        private RuntimeStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
