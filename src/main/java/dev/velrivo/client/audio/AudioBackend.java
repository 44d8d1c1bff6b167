/*
 * Defines the output contract the scheduler drives: open a format, queue PCM chunks, start, stop,
 * flush or drain output, set gain, report timing.
 */
package dev.velrivo.client.audio;

import dev.velrivo.api.MediaException;

public interface AudioBackend extends AutoCloseable {
    void open(AudioFormatInfo format) throws MediaException;
    void enqueue(AudioChunk chunk) throws MediaException, InterruptedException;
    void play();
    void pause();
    void flush();
    void drain();
    void setGain(float gain);
    long playedMicroseconds();
    default long bufferedMicroseconds() { return 0L; }
    @Override void close();
}
