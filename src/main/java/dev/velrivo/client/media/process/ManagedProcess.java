/*
 * Wraps a native child process started from an argument list and owns its lifetime. start
 * registers each instance in a static set whose JVM shutdown hook force-kills every registered
 * process. capture drains stdout and stderr on two daemon threads up to a byte cap while waiting
 * with a timeout, and close signals the process tree and hands the bounded wait, the forced kill
 * and the release of the streams to AsyncCloser. An instance leaves the registry only in
 * finishClose, so a process that is never closed stays tracked until JVM shutdown.
 */
package dev.velrivo.client.media.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ManagedProcess implements AutoCloseable {
    /**
     * Used for two waits in finishClose, so teardown can take about four seconds.
     */
    private static final Duration GRACEFUL_SHUTDOWN = Duration.ofSeconds(2);
    /**
     * A concurrent set, because registration, removal and the shutdown hook run on different
     * threads.
     */
    private static final Set<ManagedProcess> ACTIVE_PROCESSES = ConcurrentHashMap.newKeySet();

    static {
        // The hook iterates over a copy, so removals made by concurrent finishClose calls cannot
        // disturb it; it kills forcibly without any grace period.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> List.copyOf(ACTIVE_PROCESSES).forEach(ManagedProcess::destroyForShutdown),
                "velrivo-native-process-shutdown"));
    }

    private final Process process;
    private final AtomicBoolean closed = new AtomicBoolean();

    private ManagedProcess(Process process) {
        this.process = process;
        ACTIVE_PROCESSES.add(this);
    }

    /** Starts a process without a shell, using only separate command-line arguments. */
    public static ManagedProcess start(List<String> command) throws IOException {
        Objects.requireNonNull(command, "command");
        if (command.isEmpty() || command.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Process command must contain separate, non-null arguments");
        }
        ProcessBuilder builder = new ProcessBuilder(List.copyOf(command));
        builder.redirectInput(ProcessBuilder.Redirect.PIPE);
        return new ManagedProcess(builder.start());
    }

    /** Reads both streams concurrently so large output cannot deadlock on a full pipe. */
    public CapturedProcessOutput capture(Duration timeout, int maximumBytes)
            throws IOException, InterruptedException {
        // The cap applies to each stream separately.
        if (maximumBytes < 1024) {
            throw new IllegalArgumentException("Capture limit is too small");
        }
        // These references carry results back from the reader threads, and failure keeps only the
        // first IOException.
        AtomicReference<StreamCapture> stdout = new AtomicReference<>();
        AtomicReference<StreamCapture> stderr = new AtomicReference<>();
        AtomicReference<IOException> failure = new AtomicReference<>();
        Thread stdoutReader = readerThread(
                "velrivo-process-stdout", process.getInputStream(), maximumBytes, stdout, failure);
        Thread stderrReader = readerThread(
                "velrivo-process-stderr", process.getErrorStream(), maximumBytes, stderr, failure);
        stdoutReader.start();
        stderrReader.start();

        boolean finished;
        try {
            // On interruption the process is closed before the exception is rethrown, so a
            // cancelled caller leaves no child running.
            finished = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            close();
            throw interrupted;
        }
        if (!finished) {
            // Closing first lets the pipes reach EOF, so the reader joins can finish within their
            // bound.
            close();
            joinReader(stdoutReader);
            joinReader(stderrReader);
            throw new ProcessTimeoutException("Native process exceeded timeout " + timeout);
        }
        joinReader(stdoutReader);
        joinReader(stderrReader);
        // A reader's IOException takes precedence over any output already captured.
        if (failure.get() != null) {
            throw failure.get();
        }
        StreamCapture out = stdout.get();
        StreamCapture err = stderr.get();
        return new CapturedProcessOutput(
                process.exitValue(), out.text(), err.text(), out.truncated() || err.truncated());
    }

    /**
     * These are the raw pipes; reading them while capture runs would compete with its reader
     * threads.
     */
    public InputStream stdout() {
        return process.getInputStream();
    }

    public InputStream stderr() {
        return process.getErrorStream();
    }

    public long pid() {
        return process.pid();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public void close() {
        // The atomic flag makes every call after the first a no-op.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Signal everything now; the bounded reap proceeds on a pooled daemon thread.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        // AsyncCloser runs the task on the caller's thread when its pool is saturated, so close
        // can then block for up to about four seconds.
        AsyncCloser.run(this::finishClose);
    }

    /** Bounded forced escalation plus descriptor release; runs off the caller's thread. */
    private void finishClose() {
        try {
            if (!process.waitFor(GRACEFUL_SHUTDOWN.toMillis(), TimeUnit.MILLISECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                process.waitFor(GRACEFUL_SHUTDOWN.toMillis(), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException interrupted) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } finally {
            // Removed from the registry whether the wait succeeded or was interrupted.
            ACTIVE_PROCESSES.remove(this);
        }
        closeQuietly(process.getOutputStream());
        closeQuietly(process.getInputStream());
        closeQuietly(process.getErrorStream());
    }

    private static Thread readerThread(
            String name,
            InputStream stream,
            int limit,
            AtomicReference<StreamCapture> destination,
            AtomicReference<IOException> failure) {
        Thread thread = new Thread(() -> {
            try {
                destination.set(readLimited(stream, limit));
            } catch (IOException readFailure) {
                failure.compareAndSet(null, readFailure);
            }
        }, name);
        // Daemon threads, so a stuck reader cannot keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * With limit 1024 and a first read of 8192 bytes, writable is 1024 and truncated becomes true;
     * later reads store nothing but still consume bytes until EOF. The bytes are decoded as UTF-8
     * after the cap, so a multi-byte character cut at the limit decodes as a replacement
     * character.
     */
    private static StreamCapture readLimited(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 16_384));
        byte[] chunk = new byte[8192];
        int total = 0;
        boolean truncated = false;
        int read;
        while ((read = stream.read(chunk)) >= 0) {
            int writable = Math.min(read, Math.max(0, limit - total));
            if (writable > 0) {
                output.write(chunk, 0, writable);
                total += writable;
            }
            if (writable < read) {
                // Continue draining after the cap so the child cannot stall on a pipe write.
                truncated = true;
            }
        }
        return new StreamCapture(output.toString(StandardCharsets.UTF_8), truncated);
    }

    private static void joinReader(Thread thread) throws InterruptedException {
        // Waits at most five seconds, then interrupts the thread without waiting further or
        // throwing.
        thread.join(TimeUnit.SECONDS.toMillis(5));
        if (thread.isAlive()) {
            thread.interrupt();
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            // Failures are ignored, so one stream failing to close does not stop the others from
            // being closed.
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Kills without any grace period, because the JVM is already exiting.
     */
    private void destroyForShutdown() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private record StreamCapture(String text, boolean truncated) {
    }
}
