/*
 * Finds the newest official Deno build for the running platform through the GitHub releases API.
 * It picks the zip asset by platform, downloads the checksum file published beside it, takes its
 * first SHA-256 and checks it against the digest in the API metadata before returning a ZIP
 * ToolArtifact.
 */
package dev.velrivo.client.media.bootstrap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DenoReleaseProvider implements ToolReleaseProvider {
    static final URI LATEST_RELEASE =
        URI.create("https://api.github.com/repos/denoland/deno/releases/latest");

    @Override
    public ToolArtifact resolve(NativePlatform platform, ToolHttpClient http)
        throws IOException, InterruptedException {
        final JsonObject release;
        // Gson signals bad or non-object JSON with unchecked exceptions; wrapping them keeps this
        // failure an IOException for callers.
        try {
            release = JsonParser.parseString(http.getText(
                LATEST_RELEASE, 4 * 1024 * 1024, Duration.ofSeconds(20)
            )).getAsJsonObject();
        } catch (RuntimeException malformed) {
            throw new IOException("Invalid Deno release metadata", malformed);
        }
        var version = ReleaseJson.string(release, "tag_name");
        var asset = assetName(platform);
        var apiAsset = ReleaseJson.asset(release, asset);
        // The checksum file's name is the asset name plus ".sha256sum", fetched with a 16 KiB cap.
        var checksumAsset = ReleaseJson.asset(release, asset + ".sha256sum");
        var checksums = http.getText(
            ReleaseJson.downloadUri(checksumAsset), 16 * 1024, Duration.ofSeconds(20)
        );
        var checksum = firstChecksum(checksums);
        ReleaseJson.validateApiDigest(apiAsset, checksum);
        return new ToolArtifact(
            ToolId.DENO, version, ReleaseJson.downloadUri(apiAsset), checksum,
            ReleaseJson.number(apiAsset, "size", -1L), 100L * 1024 * 1024,
            ArchiveType.ZIP, "deno", "official Deno GitHub release"
        );
    }

    static String assetName(NativePlatform platform) throws IOException {
        // Example: ARM64 on macOS yields "deno-aarch64-apple-darwin.zip"; any other architecture
        // or system throws.
        var architecture = switch (platform.architecture()) {
            case X86_64 -> "x86_64";
            case ARM64 -> "aarch64";
            default -> throw unsupported(platform);
        };
        var target = switch (platform.operatingSystem()) {
            case WINDOWS -> "pc-windows-msvc";
            case LINUX -> "unknown-linux-gnu";
            case MACOS -> "apple-darwin";
            default -> throw unsupported(platform);
        };
        return "deno-" + architecture + "-" + target + ".zip";
    }

    private static String firstChecksum(String value) throws IOException {
        // The look-arounds reject hex runs longer than 64 characters, so only a standalone
        // 64-digit token matches; the first one is used, lowercased.
        var matcher = Pattern.compile("(?i)(?<![0-9a-f])([0-9a-f]{64})(?![0-9a-f])")
            .matcher(value);
        if (!matcher.find()) {
            throw new IOException("Deno published an invalid SHA-256 checksum");
        }
        return matcher.group(1).toLowerCase(Locale.ROOT);
    }

    private static IOException unsupported(NativePlatform platform) {
        return new IOException("Deno has no managed asset mapping for " + platform);
    }
}
