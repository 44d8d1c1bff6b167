/*
 * Plays PCM through a JavaSound SourceDataLine opened for the requested format with a fifth of a
 * second of line buffer. Chunks are written in full, scaled by a gain that treats bytes as signed
 * 16-bit little-endian samples, and a write fails after two seconds without progress. Timing comes
 * from the line's frame position and free buffer space. open and close are synchronized and swap
 * the line and format fields; the other methods read the line once into a local and then do
 * nothing, return zero or throw when none is open.
 */
package dev.velrivo.client.audio;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class JavaSoundAudioBackend implements AudioBackend {
    /**
     * Set by open and cleared by close; readers copy it to a local so the null check and the use
     * see the same line.
     */
    private SourceDataLine line;
    private AudioFormatInfo format;
    /**
     * Grows to the largest chunk length seen and is reused for every scaled write.
     */
    private byte[] gainScratch = new byte[0];
    /**
     * Volatile because setGain may run on a thread other than the writer; enqueue reads it once
     * per chunk.
     */
    private volatile float gain = 1.0F;

    @Override
    public synchronized void open(final AudioFormatInfo requestedFormat) throws MediaException {
        // Releases any line opened earlier before opening a new one.
        close();
        final AudioFormat javaFormat = new AudioFormat(
            requestedFormat.sampleRate(),
            requestedFormat.sampleSizeBits(),
            requestedFormat.channels(),
            requestedFormat.signed(),
            !requestedFormat.littleEndian()
        );
        final DataLine.Info information = new DataLine.Info(SourceDataLine.class, javaFormat);
        try {
            final SourceDataLine opened = (SourceDataLine) AudioSystem.getLine(information);
            // One fifth of a second of bytes, e.g. 48,000 × 4 / 5 = 38,400 bytes for 16-bit stereo
            // at 48 kHz.
            final int targetBuffer = requestedFormat.sampleRate() * requestedFormat.frameSizeBytes() / 5;
            opened.open(javaFormat, targetBuffer);
            line = opened;
            format = requestedFormat;
        } catch (final LineUnavailableException | IllegalArgumentException unavailable) {
            throw new MediaException(MediaErrorCode.AUDIO_DEVICE_ERROR, "Unable to open the JavaSound output", unavailable);
        }
    }

    @Override
    public void enqueue(final AudioChunk chunk) throws MediaException {
        final SourceDataLine current = requireLine();
        final byte[] source = chunk.data();
        final int length = chunk.length();
        final float currentGain = gain;
        // Near-unity gain writes the caller's bytes unchanged; near-zero gain writes silence;
        // anything between writes scaled copies.
        if (currentGain >= 0.9999F) {
            writeFully(current, source, length);
            return;
        }
        if (gainScratch.length < length) gainScratch = new byte[length];
        if (currentGain <= 0.0001F) Arrays.fill(gainScratch, 0, length, (byte) 0);
        else applySigned16LittleEndianGain(source, gainScratch, length, currentGain);
        // The line copies the data during write, so the scratch buffer can be reused afterwards.
        writeFully(current, gainScratch, length);
    }

    @Override
    public void play() {
        final SourceDataLine current = line;
        if (current != null) current.start();
    }

    @Override
    public void pause() {
        final SourceDataLine current = line;
        if (current != null) current.stop();
    }

    @Override
    public void flush() {
        final SourceDataLine current = line;
        if (current != null) current.flush();
    }

    @Override
    public void drain() {
        final SourceDataLine current = line;
        if (current != null) current.drain();
    }

    @Override
    public void setGain(final float gain) {
        if (!Float.isFinite(gain)) throw new IllegalArgumentException("Audio gain must be finite");
        // Clamps to [0,1], e.g. 1.5 becomes 1.0 and −0.2 becomes 0.0.
        this.gain = Math.max(0.0F, Math.min(1.0F, gain));
    }

    @Override
    public long playedMicroseconds() {
        final SourceDataLine current = line;
        final AudioFormatInfo currentFormat = format;
        if (current == null || currentFormat == null) return 0L;
        // Frames played over sample rate, in microseconds: 96,000 frames at 48 kHz give 2,000,000
        // µs.
        return (current.getLongFramePosition() * 1_000_000L) / currentFormat.sampleRate();
    }

    @Override
    public long bufferedMicroseconds() {
        final SourceDataLine current = line;
        final AudioFormatInfo currentFormat = format;
        if (current == null || currentFormat == null) return 0L;
        // Bytes held in the line are its size minus free space, e.g. 38,400 − 19,200 = 19,200
        // bytes, which at 4 bytes per frame is 4,800 frames or 100,000 µs at 48 kHz.
        final long bufferedBytes = Math.max(0, current.getBufferSize() - current.available());
        final long bufferedFrames = bufferedBytes / currentFormat.frameSizeBytes();
        return bufferedFrames * 1_000_000L / currentFormat.sampleRate();
    }

    @Override
    public synchronized void close() {
        final SourceDataLine current = line;
        line = null;
        format = null;
        if (current != null) {
            current.stop();
            current.flush();
            current.close();
        }
    }

    private SourceDataLine requireLine() throws MediaException {
        final SourceDataLine current = line;
        if (current == null) throw new MediaException(MediaErrorCode.AUDIO_DEVICE_ERROR, "Audio backend is not open");
        return current;
    }

    private static void writeFully(
        final SourceDataLine line,
        final byte[] data,
        final int length
    ) throws MediaException {
        int offset = 0;
        // Keep writing the remainder until the line accepts all bytes; fail if the
        // line closes or accepts nothing for two seconds.
        long stalledAt = 0L;
        while (offset < length) {
            // write may take fewer bytes than asked, so the offset advances by what it accepted.
            final int written = line.write(data, offset, length - offset);
            if (written > 0) {
                offset += written;
                // Any progress resets the stall timer.
                stalledAt = 0L;
                continue;
            }
            if (!line.isOpen()) {
                throw new MediaException(
                    MediaErrorCode.AUDIO_DEVICE_ERROR,
                    "Audio output closed while writing PCM data"
                );
            }
            final long now = System.nanoTime();
            if (stalledAt == 0L) {
                stalledAt = now;
            } else if (now - stalledAt >= Duration.ofSeconds(2).toNanos()) {
                throw new MediaException(
                    MediaErrorCode.AUDIO_DEVICE_ERROR,
                    "Audio device did not accept PCM data for two seconds"
                );
            }
            // A stopped line does not drain its buffer, so restart it before waiting.
            if (!line.isRunning()) line.start();
            // Waits 5 ms before retrying.
            LockSupport.parkNanos(Duration.ofMillis(5).toNanos());
        }
    }

    /** Performs volume scaling without mutating the input buffer or allocating. */
    private static void applySigned16LittleEndianGain(
        final byte[] input,
        final byte[] output,
        final int length,
        final float gain
    ) {
        // Rounds down to whole 16-bit samples; a trailing odd byte is copied unchanged after the
        // loop.
        final int evenLength = length & ~1;
        for (int index = 0; index < evenLength; index += 2) {
            // The low byte is masked to unsigned and the high byte keeps its sign, e.g. bytes 0x00
            // 0x40 give 16384, which gain 0.5 scales to 8192, written back as 0x00 0x20.
            final int sample = (short) ((input[index] & 0xff) | (input[index + 1] << 8));
            int scaled = Math.round(sample * gain);
            // Keeps the rounded product within the 16-bit range.
            scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            output[index] = (byte) scaled;
            output[index + 1] = (byte) (scaled >>> 8);
        }
        if (evenLength < length) output[evenLength] = input[evenLength];
    }
}
