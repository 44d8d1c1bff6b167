/*
 * Waits for bootstrap.ensureReady and then, on a separate thread, collects each tool's version
 * from the resulting snapshot. With no request, it reports whether the bootstrap state is READY
 * and marks YouTube resolution as untested. With a request, it runs a yt-dlp JSON resolution for
 * the request's source URI and reports success if that returns. A MediaException or interruption
 * completes the returned future exceptionally instead of producing a report.
 */
package dev.velrivo.client.media.bootstrap;

import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.client.media.process.YtDlpManager;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Checks the managed toolchain and, when a request is given, runs a yt-dlp metadata resolution with it.
 */
public final class YouTubeEnvironmentDiagnostic {
    private final MediaBootstrapManager bootstrap;

    public YouTubeEnvironmentDiagnostic(MediaBootstrapManager bootstrap) {
        this.bootstrap = bootstrap;
    }

    public CompletableFuture<Report> run(Optional<MediaRequest> request) {
        // Without an executor argument, thenApplyAsync runs on the common ForkJoinPool, so the
        // blocking yt-dlp call occupies one of its threads.
        return bootstrap.ensureReady().thenApplyAsync(snapshot -> {
            EnumMap<ToolId, String> versions = new EnumMap<>(ToolId.class);
            snapshot.tools().forEach((tool, status) -> versions.put(tool, status.version()));
            if (request.isEmpty()) {
                return new Report(
                        Instant.now(),
                        snapshot.state() == BootstrapState.READY,
                        false,
                        versions,
                        snapshot.detail());
            }
            try {
                // The MediaBootstrapManager is passed to a new YtDlpManager, which is expected to
                // locate the tools bootstrap installed.
                new YtDlpManager(bootstrap).resolveJson(request.get().source().uri(), request.get());
                return new Report(
                        Instant.now(),
                        true,
                        true,
                        versions,
                        "yt-dlp resolved the configured public YouTube URL with managed Deno");
            } catch (MediaException exception) {
                throw new CompletionException(exception);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before wrapping, so code on this thread can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new CompletionException(exception);
            }
        });
    }

    public record Report(
            Instant generatedAt,
            boolean toolsOperational,
            boolean youtubeResolutionTested,
            Map<ToolId, String> versions,
            String detail) {
        public Report {
            // Map.copyOf rejects null values. Versions taken from ToolStatus are never null, since
            // it replaces null with an empty string.
            versions = Map.copyOf(versions);
        }
    }
}
