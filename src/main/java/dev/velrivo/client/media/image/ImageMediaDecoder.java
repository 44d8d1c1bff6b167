/*
 * Decodes still and animated images into RGBA frames by running FFmpeg as a child process and
 * reading raw pixels from its stdout on a daemon thread. open() records the media and leases its
 * cached file, and start() launches a decode run tagged with a new generation number. Any state
 * change, frame or error from that run is dropped once stop(), close() or another start() has
 * bumped the generation. Frames pass through a one-slot mailbox that pollVideoFrame() empties.
 * Animations loop and honour pause; a still decodes one frame.
 */
package dev.velrivo.client.media.image;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.client.media.buffer.BufferingReason;
import dev.velrivo.client.media.decoder.DecodedVideoFrame;
import dev.velrivo.client.media.decoder.DecoderListener;
import dev.velrivo.client.media.decoder.DecoderState;
import dev.velrivo.client.media.decoder.FFmpegMediaDecoder;
import dev.velrivo.client.media.decoder.MediaDecoder;
import dev.velrivo.client.media.decoder.VideoFramePool;
import dev.velrivo.client.media.process.ManagedProcess;
import dev.velrivo.client.media.stats.MediaPlaybackStats;
import dev.velrivo.client.media.time.PlaybackClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Decoder de mídia imóvel e animada. Ele produz a mesma entrada usada por
 * vídeos: frames RGBA em um pool com backpressure.
 *
 * <p>O {@link dev.velrivo.client.media.time.PlaybackClock} entra apenas
 * para a API: uma imagem não tem relógio nem timestamps. Animações são
 * apresentadas em repetição contínua e ignoram seek.
 */
public final class ImageMediaDecoder implements MediaDecoder {
    /** Codec de uma imagem imóvel. */
    public static final String IMAGE_CODEC = "image";

    /** Animação decodificada continuamente, sem relógio ou posição. */
    public static final String ANIMATED_IMAGE_CODEC = "animated-image";

    /**
     * With a value of 1, a looping run whose FFmpeg exits is restarted once, and a second exit is
     * reported as DECODER_FAILED.
     */
    private static final int MAX_RESTARTS = 1;

    private final Path ffmpeg;
    private final DecoderListener listener;
    /**
     * Starts CLOSED; every change goes through transition() so the listener hears each new state
     * once.
     */
    private final AtomicReference<DecoderState> state = new AtomicReference<>(DecoderState.CLOSED);
    /**
     * One-slot mailbox between the decoder thread and pollVideoFrame(): it holds the newest
     * complete frame, or null.
     */
    private final AtomicReference<DecodedVideoFrame> pending = new AtomicReference<>();
    /**
     * Bumped by start(), stop() and close(); a decode run keeps the value it started with and
     * stops publishing once the two differ.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Lock a paused animation waits on; resume() and close() notify it.
     */
    private final Object monitor = new Object();

    private volatile ResolvedMedia media;
    /**
     * FFmpeg process of the current run, registered under this object's lock so stop() and close()
     * can kill it.
     */
    private volatile ManagedProcess process;
    /**
     * Set by pause() and cleared by start() and resume(); the decoder thread reads it to hold
     * animations and to pick PAUSED over PLAYING on the first frame.
     */
    private volatile boolean paused;
    /**
     * Once set, start(), pause(), resume(), stop() and close() all return without effect.
     */
    private volatile boolean closed;
    /** Arquivo do cache protegido contra limpeza enquanto este decoder o usa. */
    private Path leased;
    /**
     * Quadro imóvel já decodificado: um novo start() volta a PLAYING sem
     * reiniciar o FFmpeg. Animações sempre recomeçam a decodificação.
     */
    private volatile boolean stillDecoded;

