/*
 * Keeps one native tool installed under a managed tools directory and tracks its state in an
 * atomically replaced ToolStatus. inspect re-verifies the manifest entry by checking the file, its
 * checksum and a probe. provision runs one asynchronous job at a time: it resolves the latest
 * release, downloads it into a private staging directory and verifies SHA-256 and size. It then
 * extracts and probes the tool, moves it into a versioned directory and records it in the
 * manifest. A failed update falls back to the previously ready copy; a failure with no ready copy
 * sets FAILED and raises a BootstrapException.
 */
package dev.velrivo.client.media.bootstrap;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class ProvisionedManagedTool implements ManagedTool {
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(5L);

    private final ToolId id;
    private final Path toolsRoot;
    private final Path toolRoot;
    private final Path stagingRoot;
    private final Path quarantineRoot;
    private final NativePlatform platform;
    private final ToolReleaseProvider releases;
    private final ToolHttpClient http;
    private final ToolManifestStore manifest;
    private final ToolProbe probe;
    private final Executor executor;
    /**
     * Read without locking by inspect, executable and version; each state change replaces the
     * whole value.
     */
    private final AtomicReference<ToolStatus> status;
    /**
     * Guarded by this object's monitor. It is non-null and not done while a provisioning run is in
     * flight, which inspect and invalidateInspection check so they do not overwrite that run's
     * status.
     */
    private CompletableFuture<ToolStatus> activeProvision;

    ProvisionedManagedTool(ToolId id, Path toolsRoot, NativePlatform platform, ToolReleaseProvider releases,
                           ToolHttpClient http, ToolManifestStore manifest, ToolProbe probe, Executor executor) {
        this.id = Objects.requireNonNull(id, "id"); this.toolsRoot = toolsRoot.toAbsolutePath().normalize();
        this.toolRoot = this.toolsRoot.resolve(id.manifestKey());
        this.stagingRoot = this.toolsRoot.resolve(".staging"); this.quarantineRoot = this.toolsRoot.resolve(".quarantine");
        this.platform = Objects.requireNonNull(platform, "platform"); this.releases = Objects.requireNonNull(releases, "releases");
        this.http = Objects.requireNonNull(http, "http"); this.manifest = Objects.requireNonNull(manifest, "manifest");
        this.probe = Objects.requireNonNull(probe, "probe"); this.executor = Objects.requireNonNull(executor, "executor");
        this.status = new AtomicReference<>(ToolStatus.initial(id));
    }

    @Override public ToolId id() { return id; }

    @Override
    public ToolStatus inspect() {
        ToolStatus current = status.get();
        // A ready status is returned without re-checking the disk; invalidateInspection resets it
        // so the next call checks again.
        if (current.ready()) return current;
        // As in invalidateInspection, a provisioning run keeps its in-progress status.
        synchronized (this) { if (activeProvision != null && !activeProvision.isDone()) return current; }
        // CHECKING is published before the manifest check, which hashes the file and runs the
        // executable.
        updateStatus(ToolState.CHECKING, null, "", "Checking managed installation", 0L, -1L);
        ToolStatus inspected = inspectManifestEntry();
        status.set(inspected);
        return inspected;
    }

    @Override
    public synchronized CompletableFuture<ToolStatus> provision(boolean forceUpdate, Consumer<BootstrapProgress> progress) {
        // A call made while a run is pending returns the same future, so that call's forceUpdate
        // and progress consumer are not used.
        if (activeProvision != null && !activeProvision.isDone()) return activeProvision;
        // Checked exceptions are wrapped in CompletionException so the future completes
        // exceptionally with the BootstrapException as its cause. An interrupt becomes
        // BOOTSTRAP_NETWORK_ERROR.
        activeProvision = CompletableFuture.supplyAsync(() -> {
            try { return provisionNow(forceUpdate, progress); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new CompletionException(new BootstrapException(MediaErrorCode.BOOTSTRAP_NETWORK_ERROR, id, id.executableName() + " provisioning was interrupted", interrupted)); }
            catch (BootstrapException failure) { throw new CompletionException(failure); }
        }, executor);
        return activeProvision;
    }

    @Override public Path executable() {
        ToolStatus current = status.get();
        // Null unless the current status is READY.
        return current.ready() ? current.executable() : null;
    }
    @Override public String version() { return status.get().version(); }
    ToolStatus currentStatus() { return status.get(); }
    void invalidateInspection() {
        synchronized (this) {
            // Resets only when no run is in flight; otherwise the initial state would replace the
            // running job's status.
            if (activeProvision == null || activeProvision.isDone()) status.set(ToolStatus.initial(id));
        }
    }
    long lastCheckedAt() { return manifest.lastCheckedAt(id); }

    /**
     * Adopts an executable outside the managed tree if it passes the probe; an unusable one leaves
     * the status unchanged. The result lives only in the in-memory status and is not written to
     * the manifest, so invalidateInspection discards it.
     */
    ToolStatus acceptExternal(Path executable) {
        Path normalized = executable.toAbsolutePath().normalize();
        ProbeResult result = probe.probe(id, normalized);
        if (!result.usable()) return status.get();
        ToolStatus ready = new ToolStatus(id, ToolState.READY, normalized, result.version(), "Developer fallback", 0L, -1L);
        status.set(ready);
        return ready;
    }

    private ToolStatus provisionNow(boolean forceUpdate, Consumer<BootstrapProgress> progress) throws BootstrapException, InterruptedException {
        VelriVoMod.LOGGER.info("Checking managed {} installation", id.executableName());
        ToolStatus previous = inspectManifestEntry();
        // A developer fallback copy counts as the previous copy of an update check, so a failed
        // check keeps it in use.
        ToolStatus current = status.get();
        // Example: forceUpdate is set, there is no valid managed copy, and the status points
        // outside toolsRoot after acceptExternal. That external copy becomes previous, so updating
        // is true and a failure returns it as READY.
        if (forceUpdate && !previous.ready() && current.ready() && !current.executable().startsWith(toolsRoot)) previous = current;
        // Without forceUpdate, a verified managed copy ends the run with no release lookup.
        if (previous.ready() && !forceUpdate) {
            status.set(previous); emit(progress, BootstrapStage.READY, 0L, -1L, "Already installed");
            VelriVoMod.LOGGER.info("Managed {} ready: version {}", id.executableName(), previous.version());
            return previous;
        }
        boolean updating = previous.ready();
        updateStatus(updating ? ToolState.UPDATING : ToolState.CHECKING, previous.executable(), previous.version(), "Checking release", 0L, -1L);
        emit(progress, BootstrapStage.CHECKING, 0L, -1L, "Checking release metadata");
        try {
            ToolArtifact artifact = releases.resolve(platform, http);
            if (artifact.id() != id) throw new IOException("Release provider returned the wrong tool");
            if (previous.ready()) {
                // Compares release tags, not binaries; an equal tag only refreshes the check time.
                // When previous is an external copy with no manifest entry, the tag is empty and
                // matches only an empty release version.
                String installedRelease = manifest.entry(id).map(entry -> entry.releaseVersion).orElse("");
                if (artifact.releaseVersion().equals(installedRelease)) {
                    manifest.touchCheckedAt(id, Instant.now().toEpochMilli());
                    status.set(previous);
                    emit(progress, BootstrapStage.READY, 0L, -1L, "Latest release already installed");
                    return previous;
                }
            }
            return install(artifact, previous, progress, updating);
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (BootstrapException failure) {
            // With a ready previous copy, the failure is swallowed. The status returns to READY
            // with the old executable, and no progress event is emitted.
            if (previous.ready()) {
                ToolStatus preserved = new ToolStatus(id, ToolState.READY, previous.executable(), previous.version(), "Update failed; previous version retained", 0L, -1L);
                status.set(preserved);
                return preserved;
            }
            updateStatus(ToolState.FAILED, null, "", safeMessage(failure), 0L, -1L);
            emit(progress, BootstrapStage.FAILED, 0L, -1L, safeMessage(failure));
            throw failure;
        } catch (IOException | RuntimeException failure) {
            if (previous.ready()) {
                ToolStatus preserved = new ToolStatus(id, ToolState.READY, previous.executable(), previous.version(), "Update failed; previous version retained", 0L, -1L);
                status.set(preserved);
                VelriVoMod.LOGGER.warn("Unable to update managed {}. Keeping version {}: {}", id.executableName(), previous.version(), safeMessage(failure));
                return preserved;
            }
            ToolStatus failed = updateStatus(ToolState.FAILED, null, "", safeMessage(failure), 0L, -1L);
            emit(progress, BootstrapStage.FAILED, 0L, -1L, failed.detail());
            throw new BootstrapException(classify(failure), id, "Unable to provision " + id.executableName() + ": " + safeMessage(failure), failure);
        }
    }

    private ToolStatus install(ToolArtifact artifact, ToolStatus previous, Consumer<BootstrapProgress> progress, boolean updating)
            throws IOException, InterruptedException, BootstrapException {
        // Each directory is refused if it is, or turns out to be, a symbolic link, so files are
        // not written through a link.
        ensureManagedDirectory(toolsRoot); ensureManagedDirectory(stagingRoot); ensureManagedDirectory(toolRoot);
        // A random UUID gives each run its own staging directory, named <key>-<uuid> under
        // .staging, so separate runs do not share files.
        String operationId = id.manifestKey() + "-" + UUID.randomUUID();
        Path staging = stagingRoot.resolve(operationId).normalize();
        // normalize followed by startsWith rejects a key that would lead outside .staging, such as
        // one containing "..".
        if (!staging.startsWith(stagingRoot)) throw new IOException("Unsafe staging path");
        // Unlike createDirectories, createDirectory fails if the path already exists, so an
        // existing directory is not reused.
        Files.createDirectory(staging);
        Path artifactPart = staging.resolve("artifact.part");
        Path installDirectory = staging.resolve("install");
        Files.createDirectory(installDirectory);
        Path stagedExecutable = installDirectory.resolve(platform.executableName(id));
        try {
            updateStatus(updating ? ToolState.UPDATING : ToolState.DOWNLOADING, previous.executable(), previous.version(), artifact.sourceName(), 0L, artifact.declaredSize());
            emit(progress, BootstrapStage.DOWNLOADING, 0L, artifact.declaredSize(), artifact.sourceName());
            VelriVoMod.LOGGER.info("Downloading managed {} from {}", id.executableName(), artifact.sourceName());
            // The callback reports each update both as status and as caller progress. download is
            // given maximumBytes and the five-minute timeout.
            DownloadResult downloaded = http.download(artifact.downloadUri(), artifactPart, artifact.maximumBytes(), DOWNLOAD_TIMEOUT, (bytes, total) -> {
                updateStatus(updating ? ToolState.UPDATING : ToolState.DOWNLOADING, previous.executable(), previous.version(), artifact.sourceName(), bytes, total);
                emit(progress, BootstrapStage.DOWNLOADING, bytes, total, artifact.sourceName());
            });
            updateStatus(ToolState.VERIFYING, previous.executable(), previous.version(), "Verifying SHA-256", downloaded.bytes(), downloaded.bytes());
            emit(progress, BootstrapStage.VERIFYING, downloaded.bytes(), downloaded.bytes(), "Verifying SHA-256");
            // The hash download computed over the received bytes is compared, ignoring case, with
            // the release metadata. Size is checked only when the release declares one
            // (declaredSize >= 0).
            if (!downloaded.sha256().equalsIgnoreCase(artifact.sha256())) throw new BootstrapException(MediaErrorCode.TOOL_INTEGRITY_FAILED, id, id.executableName() + " failed SHA-256 verification");
            if (artifact.declaredSize() >= 0 && downloaded.bytes() != artifact.declaredSize()) throw new BootstrapException(MediaErrorCode.TOOL_INTEGRITY_FAILED, id, id.executableName() + " size does not match release metadata");
            VelriVoMod.LOGGER.info("Managed {} SHA-256 verified", id.executableName());

            updateStatus(ToolState.INSTALLING, previous.executable(), previous.version(), "Extracting safely", downloaded.bytes(), downloaded.bytes());
            emit(progress, BootstrapStage.INSTALLING, downloaded.bytes(), downloaded.bytes(), "Installing atomically");
            // DIRECT artifacts are the executable itself. Other types are archives handed to
            // SafeZipExtractor together with the release's executable prefix.
            if (artifact.archiveType() == ArchiveType.DIRECT) {
                Files.copy(artifactPart, stagedExecutable, StandardCopyOption.COPY_ATTRIBUTES);
            } else {
                SafeZipExtractor.extractExecutable(artifactPart, stagedExecutable, artifact.archiveExecutablePrefix());
            }
            SafeFileOperations.makeExecutable(stagedExecutable);
            // The staged binary must run and pass the probe before anything outside staging is
            // touched.
            ProbeResult stagedProbe = probe.probe(id, stagedExecutable);
            if (!stagedProbe.usable()) throw new BootstrapException(MediaErrorCode.TOOL_INSTALL_FAILED, id, id.executableName() + " did not pass its execution test: " + stagedProbe.detail());
            // This hash of the extracted executable, not the archive hash, is what
            // inspectManifestEntry later compares.
            String executableSha256 = FileIntegrity.sha256(stagedExecutable);
            // Example: probe version 6.1 and an archive hash starting 0123456789abcdef give
            // 6.1-0123456789ab. Reinstalling the same release maps to the same directory, which is
            // why an existing one is quarantined first.
            String directoryName = sanitizeVersion(stagedProbe.version()) + "-" + artifact.sha256().substring(0, 12);
            Path finalDirectory = toolRoot.resolve(directoryName).normalize();
            if (!finalDirectory.startsWith(toolRoot)) throw new IOException("Unsafe final installation path");
            Path replacedDirectory = null;
            boolean activated = false;
            try {
                // An existing directory of the same name is moved to .quarantine rather than
                // deleted, so rollback can restore it.
                if (Files.exists(finalDirectory, LinkOption.NOFOLLOW_LINKS)) replacedDirectory = quarantine(finalDirectory);
                SafeFileOperations.moveDirectory(installDirectory, finalDirectory);
                activated = true;
                Path installedExecutable = finalDirectory.resolve(platform.executableName(id));
                long now = Instant.now().toEpochMilli();
                // If writing the manifest entry throws, the catch undoes the directory move. The
                // entry stores the probed version, release tag, relative path, both hashes, source
                // URI and two timestamps.
                manifest.put(id, new ToolManifestStore.ManifestEntry(stagedProbe.version(), artifact.releaseVersion(), manifest.relativePath(installedExecutable), executableSha256, artifact.sha256(), artifact.downloadUri().toString(), now, now));
            } catch (IOException | RuntimeException activationFailure) {
                // Rollback deletes the newly moved directory and moves the quarantined one back.
                // Rollback errors are attached as suppressed to the original failure, which is
                // then rethrown.
                rollbackActivation(finalDirectory, replacedDirectory, activated, activationFailure);
                throw activationFailure;
            }
            Path installedExecutable = finalDirectory.resolve(platform.executableName(id));
            ToolStatus ready = new ToolStatus(id, ToolState.READY, installedExecutable, stagedProbe.version(), artifact.sourceName(), downloaded.bytes(), downloaded.bytes());
            status.set(ready);
            emit(progress, BootstrapStage.READY, downloaded.bytes(), downloaded.bytes(), "Ready");
            VelriVoMod.LOGGER.info("Managed {} ready: version {}", id.executableName(), stagedProbe.version());
            return ready;
        } finally {
            // Runs after both success and failure. deleteTree is given toolsRoot as its bound, and
            // a cleanup failure is only logged, so it does not replace the install result.
            try { SafeFileOperations.deleteTree(toolsRoot, staging); }
            catch (IOException cleanupFailure) { VelriVoMod.LOGGER.debug("Unable to clean bootstrap staging directory {}", staging, cleanupFailure); }
        }
    }

    /**
     * Returns READY only if a manifest entry exists, the file is a non-empty regular file not
     * reached through a link, its SHA-256 matches the recorded hash, and the probe passes. Every
     * other outcome, including exceptions, is MISSING with a reason.
     */
    private ToolStatus inspectManifestEntry() {
        ToolManifestStore.ManifestEntry entry = manifest.entry(id).orElse(null);
        if (entry == null) return new ToolStatus(id, ToolState.MISSING, null, "", "Managed copy is missing", 0L, -1L);
        try {
            Path executable = manifest.resolveEntryPath(entry);
            if (!Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS) || Files.size(executable) <= 0L) return new ToolStatus(id, ToolState.MISSING, null, "", "Managed copy is missing or empty", 0L, -1L);
            if (!FileIntegrity.sha256(executable).equalsIgnoreCase(entry.sha256)) return new ToolStatus(id, ToolState.MISSING, null, "", "Managed copy has an unexpected checksum", 0L, -1L);
            ProbeResult result = probe.probe(id, executable);
            // A failed probe keeps any version it parsed, so the status can show what was found.
            if (!result.usable()) return new ToolStatus(id, ToolState.MISSING, null, result.version(), result.detail(), 0L, -1L);
            return new ToolStatus(id, ToolState.READY, executable, result.version(), "Managed copy", 0L, -1L);
        } catch (IOException | RuntimeException failure) { return new ToolStatus(id, ToolState.MISSING, null, "", safeMessage(failure), 0L, -1L); }
    }

    private Path quarantine(Path directory) throws IOException {
        ensureManagedDirectory(quarantineRoot);
        // The quarantined copy gets a random name and is left under .quarantine by this method.
        Path destination = quarantineRoot.resolve(id.manifestKey() + "-" + UUID.randomUUID());
        SafeFileOperations.moveDirectory(directory, destination);
        return destination;
    }

    private void rollbackActivation(Path finalDirectory, Path replacedDirectory, boolean activated, Throwable activationFailure) {
        try {
            // The activated flag means finalDirectory is deleted only after the move into it
            // succeeded. The old copy is restored only after the new one is removed.
            if (activated && Files.exists(finalDirectory, LinkOption.NOFOLLOW_LINKS)) SafeFileOperations.deleteTree(toolsRoot, finalDirectory);
            if (replacedDirectory != null && Files.exists(replacedDirectory, LinkOption.NOFOLLOW_LINKS)) SafeFileOperations.moveDirectory(replacedDirectory, finalDirectory);
        } catch (IOException rollbackFailure) { activationFailure.addSuppressed(rollbackFailure); }
    }

    private ToolStatus updateStatus(ToolState state, Path executable, String version, String detail, long downloaded, long total) {
        ToolStatus updated = new ToolStatus(id, state, executable, version, detail, downloaded, total);
        status.set(updated); return updated;
    }

    private void emit(Consumer<BootstrapProgress> progress, BootstrapStage stage, long downloaded, long total, String message) {
        progress.accept(new BootstrapProgress(id, stage, downloaded, total, message));
    }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes _, so "6.1
     * (static)" gives 6.1__static_. An empty version becomes unknown.
     */
    private static String sanitizeVersion(String version) { String sanitized = version.replaceAll("[^A-Za-z0-9._-]", "_"); return sanitized.isBlank() ? "unknown" : sanitized; }
    /**
     * Checks for a link both before and after creation, because createDirectories follows an
     * existing link and a link could appear in between.
     */
    private static void ensureManagedDirectory(Path directory) throws IOException {
        if (Files.isSymbolicLink(directory)) throw new IOException("Refused symbolic link in managed tool directory");
        Files.createDirectories(directory);
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Managed tool directory is not a safe directory");
    }
    /**
     * A BootstrapException keeps its own code, other IOExceptions become BOOTSTRAP_NETWORK_ERROR,
     * and anything else becomes TOOL_INSTALL_FAILED.
     */
    private static MediaErrorCode classify(Throwable failure) { if (failure instanceof BootstrapException bootstrap) return bootstrap.code(); return failure instanceof IOException ? MediaErrorCode.BOOTSTRAP_NETWORK_ERROR : MediaErrorCode.TOOL_INSTALL_FAILED; }
    /**
     * Falls back to the exception's simple class name when the message is null or blank, and folds
     * line breaks into spaces.
     */
    private static String safeMessage(Throwable failure) { String message = failure.getMessage(); if (message == null || message.isBlank()) message = failure.getClass().getSimpleName(); return message.replaceAll("[\\r\\n]+", " "); }
}
