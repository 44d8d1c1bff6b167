/*
 * Fetches images and small text pages over HTTP with address checks, size caps and deadlines, and
 * keeps downloaded images in a directory cache keyed by a hash of the URL. download first looks
 * for a fresh cached file. Otherwise open runs the guard and follows redirects hop by hop; the
 * body is then streamed to a temporary file, identified by its first bytes and moved into place
 * before the cache is pruned. A single shared daemon thread enforces each body deadline by closing
 * the stream. Files that ImageCacheLeases marks as leased are skipped by pruning.
 */
package dev.velrivo.client.media.image;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Downloads a tightly bounded image into the local cache. A download is accepted only when the
 * leading response bytes match one of the supported image formats.
 *
 * <p>The default guard is deliberately conservative: it requires HTTPS, rejects user-info,
 * non-standard ports and every DNS answer in private, link-local, multicast or reserved space.
 * Redirects are followed manually and revalidated before each request, and each request connects
 * to the addresses that the guard checked.
 */
public final class ImageDownloader {
    public static final long DEFAULT_MAX_BYTES = 20L * 1024 * 1024;
    public static final int MAX_REDIRECTS = 4;
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    public static final Duration CACHE_MAX_AGE = Duration.ofDays(7);
    public static final long CACHE_MAX_BYTES = 256L * 1024 * 1024;
    static final Duration RECENT_GRACE = Duration.ofMinutes(10);
    static final Duration STALE_PART_AGE = Duration.ofHours(1);
    static final long PAGE_MAX_BYTES = 2L * 1024 * 1024;
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; VelriVo/0.2; Minecraft mod)";
    /**
     * Shared by all instances. The thread is a daemon, so pending deadlines do not keep the JVM
     * alive, and it runs every timeout action one after another.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "velrivo-image-deadline");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * check runs before every request, including each redirect hop, and rejects a URI by throwing
     * MediaException.
     */
    @FunctionalInterface
    public interface UriGuard {
        /**
         * Returns the addresses it checked, and the request then connects to the first of them; an
         * empty list leaves the lookup to the HTTP client.
         */
        List<InetAddress> check(URI uri) throws MediaException;
    }

    /**
     * cacheHit is true when findCached returned an existing file and no request was made.
     */
    public record Downloaded(Path file, ImageFormat format, boolean cacheHit) {
    }

    private final Path cacheDirectory;
    private final UriGuard guard;
    private final long maxBytes;
    private final Duration timeout;
    private final HttpClient client;

    public ImageDownloader(Path cacheDirectory) {
        this(cacheDirectory, strictGuard(), DEFAULT_MAX_BYTES, DEFAULT_TIMEOUT);
    }

    public ImageDownloader(Path cacheDirectory, UriGuard guard, long maxBytes, Duration timeout) {
        this.cacheDirectory = cacheDirectory;
        this.guard = guard;
        this.maxBytes = maxBytes;
        this.timeout = timeout;
        // Redirects are off because open follows them itself after re-running the guard. This
        // client is used only when the guard returns no addresses.
        this.client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public Path cacheDirectory() {
        return cacheDirectory;
    }

    public static UriGuard strictGuard() {
        // Checks scheme, user-info, host and port before any lookup, then refuses the host if even
        // one resolved address is private. For example, a name that answers with one public and
        // one private address is blocked.
        return uri -> {
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                throw blocked("Images must be downloaded over HTTPS");
            }
            if (uri.getRawUserInfo() != null || uri.getHost() == null || uri.getHost().isBlank()) {
                throw blocked("URL user-info and hostless URLs are forbidden");
            }
            if (uri.getPort() != -1 && uri.getPort() != 443) {
                throw blocked("Non-standard URL ports are forbidden");
            }

            try {
                InetAddress[] addresses = InetAddress.getAllByName(uri.getHost());
                for (InetAddress address : addresses) {
                    if (isPrivate(address)) {
                        throw blocked("The host resolves to a local or private address");
                    }
                }
                // The request goes to these checked addresses, so a second lookup that answers
                // differently cannot reach a private address.
                return List.of(addresses);
            } catch (UnknownHostException unknown) {
                throw new MediaException(MediaErrorCode.NETWORK_ERROR, "Unknown image host", unknown);
            }
        };
    }

    /**
     * Classifies an address as not publicly routable using the JDK's category tests plus raw-byte
     * ranges; any address that is not 4 bytes long reaches the final check as IPv6.
     */
    static boolean isPrivate(InetAddress address) {
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }

        byte[] raw = address.getAddress();
        if (raw.length == 4) {
            // Masks with 0xFF because Java bytes are signed; for example, byte -64 becomes 192.
            int first = raw[0] & 0xFF;
            int second = raw[1] & 0xFF;
            return first == 0
                    || (first == 100 && second >= 64 && second <= 127) // CGNAT
                    || (first == 198 && (second == 18 || second == 19)) // benchmarking
                    || first >= 240; // reserved/broadcast
        }

        // IPv6 unique-local fc00::/7.
        return (raw[0] & 0xFE) == 0xFC;
    }

    /**
     * Returns a cached file when a fresh one exists; otherwise it downloads, validates and caches
     * the image. I/O failures surface as MediaException.
     */
    public Downloaded download(URI source) throws MediaException, InterruptedException {
        String key = cacheKey(source);
        Downloaded cached = findCached(key);
        if (cached != null) {
            return cached;
        }

        // The Accept value is sent on every hop; open returns only once a non-redirect status
        // arrives.
        Opened opened = open(source, "image/*,video/mp4;q=0.9,*/*;q=0.1");
        // Closing the body in try-with-resources ends the exchange, which for pinned responses
        // means closing the socket.
        try (InputStream body = opened.response().body()) {
            requireOk(opened.response());
            String contentType = opened.response().headers().firstValue("Content-Type").orElse("");
            // Refuses bodies declared as text, JSON or XML when neither ImageFormat.fromPath on
            // the final URL's path nor fromContentType finds a format. Other types still face the
            // byte sniff below.
            rejectObviousNonMedia(contentType, opened.finalUri());

            // A missing Content-Length yields -1 and skips this early check, leaving the streamed
            // count below to enforce the cap.
            long declared = opened.response().headers().firstValueAsLong("Content-Length").orElse(-1);
            if (declared > maxBytes) {
                throw new MediaException(
                        MediaErrorCode.STREAM_UNAVAILABLE,
                        "Image is larger than " + maxBytes + " bytes"
                );
            }

            Files.createDirectories(cacheDirectory);
            // The temporary name starts with the key, and its .part suffix lets prune tell
            // unfinished downloads from cached images.
            Path part = Files.createTempFile(cacheDirectory, key, ".part");
            AtomicBoolean timedOut = new AtomicBoolean();
            // Closing the body from the deadline thread unblocks a read stuck in this thread;
            // timedOut then tells a deadline close apart from a network failure.
            ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
                timedOut.set(true);
                closeQuietly(body);
            }, timeout.toMillis(), TimeUnit.MILLISECONDS);
            try {
                // Only the first 32 bytes are kept for format sniffing. The copy below fills them
                // across reads, so a server sending a few bytes at a time still fills the head.
                byte[] head = new byte[32];
                int headLength = 0;
                long total = 0;
                byte[] buffer = new byte[65_536];

                try (OutputStream out = Files.newOutputStream(part)) {
                    int read;
                    while ((read = body.read(buffer)) >= 0) {
                        if (headLength < head.length) {
                            int copy = Math.min(read, head.length - headLength);
                            System.arraycopy(buffer, 0, head, headLength, copy);
                            headLength += copy;
                        }
                        total += read;
                        // The cap counts bytes actually received, so a body longer than its
                        // declared length still stops once it passes maxBytes.
                        if (total > maxBytes) {
                            throw new MediaException(
                                    MediaErrorCode.STREAM_UNAVAILABLE,
                                    "Image is larger than " + maxBytes + " bytes"
                            );
                        }
                        out.write(buffer, 0, read);
                    }
                } catch (IOException failure) {
                    if (timedOut.get()) {
                        throw new MediaException(
                                MediaErrorCode.RESOLVE_TIMEOUT,
                                "Image download timed out",
                                failure
                        );
                    }
                    throw new MediaException(MediaErrorCode.NETWORK_ERROR, "Image download failed", failure);
                }
                // A close by the deadline can end the loop with -1 instead of an exception, so the
                // flag is checked again after a clean finish.
                if (timedOut.get()) {
                    throw new MediaException(MediaErrorCode.RESOLVE_TIMEOUT, "Image download timed out");
                }

                // A null result means the leading bytes match no supported format, whatever the
                // Content-Type said.
                ImageFormat format = ImageFormat.sniff(head, headLength);
                if (format == null) {
                    throw new MediaException(
                            MediaErrorCode.UNSUPPORTED_URL,
                            "The URL does not point to a supported image"
                    );
                }

                // The final name is the key plus the sniffed format's extension, which is the
                // pattern findCached probes.
                Path target = cacheDirectory.resolve(key + "." + format.extension());
                // ATOMIC_MOVE makes the finished file appear under its final name in one step, so
                // findCached never sees a half-written image. Where the file system cannot move
                // atomically, this throws an IOException that the outer catch reports.
                Files.move(
                        part,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
                // Pruning runs only after a fresh download, and it keeps the file just written
                // even when the cache is over its size limit.
                prune(target);
                return new Downloaded(target, format, false);
            } finally {
                deadline.cancel(false);
                // After a successful move the part file no longer exists and this does nothing; on
                // any failure it removes the partial download.
                Files.deleteIfExists(part);
            }
        } catch (IOException failure) {
            throw new MediaException(MediaErrorCode.NETWORK_ERROR, "Image download failed", failure);
        }
    }

    /**
     * Fetches a small page as UTF-8 text. Uses the same refusal of local/private addresses and
     * manually checks each redirect.
     */
    public String fetchText(URI page) throws MediaException, InterruptedException {
        // Unlike download, there is no cache and no content-type check; any 200 response is read
        // as text.
        Opened opened = open(page, "text/html,*/*;q=0.1");
        try (InputStream body = opened.response().body()) {
            requireOk(opened.response());
            AtomicBoolean timedOut = new AtomicBoolean();
            ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
                timedOut.set(true);
                closeQuietly(body);
            }, timeout.toMillis(), TimeUnit.MILLISECONDS);
            try {
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] buffer = new byte[16_384];
                int read;
                // Reading stops once at least PAGE_MAX_BYTES are collected, without an error. The
                // last chunk is kept whole, so the text can pass the cap by less than one buffer.
                // A multibyte character cut at the end decodes as a replacement character.
                while ((read = body.read(buffer)) >= 0 && collected.size() < PAGE_MAX_BYTES) {
                    collected.write(buffer, 0, read);
                }
                // As in download: after the deadline closes the body, read may return -1.
                if (timedOut.get()) {
                    throw new MediaException(MediaErrorCode.RESOLVE_TIMEOUT, "Page download timed out");
                }
                return collected.toString(StandardCharsets.UTF_8);
            } finally {
                deadline.cancel(false);
            }
        } catch (IOException failure) {
            throw new MediaException(MediaErrorCode.NETWORK_ERROR, "Page download failed", failure);
        }
    }

    /**
     * Sends a GET for start and follows up to MAX_REDIRECTS redirects, re-running the guard on
     * every target. With MAX_REDIRECTS at 4 it makes at most five requests, and a redirect answer
     * to the fifth fails as too many.
     */
    private Opened open(URI start, String accept) throws MediaException, InterruptedException {
        URI current = start;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // The guard runs before each hop, so a redirect cannot reach an address the guard
            // would refuse for a direct request.
            List<InetAddress> checked = guard.check(current);
            HttpRequest request = HttpRequest.newBuilder(current)
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", accept)
                    .GET()
                    .build();

            HttpResponse<InputStream> response;
            try {
                // With checked addresses, the request goes through send to the first one, so no
                // second DNS lookup happens. An empty list falls back to the HTTP client's own
                // resolution.
                response = checked.isEmpty()
                        ? client.send(request, HttpResponse.BodyHandlers.ofInputStream())
                        : send(request, checked.get(0));
            } catch (HttpTimeoutException | SocketTimeoutException timeoutFailure) {
                throw new MediaException(
                        MediaErrorCode.RESOLVE_TIMEOUT,
                        "Image request timed out",
                        timeoutFailure
                );
            } catch (IOException failure) {
                throw new MediaException(MediaErrorCode.NETWORK_ERROR, "Image request failed", failure);
            }
            int status = response.statusCode();
            // Any other status, including errors, is returned for the caller's requireOk to judge.
            if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308) {
                return new Opened(response, current);
            }

            // The redirect body is discarded so its connection or socket is released before the
            // next hop.
            closeQuietly(response.body());
            String location = response.headers().firstValue("Location").orElse(null);
            if (location == null) {
                throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE, "Redirect without a target");
            }
            try {
                // A relative Location resolves against the current hop; for example, a bare path
                // keeps the current scheme and host.
                current = current.resolve(location).normalize();
            } catch (IllegalArgumentException malformed) {
                throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE, "Malformed redirect target", malformed);
            }
            // Each target is compared with the start URL's host, not the previous hop, so a chain
            // cannot drift step by step to an unrelated site.
            if (!redirectAllowed(start, current)) {
                throw blocked("Redirect to a different site refused: " + current.getHost());
            }
        }
        throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE, "Too many redirects");
    }

    /**
     * Sends a GET to an address the guard checked. HTTPS still names the URI's host for SNI and
     * the certificate check. HTTP/1.0 with Connection: close makes the body the rest of the stream.
     */
    private static HttpResponse<InputStream> send(HttpRequest request, InetAddress address) throws IOException {
        URI uri = request.uri();
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(address, port), 10_000);
            // This read timeout, which is the request's 20 seconds set in open, covers the TLS
            // handshake, the status line and the headers.
            plain.setSoTimeout((int) request.timeout().orElse(DEFAULT_TIMEOUT).toMillis());
            Socket socket = plain;
            if (secure) {
                // autoClose true ties the TLS socket to plain. Passing uri.getHost() makes the
                // server name and certificate check use the URL's host rather than the address.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(plain, uri.getHost(), port, true);
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                socket = tls;
            }
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            // The Host header uses the raw authority, including the port when the URI has one.
            // Request headers such as User-Agent and Accept are then copied as they are.
            StringBuilder head = new StringBuilder("GET " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + " HTTP/1.0\r\nHost: " + uri.getRawAuthority() + "\r\nConnection: close\r\n");
            request.headers().map().forEach((name, values) ->
                    values.forEach(value -> head.append(name).append(": ").append(value).append("\r\n")));
            socket.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // The status code is the second space-separated token; for example, HTTP/1.1 200 OK
            // gives 200. A malformed line throws a runtime exception that the catch below turns
            // into an IOException.
            int status = Integer.parseInt(readLine(in).split(" ", 3)[1]);
            // Case-insensitive keys let callers find Content-Length or Location however the server
            // capitalized them.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Header lines are read up to the first empty line, which ends the head. End of stream
            // also reads as an empty line and stops the loop.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.computeIfAbsent(line.substring(0, colon).trim(), name -> new ArrayList<>())
                        .add(line.substring(colon + 1).trim());
            }
            // The body has the callers' deadline instead.
            plain.setSoTimeout(0);
            InputStream body = new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    // Closing the plain socket also ends a read blocked in another thread.
                    plain.close();
                }
            };
            // The returned response reports no SSL session and HTTP/1.1, whatever the server sent.
            return new PinnedResponse(status, HttpHeaders.of(headers, (name, value) -> true), body, request, uri);
        } catch (IOException | RuntimeException failure) {
            // Any failure before returning closes the socket, since no body stream owns it yet.
            plain.close();
            throw failure instanceof IOException io ? io : new IOException("Malformed HTTP response", failure);
        }
    }

    /**
     * Reads bytes up to a line feed, dropping carriage returns and mapping each byte to one char.
     * At end of stream it returns whatever was read, possibly an empty string.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int next = in.read(); next >= 0 && next != '\n'; next = in.read()) {
            if (next != '\r') {
                line.append((char) next);
            }
        }
        return line.toString();
    }

    /**
     * A redirect may stay on the same host, stay within the origin's registrable domain, or go to
     * Imgur. Any other target is refused.
     */
    static boolean redirectAllowed(URI origin, URI target) {
        String from = origin.getHost();
        String to = target.getHost();
        if (from == null || to == null) {
            return false;
        }
        from = from.toLowerCase(Locale.ROOT);
        to = to.toLowerCase(Locale.ROOT);
        // Hosts are compared in lowercase, so a start host and a redirect host that differ only in
        // case count as the same host.
        if (from.equals(to) || isImgur(to)) {
            return true;
        }
        String domain = registrableDomain(from);
        // For example, from cdn.example.com the domain is example.com, which allows example.com
        // and img.example.com but not badexample.com, because a dot must come before the match.
        return domain != null && (to.equals(domain) || to.endsWith("." + domain));
    }

    private static boolean isImgur(String host) {
        return host.equals("imgur.com") || host.endsWith(".imgur.com");
    }

    private static final Set<String> SECOND_LEVEL_LABELS =
            Set.of("co", "com", "org", "net", "gov", "edu", "ac");

    /**
     * Approximate registrable domain of a host: its last two labels, or its last three when a
     * two-letter top-level label follows one of the common second-level labels.
     */
    private static String registrableDomain(String host) {
        if (host.indexOf(':') >= 0 || host.chars().allMatch(c -> Character.isDigit(c) || c == '.')) {
            return null; // IP literals have no registrable domain
        }
        String[] labels = host.split("[.]");
        if (labels.length < 2) {
            return null;
        }
        // For example, img.example.co.uk keeps three labels, example.co.uk, because uk has two
        // letters and co is listed; img.example.com keeps example.com.
        int keep = labels.length >= 3
                && labels[labels.length - 1].length() == 2
                && SECOND_LEVEL_LABELS.contains(labels[labels.length - 2])
                ? 3 : 2;
        return String.join(".", Arrays.copyOfRange(labels, labels.length - keep, labels.length));
    }

    /**
     * Only 200 counts as success; any other final status, even 204 or 206, fails.
     */
    private static void requireOk(HttpResponse<?> response) throws MediaException {
        if (response.statusCode() != 200) {
            throw new MediaException(
                    MediaErrorCode.STREAM_UNAVAILABLE,
                    "Image host answered HTTP " + response.statusCode()
            );
        }
    }

    private static void rejectObviousNonMedia(String contentType, URI uri) throws MediaException {
        String type = contentType.toLowerCase(Locale.ROOT);
        boolean textual = type.startsWith("text/") || type.contains("json") || type.contains("xml");
        if (textual && ImageFormat.fromPath(uri.getPath()) == null && ImageFormat.fromContentType(type) == null) {
            throw new MediaException(MediaErrorCode.UNSUPPORTED_URL, "The URL does not point to a supported image");
        }
    }

    /**
     * Hashes the URL's string form with SHA-256 and keeps the first 16 bytes as 32 hex characters,
     * so URLs spelled differently get separate cache entries.
     */
    static String cacheKey(URI source) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Probes one file name per ImageFormat in declaration order and returns the first that is
     * non-empty and younger than CACHE_MAX_AGE. Touching its modification time restarts its age
     * and puts it inside prune's RECENT_GRACE window.
     */
    private Downloaded findCached(String key) {
        for (ImageFormat format : ImageFormat.values()) {
            Path candidate = cacheDirectory.resolve(key + "." + format.extension());
            try {
                if (Files.isRegularFile(candidate)
                        && Files.size(candidate) > 0
                        && Files.getLastModifiedTime(candidate)
                        .toInstant()
                        .isAfter(Instant.now().minus(CACHE_MAX_AGE))) {
                    try {
                        Files.setLastModifiedTime(candidate, FileTime.from(Instant.now()));
                    } catch (IOException ignored) {
                        // Refreshing the timestamp is best-effort.
                    }
                    return new Downloaded(candidate, format, true);
                }
            } catch (IOException ignored) {
                // Unreadable candidates are skipped.
            }
        }
        return null;
    }

    private void prune(Path keep) {
        prune(cacheDirectory, keep, ImageCacheLeases::isLeased, Instant.now(), CACHE_MAX_BYTES, CACHE_MAX_AGE);
    }

    /**
     * Deletes files oldest-modified first. Part files go once they are older than STALE_PART_AGE,
     * and other files once they are older than maxAge. While the directory total exceeds maxBytes,
     * any other non-part file not modified within RECENT_GRACE also goes. Keep and leased files
     * are never removed.
     */
    static void prune(
            Path directory,
            Path keep,
            Predicate<Path> leased,
            Instant now,
            long maxBytes,
            Duration maxAge
    ) {
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> all = new ArrayList<>(files.filter(Files::isRegularFile).toList());
            long total = 0;
            // The total includes keep, leased and unexpired part files, so they count toward the
            // limit even though this loop skips them.
            for (Path file : all) {
                total += Files.size(file);
            }
            // Sorting oldest first makes size-driven deletions remove the least recently modified
            // files. For example, at 300 MiB with a 256 MiB limit, deleting an old 50 MiB file
            // brings the total to 250 MiB and ends size-driven deletions.
            all.sort((first, second) -> lastModified(first).compareTo(lastModified(second)));
            for (Path file : all) {
                if (file.equals(keep) || leased.test(file)) {
                    continue;
                }
                Instant modified = lastModified(file).toInstant();
                boolean part = file.getFileName().toString().endsWith(".part");
                boolean expired = modified.isBefore(now.minus(part ? STALE_PART_AGE : maxAge));
                boolean recent = modified.isAfter(now.minus(RECENT_GRACE));
                if (part && !expired) {
                    continue;
                }
                if (expired || (total > maxBytes && !recent)) {
                    // The size is read before deletion so the running total stays in step with
                    // what remains.
                    total -= Files.size(file);
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException ignored) {
            // Pruning must never make a successful image download fail.
        }
    }

    private static FileTime lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException unreadable) {
            // An unreadable time becomes the epoch, which sorts the file first and makes it count
            // as expired.
            return FileTime.fromMillis(0);
        }
    }

    /**
     * Used where a close failure must not hide the outcome being handled, such as discarding a
     * redirect body or ending a body at its deadline.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    private static MediaException blocked(String message) {
        return new MediaException(MediaErrorCode.URL_BLOCKED, message);
    }

    private record Opened(HttpResponse<InputStream> response, URI finalUri) {
    }

    /**
     * Minimal HttpResponse for bodies read from a socket that send opened itself; it has no
     * previous response.
     */
    private record PinnedResponse(int statusCode, HttpHeaders headers, InputStream body, HttpRequest request, URI uri)
            implements HttpResponse<InputStream> {
        @Override
        public Optional<HttpResponse<InputStream>> previousResponse() {
            return Optional.empty();
        }

        @Override
        public Optional<SSLSession> sslSession() {
            return Optional.empty();
        }

        @Override
        public HttpClient.Version version() {
            return HttpClient.Version.HTTP_1_1;
        }
    }
}
