/*
 * Hands out reference-counted media players, one per MediaSessionKey, so every caller asking for
 * the same key shares a single DefaultMediaPlayer. The constructor builds the resolver registry,
 * FFmpeg manager, a rate-limited resolve queue and a small daemon thread pool, and every new
 * player receives all four. acquire and each handle's release callback change the map only through
 * atomic compute calls, which keeps reference counts and entries in step. After close, acquire
 * throws, and a release from an outstanding handle finds no entry and does nothing.
 */
package dev.velrivo.client.media;

import dev.velrivo.api.event.MediaSessionCreatedEvent;
import dev.velrivo.client.audio.JavaSoundAudioBackend;
import dev.velrivo.client.media.bootstrap.MediaBootstrapManager;
import dev.velrivo.client.media.bootstrap.ToolId;
import dev.velrivo.client.media.image.ImageDownloader;
import dev.velrivo.client.media.image.ImageMediaResolver;
import dev.velrivo.client.media.process.FFmpegManager;
import dev.velrivo.client.media.resolver.AntiBotCooldown;
import dev.velrivo.client.media.resolver.MediaResolverRegistry;
import dev.velrivo.client.media.resolver.ResolveQueue;
import dev.velrivo.client.media.resolver.YouTubeMediaResolver;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.security.UrlPolicy;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

public final class MediaSessionManager implements AutoCloseable {
    private static final int YOUTUBE_PARALLEL_RESOLUTIONS = 2;
    /**
     * Base and maximum pauses handed to AntiBotCooldown: three and fifteen minutes.
     */
    private static final long ANTI_BOT_PAUSE_NANOS = Duration.ofMinutes(3).toNanos();
    private static final long ANTI_BOT_PAUSE_MAX_NANOS = Duration.ofMinutes(15).toNanos();

    private final Map<MediaSessionKey, Entry> sessions = new ConcurrentHashMap<>();
    private final ExecutorService resolverExecutor;
    private final ResolveQueue resolveQueue;
    private final MediaResolverRegistry resolvers;
    private final FFmpegManager ffmpeg;
    private final AtomicBoolean closed = new AtomicBoolean();

    public MediaSessionManager(MediaBootstrapManager tools) {
        var policy = new UrlPolicy(List.of("youtube.com", "youtu.be"));
        resolvers = new MediaResolverRegistry();
        resolvers.register(new YouTubeMediaResolver(tools, policy));
        resolvers.register(new ImageMediaResolver(
            new ImageDownloader(FMLPaths.GAMEDIR.get().resolve("velrivo/cache/images")),
            () -> tools.require(ToolId.FFMPEG)
        ));
        ffmpeg = new FFmpegManager(
            tools, JavaSoundAudioBackend::new, VelriVoClientConfig.HARDWARE_DECODING::get
        );
        resolveQueue = new ResolveQueue(
            YOUTUBE_PARALLEL_RESOLUTIONS,
            new AntiBotCooldown(ANTI_BOT_PAUSE_NANOS, ANTI_BOT_PAUSE_MAX_NANOS),
            System::nanoTime
        );
        // Half the processors, clamped to 2 to 4 threads: 2 CPUs give 1, raised to 2; 6 give 3; 16
        // give 8, cut to 4.
        var threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        resolverExecutor = Executors.newFixedThreadPool(threads, runnable -> {
            var thread = new Thread(runnable, "velrivo-resolver");
            // Daemon threads do not keep the JVM running at shutdown.
            thread.setDaemon(true);
            return thread;
        });
    }

    public SharedMediaSession acquire(MediaSessionKey key) {
        Objects.requireNonNull(key, "key");
        if (closed.get()) {
            throw new IllegalStateException("Media session manager is closed");
        }
        // compute returns only the value, so this flag carries out whether the lambda built a new
        // player.
        var created = new AtomicBoolean();
        // compute runs atomically per key, so concurrent acquires of one key see a single Entry
        // and each increments its count.
        var entry = sessions.compute(key, (ignored, existing) -> {
            var selected = existing;
            if (selected == null) {
                created.set(true);
                // The map does not yet hold this key, so size() counts the other sessions; one
                // other session with AUTO and a configured 60 fps gives a limit of 30.
                var player = new DefaultMediaPlayer(
                    resolvers, ffmpeg, resolverExecutor, resolveQueue,
                    key.requestedQuality(), key.effectiveQuality(),
                    QualityBudget.frameRateLimit(
                        key.requestedQuality(),
                        VelriVoClientConfig.FRAME_RATE_LIMIT.get().maximumFps(),
                        sessions.size()
                    )
                );
                selected = new Entry(player);
                NeoForge.EVENT_BUS.post(new MediaSessionCreatedEvent(player));
            }
            // Runs for new and existing entries alike, so a fresh entry starts at 1.
            selected.references.incrementAndGet();
            return selected;
        });
        // The callback captures this exact Entry, so release can ignore a later entry made for the
        // same key.
        return new SharedMediaSession(entry.player, () -> release(key, entry), created.get());
    }

    public int activeSessionCount() {
        return sessions.size();
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Players close regardless of outstanding references; later release calls find the map
        // empty.
        sessions.values().forEach(entry -> entry.player.close());
        sessions.clear();
        resolverExecutor.shutdownNow();
        resolveQueue.close();
    }

    private void release(MediaSessionKey key, Entry expected) {
        sessions.computeIfPresent(key, (ignored, current) -> {
            // The identity check stops a stale handle from decrementing a newer entry; returning
            // null removes the mapping once the count reaches zero.
            if (current == expected && current.references.decrementAndGet() <= 0) {
                current.player.close();
                return null;
            }
            return current;
        });
    }

    private static final class Entry {
        private final DefaultMediaPlayer player;
        private final AtomicInteger references = new AtomicInteger();

        private Entry(DefaultMediaPlayer player) {
            this.player = player;
        }
    }
}
