/*
 * Parses Imgur URLs into a typed reference, builds direct and page URIs from that reference, picks
 * an Open Graph media URL out of fetched page HTML, and derives a display title from a URI path.
 * parseImgur checks the host with isImgurHost, splits the path into non-empty segments and passes
 * the file-name segment to fromFileName, which applies the ID pattern and the extension allowlist.
 * extractPageMedia scans meta tags with regexes and sends each candidate through safeImgurMedia,
 * which accepts only HTTPS Imgur URLs and rebuilds them. Every member is static and keeps no
 * state.
 */
package dev.velrivo.client.media.image;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageUrls {
    /**
     * The ID must be 3 to 12 ASCII letters or digits, and matches() tests the whole string, so
     * "abc123" passes while "ab" or "abc-1" fails.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9]{3,12}");
    /**
     * A match runs from "<meta" to the first '>', so a '>' inside an attribute value ends the tag
     * early.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name, group 2 a double-quoted value and group 3 a single-quoted
     * one; unquoted values are never captured.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z:\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public enum ImgurKind {
        DIRECT,
        PAGE,
        ALBUM,
        GALLERY
    }

    /**
     * @param id Imgur identifiers are case-sensitive.
     * @param ext optional direct-file extension without the dot
     */
    public record ImgurRef(ImgurKind kind, String id, String ext) {
        public URI directUri() {
            String rendered = ext.equals("gifv") ? "mp4" : ext;
            return URI.create("https://i.imgur.com/" + id + (ext.isEmpty() ? "" : "." + rendered));
        }

        /**
         * DIRECT and PAGE both map to the root page path.
         */
        public URI pageUri() {
            return switch (kind) {
                case ALBUM -> URI.create("https://imgur.com/a/" + id);
                case GALLERY -> URI.create("https://imgur.com/gallery/" + id);
                default -> URI.create("https://imgur.com/" + id);
            };
        }
    }

    private ImageUrls() {
    }

    public static boolean isImgurHost(String host) {
        if (host == null) {
            return false;
        }
        var normalized = host.toLowerCase(Locale.ROOT);
        // The suffix check needs the leading dot, so "notimgur.com" is rejected while
        // "i.imgur.com" is accepted.
        return normalized.equals("imgur.com") || normalized.endsWith(".imgur.com");
    }

    /**
     * Returns null for a null URI, a non-Imgur host or any path shape not handled below; empty
     * segments are dropped, so "//abc123/" counts as one segment.
     */
    public static ImgurRef parseImgur(URI uri) {
        if (uri == null || !isImgurHost(uri.getHost())) {
            return null;
        }
        String rawPath = uri.getPath() == null ? "" : uri.getPath();
        String[] segments = Arrays.stream(rawPath.split("/"))
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // The media host accepts only a single file name, so /abc123.jpg becomes DIRECT abc123
        // with ext jpg, and /abc123 becomes DIRECT with an empty ext.
        if (host.equals("i.imgur.com")) {
            return segments.length == 1 ? fromFileName(segments[0], ImgurKind.DIRECT) : null;
        }
        if (segments.length == 1) {
            ImgurRef ref = fromFileName(segments[0], ImgurKind.PAGE);
            if (ref == null || ref.ext().isEmpty()) {
                return ref;
            }
            // A file name with an extension on imgur.com is treated as a direct media reference.
            return new ImgurRef(ImgurKind.DIRECT, ref.id(), ref.ext());
        }
        // Album and gallery IDs may not carry an extension, so /a/xyz.png yields null.
        if (segments.length == 2 && (segments[0].equals("a") || segments[0].equals("gallery"))) {
            ImgurRef ref = fromFileName(segments[1], segments[0].equals("a") ? ImgurKind.ALBUM : ImgurKind.GALLERY);
            return ref == null || !ref.ext().isEmpty() ? null : ref;
        }
        return null;
    }

    /**
     * Splits at the last dot, so "abc.def.jpg" leaves the id "abc.def", which fails the pattern;
     * "abc." gives an empty ext and is accepted. The case of the ID is kept, and only the
     * extension is lowercased.
     */
    private static ImgurRef fromFileName(String name, ImgurKind kind) {
        int dot = name.lastIndexOf('.');
        String id = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            return null;
        }
        if (!ext.isEmpty()
                && !ext.matches("png|jpg|jpeg|gif|gifv|webp|mp4")) {
            return null;
        }
        return new ImgurRef(kind, id, ext);
    }

    /**
     * Page resolver: Open Graph video preferred, image second.
     * The result is rebuilt with the declared Imgur authority and strict HTTPS.
     */
    public static URI extractPageMedia(String html) {
        if (html == null) {
            return null;
        }
        URI video = null;
        URI image = null;
        Matcher tags = META_TAG.matcher(html);
        // "name" is treated like "property", and when an attribute repeats within one tag the
        // later value wins.
        while (tags.find()) {
            String property = null;
            String content = null;
            Matcher attributes = ATTRIBUTE.matcher(tags.group());
            while (attributes.find()) {
                String value = attributes.group(2) != null ? attributes.group(2) : attributes.group(3);
                switch (attributes.group(1).toLowerCase(Locale.ROOT)) {
                    case "property", "name" -> property = value;
                    case "content" -> content = value;
                    default -> {
                    }
                }
            }
            if (property == null || content == null) {
                continue;
            }
            // The slot is filled only while it is still null, so a candidate that safeImgurMedia
            // rejects lets a later tag of the same kind be tried.
            if (property.equalsIgnoreCase("og:video") && video == null) {
                video = safeImgurMedia(content);
            } else if (property.equalsIgnoreCase("og:image") && image == null) {
                image = safeImgurMedia(content);
            }
        }
        return video != null ? video : image;
    }

    private static URI safeImgurMedia(String content) {
        try {
            // Only the &amp; entity is unescaped, since the value comes from an HTML attribute.
            URI parsed = URI.create(content.trim().replace("&amp;", "&"));
            if (!"https".equalsIgnoreCase(parsed.getScheme())
                    || !isImgurHost(parsed.getHost())
                    || parsed.getRawUserInfo() != null
                    || parsed.getPort() != -1 && parsed.getPort() != 443
                    || parsed.getPath() == null
                    || parsed.getPath().length() < 2) {
                return null;
            }
            // Rebuilding from components drops the query and fragment.
            return new URI("https", parsed.getHost().toLowerCase(Locale.ROOT), parsed.getPath(), null);
        } catch (Exception malformed) {
            return null;
        }
    }

    /**
     * Takes the last raw path segment, so "/a/My%20Pic.png" yields "My Pic.png"; URLDecoder also
     * turns '+' into a space and throws IllegalArgumentException on a bad escape such as "%zz". A
     * path ending in '/' falls back to the host, or to "Image" when there is no host.
     */
    public static String titleFor(URI uri) {
        // The raw path is decoded here once; getPath() would already be decoded.
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        if (name.isBlank()) {
            return uri.getHost() == null ? "Image" : uri.getHost();
        }
        return URLDecoder.decode(name, StandardCharsets.UTF_8);
    }
}
