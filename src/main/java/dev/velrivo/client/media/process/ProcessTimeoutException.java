package dev.velrivo.client.media.process;

import java.io.IOException;

/**
 * This extends IOException so general I/O handlers still catch it; callers can also catch it first
 * to report a timeout separately.
 */
public final class ProcessTimeoutException extends IOException {
    public ProcessTimeoutException(String message) {
        super(message);
    }
}