    /**
     * The clock is only null-checked, never stored.
     */
    public ImageMediaDecoder(Path ffmpeg, PlaybackClock clock, DecoderListener listener) {
        this.ffmpeg = Objects.requireNonNull(ffmpeg, "ffmpeg").toAbsolutePath().normalize();
        // Mantido apenas em respeito ao contrato comum dos decoders de vídeo.
        Objects.requireNonNull(clock, "clock");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    /**
     * True only for the two codec strings ImageMediaResolver writes into the metadata; any other
     * codec, null included, gives false.
     */
    public static boolean isImage(MediaMetadata metadata) {
        String codec = metadata.videoCodec();
        return IMAGE_CODEC.equals(codec) || ANIMATED_IMAGE_CODEC.equals(codec);
    }

    /**
     * Requires positive width and height, since they size the frame buffers and the FFmpeg scale
     * filter. Decoding does not start here; the state only moves to OPENING.
     */
    @Override
    public void open(ResolvedMedia media) {
        Objects.requireNonNull(media, "media");
        if (!isImage(media.metadata()) || media.metadata().width() <= 0 || media.metadata().height() <= 0) {
            throw new IllegalArgumentException("Resolved media must be an image with dimensions");
        }
        // Reopening on new media first drops the lease on the previous file.
        releaseLease();
        this.media = media;
        // A still decoded for an earlier media says nothing about this one.
        stillDecoded = false;
        try {
            // If the stream reference cannot become a local Path, Path.of throws a
            // RuntimeException and no lease is taken.
            Path file = Path.of(media.videoStream());
            ImageCacheLeases.retain(file);
            leased = file;
        } catch (RuntimeException notAFile) {
            // Não é um arquivo local: nada a proteger.
            leased = null;
        }
        transition(DecoderState.OPENING);
    }

    /** Solta a proteção do arquivo no cache, se houver. */
    private synchronized void releaseLease() {
        if (leased != null) {
            ImageCacheLeases.release(leased);
            leased = null;
        }
    }

    private boolean animated() {
        return ANIMATED_IMAGE_CODEC.equals(media.metadata().videoCodec());
    }

    @Override
    public boolean ignoresTimeline() {
        // Uma imagem não segue a linha do tempo do player.
        return true;
    }

    /**
     * Ignored while a run is active (BUFFERING, PLAYING, PAUSED), after close() or before open();
     * from OPENING, STOPPED or ERROR it begins a new run.
     */
    @Override
    public synchronized void start() {
        DecoderState current = state.get();
        if (closed || media == null || current == DecoderState.BUFFERING
            || current == DecoderState.PLAYING || current == DecoderState.PAUSED) {
            return;
        }
        // A fresh start is never paused, even if pause() was called during an earlier run.
        paused = false;
        // Imagem imóvel já decodificada: nenhum byte precisa ser relido.
        if (stillDecoded && !animated()) {
            transition(DecoderState.PLAYING);
            return;
        }
        // Recomeça a decodificação do início em uma nova geração.
        stopProcess();
        // The new generation makes a thread left over from an earlier run ignore its own results.
        long currentGeneration = generation.incrementAndGet();
        transition(DecoderState.BUFFERING);
        // The lambda captures this generation value, not the field, so the thread can later tell
        // it has been superseded.
        Thread thread = new Thread(() -> decode(currentGeneration), "velrivo-image-decoder");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void pause() {
        DecoderState current = state.get();
        // Reads as closed || (not PLAYING and not BUFFERING): only an active run can be paused.
        if (closed || current != DecoderState.PLAYING && current != DecoderState.BUFFERING) {
            return;
        }
        // During BUFFERING only the flag changes; publishFirstFrame() then moves straight to
        // PAUSED when the first frame arrives.
        paused = true;
        if (current == DecoderState.PLAYING) {
            transition(DecoderState.PAUSED);
        }
    }

    @Override
    public synchronized void resume() {
        // A pause recorded during BUFFERING is not undone here, because the state is still
        // BUFFERING.
        if (closed || state.get() != DecoderState.PAUSED) {
            return;
        }
        // Clearing the flag and notifying under the monitor wakes waitWhilePaused() at once
        // instead of after its 250 ms timeout.
        synchronized (monitor) {
            paused = false;
            monitor.notifyAll();
        }
        transition(DecoderState.PLAYING);
    }

    @Override
    public void seek(Duration position) {
        // Imagens e animações em repetição não têm posição.
    }

    @Override
    public synchronized void stop() {
        if (closed) {
            return;
        }
        // Bumping the generation before killing the process makes the decoder thread treat the
        // resulting end of stream as a cancellation, not a failure.
        generation.incrementAndGet();
        stopProcess();
        transition(DecoderState.STOPPED);
    }

    @Override
    public DecoderState state() {
        return state.get();
    }

    /**
     * Hands over the newest frame at most once; the caller then owns it, and closing it returns
     * its buffer to the pool. Null when nothing new was decoded since the last poll.
     */
    @Override
    public DecodedVideoFrame pollVideoFrame() {
        return pending.getAndSet(null);
    }

    @Override
    public boolean consumeResyncRequest() {
        return false;
    }

    @Override
    public void setVolume(float volume) {
        // Imagens não têm faixas de áudio.
    }

    @Override
    public MediaPlaybackStats.Snapshot statistics() {
        return MediaPlaybackStats.Snapshot.empty();
    }

    /**
     * BUFFERING is only entered by start() before a first frame, so it is always initial
     * buffering.
     */
    @Override
    public BufferingReason bufferingReason() {
        return state.get() == DecoderState.BUFFERING
            ? BufferingReason.INITIAL_BUFFERING
            : BufferingReason.NONE;
    }

    /**
     * The flag and process shutdown happen under this object's lock, which is released before the
     * monitor is taken.
     */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            generation.incrementAndGet();
            stopProcess();
        }
        synchronized (monitor) {
            // Wakes a paused decoder thread so it sees closed and exits.
            monitor.notifyAll();
        }
        // A frame still in the mailbox would never be polled again, so it is closed here to return
        // its buffer.
        DecodedVideoFrame leftover = pending.getAndSet(null);
        if (leftover != null) {
            leftover.close();
        }
        // Solta o arquivo só depois de encerrar o processo e os quadros.
        releaseLease();
        transition(DecoderState.CLOSED);
    }

