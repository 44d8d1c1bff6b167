/*
 * Static helpers that read release metadata JSON with Gson. They find an asset by name, read
 * required string and optional numeric fields, parse the download URI, and extract and cross-check
 * SHA-256 checksums. Missing or malformed required data is reported as IOException, so callers
 * handle it like other I/O failures.
 */
package dev.velrivo.client.media.bootstrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReleaseJson {
    private ReleaseJson() {}

    static JsonObject asset(JsonObject release, String name) throws IOException {
        JsonArray assets = release.getAsJsonArray("assets");
        // A missing assets array is treated like an empty one. The first asset whose name matches
        // exactly, including case, is returned.
        if (assets != null) for (JsonElement element : assets) {
            JsonObject asset = element.getAsJsonObject();
            if (name.equals(string(asset, "name"))) return asset;
        }
        throw new IOException("Release does not contain required asset " + name);
    }

    static String string(JsonObject object, String key) throws IOException {
        JsonElement value = object.get(key);
        // Objects and arrays are rejected along with missing or null values, so only primitives
        // are converted to text.
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) throw new IOException("Release metadata is missing " + key);
        return value.getAsString();
    }

    static long number(JsonObject object, String key, long fallback) {
        JsonElement value = object.get(key);
        // Only an absent field or JSON null uses the fallback; a non-numeric value makes getAsLong
        // throw.
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }

    static URI downloadUri(JsonObject asset) throws IOException {
        try { return URI.create(string(asset, "browser_download_url")); }
        catch (IllegalArgumentException malformed) { throw new IOException("Release asset contains an invalid download URI", malformed); }
    }

    static String checksumFor(String sums, String assetName) throws IOException {
        // Matches a line of 64 hex digits, whitespace, an optional binary-mode * and the exact
        // asset name. A line with the hash, two spaces and ffmpeg.zip matches for ffmpeg.zip but
        // not for ffmpeg. The name is quoted so its dots are literal.
        Pattern pattern = Pattern.compile("(?mi)^([0-9a-f]{64})\\s+\\*?" + Pattern.quote(assetName) + "\\s*$");
        Matcher matcher = pattern.matcher(sums);
        if (!matcher.find()) throw new IOException("Published checksums do not contain " + assetName);
        // Lowercased so later comparisons do not depend on the case of the published file.
        return matcher.group(1).toLowerCase(Locale.ROOT);
    }

    static void validateApiDigest(JsonObject asset, String expected) throws IOException {
        JsonElement digest = asset.get("digest");
        // An absent digest is not an error. Only a sha256: digest is compared; any other form
        // passes without comparison.
        if (digest == null || digest.isJsonNull()) return;
        String value = digest.getAsString();
        // substring(7) skips the seven characters of "sha256:", and the rest is compared ignoring
        // case.
        if (value.startsWith("sha256:") && !value.substring(7).equalsIgnoreCase(expected)) {
            throw new IOException("Release checksum and immutable asset digest disagree");
        }
    }
}
