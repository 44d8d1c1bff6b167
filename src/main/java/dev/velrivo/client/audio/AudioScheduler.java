/*
 * Runs one daemon worker that takes PCM chunks from a bounded queue, writes them to an
 * AudioBackend and keeps a PlaybackClock in step with playback. Producers call enqueue and
 * finishInput; the owner calls start once, then pause, resume and close from any thread. These
 * share state through volatile flags, the closed flag and pauseMonitor. The worker waits for
 * enough buffered audio before starting, stops the backend and clock when buffered audio runs low,
 * and restarts them once BufferPolicy allows. Each chunk is closed after its write or when the
 * queue is cleared, which runs its releaser.
 */
package dev.velrivo.client.audio;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.client.media.buffer.BufferPolicy;
import dev.velrivo.client.media.buffer.BufferingReason;
import dev.velrivo.client.media.time.PlaybackClock;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

/**
 * Backend-agnostic PCM consumer. A worker thread feeds queued chunks to the
 * backend, drives the playback clock and reports start, end and rebuffering.
 */
public final class AudioScheduler implements AutoCloseable {
    /**
     * Capacity comes from the audio buffer policy; producers wait in enqueue while it is full.
     */
    private final ArrayBlockingQueue<AudioChunk> queue =
        new ArrayBlockingQueue<>(BufferPolicy.AUDIO.queueCapacity());
    private final AudioBackend backend;
    private final PlaybackClock clock;
    private final Consumer<MediaException> errorHandler;
    private final Runnable startedHandler;
    private final Runnable endedHandler;
    private final Consumer<BufferingReason> bufferingStartedHandler;
    private final Runnable bufferingEndedHandler;
    /**
     * Counts each entry into rebuffering; read by underflowCount.
     */
    private final LongAdder underflows = new LongAdder();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Both resume and the worker's pause check hold this monitor, so a resume cannot fall between
     * the worker seeing paused and starting to wait.
     */
    private final Object pauseMonitor = new Object();
    private final Thread worker;
    /**
     * Volatile so the worker sees changes made on other threads; rebuffering is written only by
     * the worker.
     */
    private volatile boolean paused;
    private volatile boolean rebuffering;
    private volatile boolean inputEnded;
    private volatile Duration startPosition = Duration.ZERO;

    public AudioScheduler(
        final AudioBackend backend,
        final PlaybackClock clock,
        final Runnable startedHandler,
        final Runnable endedHandler,
        final Consumer<MediaException> errorHandler
    ) {
        // Uses no-op listeners for buffering start and end.
        this(backend, clock, startedHandler, endedHandler, errorHandler, ignored -> {}, () -> {});
    }