    /**
     * Body of the decoder thread. It reads media once into a local so the run keeps the same
     * metadata, builds a pool of buffers at that size, and runs FFmpeg, restarting it for
     * animations. Errors reach the listener only while this run is current and the decoder open.
     */
    private void decode(long myGeneration) {
        ResolvedMedia current = media;
        int width = current.metadata().width();
        int height = current.metadata().height();
        boolean loop = animated();
        // Animations get three buffers, stills two; when all are out, acquire() times out and the
        // read loop retries.
        VideoFramePool pool = new VideoFramePool(width, height, loop ? 3 : 2);
        StringBuilder diagnostic = new StringBuilder();
        try {
            // Em loop, um processo que termina é reiniciado no máximo
            // MAX_RESTARTS vezes antes de a falha ser reportada.
            int restarts = 0;
            while (true) {
                runProcess(myGeneration, current, pool, diagnostic, width, height, loop);
                // A still ends after its single frame; any run ends once superseded or closed.
                if (!loop || generation.get() != myGeneration || closed) {
                    return;
                }
                // Trace: first exit, restarts goes from 0 to 1 and FFmpeg runs again; second exit,
                // restarts is 1 and the loop fails. The count is never reset, even after the
                // second run produced frames.
                if (restarts >= MAX_RESTARTS) {
                    throw new MediaException(
                        MediaErrorCode.DECODER_FAILED,
                        "FFmpeg stopped repeatedly while looping the animation" + lastLine(diagnostic)
                    );
                }
                restarts++;
                VelriVoMod.LOGGER.warn(
                    "VELRIVO_IMAGE_DECODER_RESTART attempt={}{}", restarts, lastLine(diagnostic)
                );
                // Clears the earlier run's last stderr line so a later message describes the new
                // run.
                diagnostic.setLength(0);
            }
        } catch (MediaException failure) {
            fail(myGeneration, failure);
        } catch (IOException failure) {
            // Killing the process in stop() or close() can raise an IOException, so it is reported
            // only for a current, open run.
            if (generation.get() == myGeneration && !closed) {
                fail(myGeneration, new MediaException(
                    MediaErrorCode.DECODER_FAILED,
                    "Image decoding failed" + lastLine(diagnostic),
                    failure
                ));
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and ends the thread without reporting an error.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs one FFmpeg process and moves each complete frame into the mailbox. Returns when the
     * stream ends at a frame boundary, or when the run is superseded or closed; throws when no
     * frame came at all, or a partial frame arrives outside the looping case.
     */
    private void runProcess(
        long myGeneration,
        ResolvedMedia current,
        VideoFramePool pool,
        StringBuilder diagnostic,
        int width,
        int height,
        boolean loop
    ) throws MediaException, IOException, InterruptedException {
        ManagedProcess started = ManagedProcess.start(command(current, width, height, loop));
        try {
            // Pairs with stop() and close(): either they see the process in the field and kill it,
            // or this check sees the new generation and the finally block closes it.
            synchronized (this) {
                if (generation.get() != myGeneration || closed) {
                    return;
                }
                process = started;
            }
            // Drenar o stderr impede que o FFmpeg bloqueie em um pipe cheio.
            Thread stderr = new Thread(() -> drain(started, diagnostic), "velrivo-image-log");
            stderr.setDaemon(true);
            stderr.start();
            InputStream stream = started.stdout();
            byte[] copy = new byte[64 * 1024];
            long frames = 0;
            while (generation.get() == myGeneration && !closed) {
                waitWhilePaused(myGeneration);
                // A timeout yields null, sending the loop back through the generation and pause
                // checks.
                ByteBuffer pixels = pool.acquire(250, TimeUnit.MILLISECONDS);
                if (pixels == null) {
                    continue;
                }
                int bytes = readFrame(stream, pixels, pool.frameBytes(), copy);
                // Zero bytes means stdout closed at a frame boundary, the normal end of a still or
                // of one pass.
                if (bytes == 0) {
                    pool.release(pixels);
                    break;
                }
                if (bytes == pool.frameBytes()) {
                    // flip() makes the filled bytes readable from position 0.
                    pixels.flip();
                    // The release callback returns this buffer to the pool when the frame is
                    // closed by the consumer, by a newer frame, or by close().
                    DecodedVideoFrame frame = new DecodedVideoFrame(
                        width, height, 0, pixels, () -> pool.release(pixels)
                    );
                    // A consumer polling slower than FFmpeg writes only sees the newest frame; the
                    // skipped one is closed at once.
                    DecodedVideoFrame replaced = pending.getAndSet(frame);
                    if (replaced != null) {
                        replaced.close();
                    }
                    frames++;
                    if (frames == 1) {
                        stillDecoded = true;
                        publishFirstFrame(myGeneration);
                    }
                    continue;
                }
                // A short, non-zero read: the partial pixels are dropped and the buffer returned.
                pool.release(pixels);
                if (loop && frames > 0) {
                    // Em loop, um quadro incompleto depois de quadros válidos
                    // apenas encerra esta passada.
                    break;
                }
                throw new IOException("FFmpeg ended in the middle of an RGBA frame");
            }
            // Reached with no frames only when FFmpeg ended without output; a superseded or closed
            // run returns quietly.
            if (frames == 0 && generation.get() == myGeneration && !closed) {
                throw new MediaException(
                    MediaErrorCode.DECODER_FAILED,
                    "FFmpeg produced no image frame" + lastLine(diagnostic)
                );
            }
        } finally {
            started.close();
        }
    }

    /**
     * Synchronized with pause() so the paused flag and the state it selects are read together.
     */
    private synchronized void publishFirstFrame(long myGeneration) {
        if (generation.get() != myGeneration || closed) {
            return;
        }
        transition(paused ? DecoderState.PAUSED : DecoderState.PLAYING);
        VelriVoMod.LOGGER.debug(
            "Image decoder produced its first frame (animated={})", animated()
        );
    }

    /**
     * Blocks only an animation that is flagged paused and in PAUSED, rechecking every 250 ms; a
     * superseded or closed run leaves at its next wake-up.
     */
    private void waitWhilePaused(long myGeneration) throws InterruptedException {
        if (!animated()) {
            // Uma imagem imóvel decodifica seu único quadro mesmo pausada.
            return;
        }
        synchronized (monitor) {
            while (paused && generation.get() == myGeneration && !closed && state.get() == DecoderState.PAUSED) {
                monitor.wait(250);
            }
        }
    }

    /**
     * The listener gets onStateChanged(ERROR) first, then onError with the cause.
     */
    private synchronized void fail(long myGeneration, MediaException failure) {
        if (generation.get() != myGeneration || closed) {
            return;
        }
        transition(DecoderState.ERROR);
        listener.onError(failure);
    }

    /**
     * Fills target with up to frameBytes bytes in chunks of at most copy.length, returning fewer
     * only at end of stream. Example: with frameBytes 100000 and a 65536-byte buffer, reads ask
     * for 65536 then 34464 bytes.
     */
    private static int readFrame(InputStream stream, ByteBuffer target, int frameBytes, byte[] copy)
        throws IOException {
        int total = 0;
        while (total < frameBytes) {
            int read = stream.read(copy, 0, Math.min(copy.length, frameBytes - total));
            if (read < 0) {
                break;
            }
            target.put(copy, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * For a 640x480 still this builds: ffmpeg -nostdin -hide_banner -loglevel error -noautorotate
     * -i <input> -map 0:v:0 -an -frames:v 1 -vf scale=640:480:flags=bicubic -pix_fmt rgba
     * -fps_mode passthrough -f rawvideo pipe:1.
     */
    private List<String> command(ResolvedMedia current, int width, int height, boolean loop) {
        List<String> command = new ArrayList<>(List.of(
            ffmpeg.toString(), "-nostdin", "-hide_banner", "-loglevel", "error"
        ));
        // -stream_loop and -re are input options, so they must precede -i.
        if (loop) {
            // Animações repetem indefinidamente, lidas em tempo real (-re).
            command.addAll(List.of("-stream_loop", "-1", "-re"));
        }
        // Only the first video stream is decoded, audio is dropped, and automatic rotation from
        // stream metadata is turned off.
        command.addAll(List.of(
            "-noautorotate", "-i", FFmpegMediaDecoder.inputArgument(current.videoStream()), "-map", "0:v:0", "-an"
        ));
        if (!loop) {
            command.addAll(List.of("-frames:v", "1"));
        }
        // Scaling to the metadata size makes each raw frame fit the pool's buffers, which were
        // sized from the same width and height.
        command.addAll(List.of(
            "-vf", "scale=" + width + ":" + height + ":flags=bicubic",
            "-pix_fmt", "rgba", "-fps_mode", "passthrough", "-f", "rawvideo", "pipe:1"
        ));
        return command;
    }

    /**
     * Keeps only the latest non-blank stderr line, which lastLine() reads from the decoder thread.
     */
    private static void drain(ManagedProcess started, StringBuilder diagnostic) {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(started.stderr(), StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    synchronized (diagnostic) {
                        // Each line replaces the last, so the buffer never holds more than one
                        // line.
                        diagnostic.setLength(0);
                        diagnostic.append(line);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Formats the saved line as a ": ..." suffix for messages, or nothing when FFmpeg wrote no
     * line.
     */
    private static String lastLine(StringBuilder diagnostic) {
        synchronized (diagnostic) {
            return diagnostic.isEmpty() ? "" : ": " + diagnostic;
        }
    }

    private void stopProcess() {
        ManagedProcess running = process;
        process = null;
        if (running != null) {
            running.close();
        }
    }

    /**
     * The listener is told only when the state really changes, and is called on whichever thread
     * made the change.
     */
    private void transition(DecoderState next) {
        DecoderState previous = state.getAndSet(next);
        if (previous != next) {
            listener.onStateChanged(next);
        }
    }
}
