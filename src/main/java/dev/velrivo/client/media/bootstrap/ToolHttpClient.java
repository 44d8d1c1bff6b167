/*
 * Bounded HTTP access used by release providers: a size- and time-limited text fetch for metadata,
 * and a size- and time-limited download into a file that reports progress through a callback.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BiConsumer;

public interface ToolHttpClient {
    String getText(URI uri, int maximumBytes, Duration timeout)
            throws IOException, InterruptedException;

    DownloadResult download(
            URI uri,
            Path destination,
            long maximumBytes,
            Duration timeout,
            BiConsumer<Long, Long> progress) throws IOException, InterruptedException;
}
