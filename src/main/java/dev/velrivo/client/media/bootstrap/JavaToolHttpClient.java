/*
 * Fetches small text bodies and large binary files over HTTPS from a fixed set of hosts, following
 * redirects by hand so that every hop is checked again. Both getText and download go through open,
 * which sends a GET with automatic redirects turned off and loops over 3xx responses. Each body
 * read is guarded by a ReadDeadline: a shared daemon scheduler closes the stream when the timeout
 * passes, and any failure that follows is reported as an HttpTimeoutException. download writes a
 * new file and computes its SHA-256 as the bytes arrive.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/// Java HTTP client with strict host allow checking, bounded bodies, and SHA-256 reporting.
public final class JavaToolHttpClient implements ToolHttpClient {
    /**
     * Because open loops while redirects <= 5, up to six requests are sent: the first one plus
     * five redirects. A sixth 3xx response ends in the "Too many redirects" failure.
     */
    private static final int MAXIMUM_REDIRECTS = 5;
    /**
     * A single daemon thread is shared by every instance and does not keep the JVM alive. Its
     * tasks only set a flag and close a stream, so one thread is enough.
     */
    private static final ScheduledExecutorService READ_TIMEOUTS = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "velrivo-tool-http-timeouts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Hosts are matched exactly after lowercasing, so a subdomain of a listed host is refused
     * unless it is listed itself.
     */
    private static final Set<String> ALLOWED_HOSTS = Set.of(
            "api.github.com",
            "github.com",
            "objects.githubusercontent.com",
            "release-assets.githubusercontent.com",
            "pypi.org",
            "files.pythonhosted.org"
    );

    private final HttpClient client;
    private final String userAgent;

    public JavaToolHttpClient(String userAgent) {
        this.userAgent = userAgent;
        // Redirects are set to NEVER so that open can check each Location against the allow list.
        // The 10-second connect timeout is separate from the per-request timeout passed to each
        // call.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    @Override
    public String getText(URI uri, int maximumBytes, Duration timeout) throws IOException, InterruptedException {
        // Limits below 1024 bytes are refused before any request is sent.
        if (maximumBytes < 1024) throw new IllegalArgumentException("Metadata limit is too small");
        HttpResponse<InputStream> response = open(uri, timeout);
        InputStream input = response.body();
        ReadDeadline deadline = new ReadDeadline(input, timeout);
        // Try-with-resources closes the deadline before the stream, which cancels the timer task.
        try (InputStream stream = input; deadline) {
            // The starting capacity is capped at 16 KiB, so a large limit does not allocate its
            // full size up front.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 16384));
            byte[] buffer = new byte[8192]; int read; int total = 0;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // The check runs before the write. For example, with a limit of 1024, chunks of
                // 800 and then 300 give a total of 1100, so the call fails and the extra bytes are
                // never kept.
                if (total > maximumBytes) throw new IOException("Remote metadata exceeds " + maximumBytes + " bytes");
                output.write(buffer, 0, read);
            }
            // If the timer closed the stream and the loop still ended without an exception, the
            // shortened body is reported as a timeout instead of being returned.
            deadline.throwIfExpired();
            return output.toString(StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw deadline.timeoutOr(exception);
        }
    }

    @Override
    public DownloadResult download(URI uri, Path destination, long maximumBytes,
                                   Duration timeout, BiConsumer<Long, Long> progress)
            throws IOException, InterruptedException {
        HttpResponse<InputStream> response = open(uri, timeout);
        // This is -1 when the header is missing. That value passes the check below, and the limit
        // is then enforced only while streaming.
        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (contentLength > maximumBytes) {
            response.body().close();
            throw new IOException("Remote artifact is larger than the configured limit");
        }

        MessageDigest digest = sha256Digest();
        long total = 0L;
        InputStream input = response.body();
        ReadDeadline deadline = new ReadDeadline(input, timeout);
        // CREATE_NEW makes the open fail if the destination already exists.
        try (InputStream stream = input; deadline;
             OutputStream output = Files.newOutputStream(destination,
                     StandardOpenOption.CREATE_NEW,
                     StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > maximumBytes) {
                    throw new IOException("Remote artifact exceeded the configured limit");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                // The callback receives the running total and the declared length, which is -1
                // when unknown.
                progress.accept(total, contentLength);
            }
            deadline.throwIfExpired();
        } catch (IOException exception) {
            // The partial file is removed before the error is passed on, rewritten as a timeout if
            // the deadline fired.
            Files.deleteIfExists(destination);
            throw deadline.timeoutOr(exception);
        } catch (RuntimeException exception) {
            Files.deleteIfExists(destination);
            throw exception;
        }
        // The declared length must match what was received. For example, a Content-Length of 1000
        // with only 600 bytes received deletes the file and fails.
        if (contentLength >= 0L && total != contentLength) {
            Files.deleteIfExists(destination);
            throw new IOException("Remote artifact ended before Content-Length");
        }
        // The digest covers exactly the bytes written to the file and is formatted as lowercase
        // hex.
        return new DownloadResult(total, HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * On success the body stream is still open, and the caller must close it. Every non-success
     * path closes the body before it throws.
     */
    private HttpResponse<InputStream> open(URI initial, Duration timeout)
            throws IOException, InterruptedException {
        URI current = initial;
        for (int redirects = 0; redirects <= MAXIMUM_REDIRECTS; redirects++) {
            validate(current);
            HttpRequest request = HttpRequest.newBuilder(current)
                    .timeout(timeout)
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json, text/plain, application/octet-stream, */*")
                    .GET()
                    .build();
            HttpResponse<InputStream> response =
                    client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            if (status >= 200 && status < 300) return response;
            // Any status outside 2xx and 3xx, including 1xx, fails and names the host.
            if (status < 300 || status >= 400) {
                response.body().close();
                throw new IOException("Tool download request returned HTTP " + status
                        + " from " + current.getHost());
            }
            String location = response.headers().firstValue("Location")
                    .orElseThrow(() -> new IOException("Redirect without Location"));
            response.body().close();
            // A relative Location is resolved against the current URI. The result is checked by
            // validate at the top of the next pass.
            current = current.resolve(location);
        }
        throw new IOException("Too many redirects while downloading a tool");
    }

    private static void validate(URI uri) throws IOException {
        String host = uri.getHost();
        // A URI is accepted only if it uses https, has a host, has no user info, has no explicit
        // port (so even :443 is refused) and names an allowed host.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || host == null
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || !ALLOWED_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            throw new IOException("Refused non-approved tool download URI");
        }
    }

    /**
     * Every Java platform is required to provide SHA-256, so a missing provider is treated as an
     * illegal state rather than a checked error.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Provides one deadline for the whole body read, not one per read call. It is scheduled as
     * soon as the body stream is handed over.
     */
    private static final class ReadDeadline implements AutoCloseable {
        private final AtomicBoolean expired = new AtomicBoolean();
        private final ScheduledFuture<?> timeoutTask;

        private ReadDeadline(InputStream input, Duration timeout) {
            timeoutTask = READ_TIMEOUTS.schedule(() -> {
                expired.set(true);
                try {
                    input.close();
                } catch (IOException ignored) {
                    // Best effort: closing only serves to unblock a pending read.
                }
            }, timeout.toMillis(), TimeUnit.MILLISECONDS);
        }

        private void throwIfExpired() throws HttpTimeoutException {
            if (expired.get()) {
                throw new HttpTimeoutException("Tool response body timed out");
            }
        }

        private IOException timeoutOr(IOException failure) {
            // If the timer never fired, the original failure is returned unchanged. Otherwise that
            // failure becomes the cause of a new timeout exception.
            if (!expired.get()) return failure;
            HttpTimeoutException timeout = new HttpTimeoutException("Tool response body timed out");
            timeout.initCause(failure);
            return timeout;
        }

        @Override
        public void close() {
            // cancel(false) does not interrupt a task that is already running. If the task has
            // already fired, expired stays true.
            timeoutTask.cancel(false);
        }
    }
}
