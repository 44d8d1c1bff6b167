/*
 * Checks media URLs against a server host allowlist and rebuilds accepted ones in a canonical
 * form. Allowed hosts are normalized in the constructor by the same routine applied to each
 * request host, so both sides compare as lowercase ASCII without brackets or trailing dots.
 * validateRemote runs parsing, scheme, user-info, port, local-address and allowlist checks in that
 * order, throwing a URL_BLOCKED MediaException at the first failure, then moves non-YouTube http
 * URLs to https.
 */
package dev.velrivo.common.security;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class UrlPolicy {

    private final Set<String> allowedHosts;

    public static final Set<String> IMGUR_HOSTS = Set.of("imgur.com");

    public UrlPolicy(Collection<String> allowedHosts) {
        this(allowedHosts, false);
    }

    public UrlPolicy(Collection<String> allowedHosts, boolean allowImgur) {
        // Throws IllegalArgumentException when an entry is empty after trimming, brackets and
        // trailing dots, or fails IDN conversion; the stored set is an immutable copy.
        Set<String> hosts = allowedHosts.stream()
                .map(UrlPolicy::normalizeHost)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (allowImgur) {
            hosts.addAll(IMGUR_HOSTS);
        }
        this.allowedHosts = Set.copyOf(hosts);
    }

    public static boolean isYouTubeHost(String host) {
        if (host == null) {
            return false;
        }
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals("youtu.be")
                || normalized.equals("youtube.com")
                || normalized.endsWith(".youtube.com");
    }

    public URI validateRemote(String input) throws MediaException {
        Objects.requireNonNull(input, "input");
        final URI uri;
        try {
            uri = URI.create(input.trim()).normalize();
        } catch (IllegalArgumentException malformed) {
            throw blocked("Malformed URL", malformed);
        }

        String scheme = uri.getScheme();
        if (scheme == null
                || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))
        ) {
            throw blocked("Only HTTP(S) media URLs are allowed", null);
        }
        if (uri.getRawUserInfo() != null || uri.getHost() == null || uri.getHost().isBlank()) {
            throw blocked("URL user-info and hostless URLs are forbidden", null);
        }
        int port = uri.getPort();
        // -1 means no port was written; only the two default web ports pass.
        if (port != -1 && port != 80 && port != 443) {
            throw blocked("Non-standard URL ports are forbidden", null);
        }

        String host = normalizeHost(uri.getHost());
        // Only address literals and localhost names are checked here; an ordinary host name is not
        // resolved, so the address it points to is not examined.
        if (isLocalOrPrivateLiteral(host)) {
            throw blocked("Local and private network addresses are forbidden", null);
        }

        // Matches on a dot boundary: with "imgur.com" allowed, "i.imgur.com" passes but
        // "notimgur.com" does not.
        boolean allowed = allowedHosts.stream()
                .anyMatch(domain -> host.equals(domain) || host.endsWith("." + domain));
        if (!allowed) {
            throw blocked("Host is not present in the server allowlist", null);
        }

        String canonicalScheme = scheme.toLowerCase(Locale.ROOT);
        if (!isYouTubeHost(host)) {
            if (canonicalScheme.equals("https") && port == 80) {
                throw blocked("Port 80 is not valid for an HTTPS URL", null);
            }
            if (canonicalScheme.equals("http")) {
                canonicalScheme = "https";
                port = port == 80 ? -1 : port;
            }
        }
        try {
            // Path and query are appended raw, so their escapes are kept and not quoted again.
            String origin = new URI(canonicalScheme, null, host, port, null, null, null).toString();
            // Only scheme, host, port, path and query are rebuilt, so any fragment is dropped.
            return URI.create(origin + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        } catch (Exception impossible) {
            throw blocked("URL normalization failed", impossible);
        }
    }

    private static boolean isLocalOrPrivateLiteral(String host) {
        if (host.equals("localhost") || host.endsWith(".localhost")) {
            return true;
        }
        // A colon marks an IPv6 literal, and only digits and dots an IPv4-style one; other names
        // return false without any lookup.
        boolean looksLikeIp = host.indexOf(':') >= 0
                || host.chars().allMatch(c -> Character.isDigit(c) || c == '.');
        if (!looksLikeIp) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isAnyLocalAddress()
                    || address.isLoopbackAddress()
                    || address.isLinkLocalAddress()
                    || address.isSiteLocalAddress()
                    || address.isMulticastAddress();
        } catch (UnknownHostException ignored) {
            // A literal that InetAddress cannot turn into an address counts as local, so the URL
            // is blocked.
            return true;
        }
    }

    private static String normalizeHost(String host) {
        String candidate = Objects.requireNonNull(host, "host").trim();
        // URI.getHost keeps the square brackets around IPv6 literals, so they are removed before
        // comparing with the allowlist.
        if (candidate.startsWith("[") && candidate.endsWith("]")) {
            candidate = candidate.substring(1, candidate.length() - 1);
        }
        while (candidate.endsWith(".")) {
            candidate = candidate.substring(0, candidate.length() - 1);
        }
        if (candidate.isBlank()) {
            throw new IllegalArgumentException("Host cannot be empty");
        }
        // IPv6 literals skip IDN conversion, because its STD3 rules would reject the colons.
        if (candidate.indexOf(':') >= 0) {
            return candidate.toLowerCase(Locale.ROOT);
        }
        // Internationalized names become their ASCII form; STD3 rules make this throw
        // IllegalArgumentException for characters other than letters, digits and hyphens in a
        // label.
        return IDN.toASCII(candidate, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
    }

    private static MediaException blocked(String message, Throwable cause) {
        return new MediaException(MediaErrorCode.URL_BLOCKED, message, cause);
    }
}