    public AudioScheduler(
        final AudioBackend backend,
        final PlaybackClock clock,
        final Runnable startedHandler,
        final Runnable endedHandler,
        final Consumer<MediaException> errorHandler,
        final Consumer<BufferingReason> bufferingStartedHandler,
        final Runnable bufferingEndedHandler
    ) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.startedHandler = Objects.requireNonNull(startedHandler, "startedHandler");
        this.endedHandler = Objects.requireNonNull(endedHandler, "endedHandler");
        this.errorHandler = Objects.requireNonNull(errorHandler, "errorHandler");
        this.bufferingStartedHandler = Objects.requireNonNull(bufferingStartedHandler, "bufferingStartedHandler");
        this.bufferingEndedHandler = Objects.requireNonNull(bufferingEndedHandler, "bufferingEndedHandler");
        // Created here but started only by start, so close before start has no thread to stop.
        this.worker = new Thread(this::run, "velrivo-audio-scheduler");
        worker.setDaemon(true);
    }

    public void start(final Duration position) {
        // Written before worker.start, so the worker sees it; a second call throws
        // IllegalThreadStateException from Thread.start.
        this.startPosition = position;
        worker.start();
    }

    public void enqueue(final AudioChunk chunk) throws InterruptedException {
        while (!closed.get() && !queue.offer(chunk, 250L, TimeUnit.MILLISECONDS)) {
            // A finite timeout lets close() stop a producer blocked on a full queue.
        }
        // A chunk left unqueued, or queued just before close ran, is closed here; a later close
        // from clearQueue then does nothing.
        if (closed.get()) chunk.close();
    }

    /**
     * Lets the worker drain and finish once the queue is empty, and is passed to the policy's
     * readiness checks.
     */
    public void finishInput() { inputEnded = true; }

    /**
     * The clock stops at once, and resume restarts it at once; the backend line stops and
     * restarts when the worker next reaches waitWhilePaused.
     */
    public void pause() {
        paused = true;
        clock.pause();
    }

    public void resume() {
        synchronized (pauseMonitor) {
            paused = false;
            pauseMonitor.notifyAll();
        }
        // Here rather than in the worker, which may never see a pause that ends while it writes.
        clock.resume();
    }

    public int depth() { return queue.size(); }
    public long bufferedNanos() {
        // Counts every queued chunk at a fixed duration and adds what the backend still holds,
        // e.g. 20,000 µs reported adds 20,000,000 ns; negative reports count as zero.
        return queue.size() * BufferPolicy.AUDIO_CHUNK_NANOS
            + Math.max(0L, backend.bufferedMicroseconds()) * 1_000L;
    }
    public long underflowCount() { return underflows.sum(); }
    public boolean rebuffering() { return rebuffering; }

    @Override
    public void close() {
        // Only the first call continues.
        if (!closed.compareAndSet(false, true)) return;
        // Wakes a worker waiting in waitWhilePaused; the interrupt then breaks its sleeps and
        // polls.
        synchronized (pauseMonitor) { pauseMonitor.notifyAll(); }
        worker.interrupt();
        // Releases queued chunks here too, as the worker may never have started.
        clearQueue();
        backend.close();
    }

    private void run() {
        boolean started = false;
        try {
            while (!closed.get()) {
                waitWhilePaused();
                // Read once per pass so the start and resume checks see the same figure.
                final long bufferedNanos = bufferedNanos();
                // Until the policy reports enough audio for the first start, checks again every 10
                // ms.
                if (!started && !BufferPolicy.AUDIO.initialReady(bufferedNanos, inputEnded)) {
                    TimeUnit.MILLISECONDS.sleep(10L);
                    continue;
                }
                if (!started) {
                    // The clock is bound to the backend's played position before output starts and
                    // anchored at startPosition after, then the started listener runs once.
                    clock.useAudioMaster(backend::playedMicroseconds);
                    backend.play();
                    clock.startAt(startPosition);
                    started = true;
                    startedHandler.run();
                }
                if (rebuffering) {
                    // Stays rebuffering, polling every 10 ms, until the policy's resume check
                    // passes.
                    if (!BufferPolicy.AUDIO.resumeReady(bufferedNanos, inputEnded)) {
                        TimeUnit.MILLISECONDS.sleep(10L);
                        continue;
                    }
                    rebuffering = false;
                    clock.endBuffering();
                    if (!paused) backend.play();
                    bufferingEndedHandler.run();
                    // A write now would restart the line that the pause keeps stopped.
                    if (paused) continue;
                }
                // The short timeout keeps the loop rechecking closed, paused and inputEnded.
                final AudioChunk chunk = queue.poll(50L, TimeUnit.MILLISECONDS);
                if (chunk != null) {
                    // Closing the chunk after the write returns its buffer even when the write
                    // throws.
                    try (AudioChunk owned = chunk) { backend.enqueue(chunk); }
                    continue;
                }
                // Reached only after the poll found the queue empty, so every queued chunk has
                // been written before drain.
                if (inputEnded) {
                    backend.drain();
                    endedHandler.run();
                    return;
                }
                // Buffered time is read again because playback has moved on since the earlier
                // reading; rebuffering begins at most once until the resume check clears it.
                if (!rebuffering && BufferPolicy.AUDIO.belowLow(bufferedNanos())) {
                    rebuffering = true;
                    underflows.increment();
                    backend.pause();
                    clock.beginBuffering();
                    bufferingStartedHandler.accept(BufferingReason.AUDIO_QUEUE_EMPTY);
                }
            }
        } catch (final InterruptedException interrupted) {
            // Restores the interrupt flag; close interrupts the worker to end it.
            Thread.currentThread().interrupt();
        } catch (final MediaException failure) {
            // Failures are reported only while the scheduler is still open.
            if (!closed.get()) errorHandler.accept(failure);
        } catch (final RuntimeException failure) {
            // Other runtime failures are wrapped as audio device errors.
            if (!closed.get()) errorHandler.accept(new MediaException(
                MediaErrorCode.AUDIO_DEVICE_ERROR, "Audio scheduler failed", failure));
        } finally {
            // Releases any chunks still queued on every exit path.
            clearQueue();
        }
    }

    /**
     * Stops the line once per pause, then on resume restarts it only if not rebuffering.
     */
    private void waitWhilePaused() throws InterruptedException {
        synchronized (pauseMonitor) {
            boolean stoppedForPause = false;
            while (paused && !closed.get()) {
                if (!stoppedForPause) {
                    backend.pause();
                    stoppedForPause = true;
                }
                // Waits with no timeout; resume or close wakes it, and the loop rechecks paused
                // after each wakeup.
                pauseMonitor.wait();
            }
            if (stoppedForPause && !closed.get()) {
                if (!rebuffering) backend.play();
            }
        }
    }

    private void clearQueue() {
        AudioChunk chunk;
        while ((chunk = queue.poll()) != null) chunk.close();
    }
}
