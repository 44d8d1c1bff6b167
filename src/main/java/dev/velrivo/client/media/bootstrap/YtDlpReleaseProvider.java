/*
 * Fetches the latest yt-dlp release JSON from the GitHub API and chooses the asset name for the
 * platform. It then downloads the release's SHA2-256SUMS file and takes that asset's checksum from
 * it. The API's own digest for the asset is checked against that checksum before the artifact is
 * built. The result describes a direct executable, not an archive, limited to 80 MiB, and every
 * failure surfaces as an IOException.
 */
package dev.velrivo.client.media.bootstrap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

/**
 * Resolves the exact native yt-dlp asset published in the latest GitHub release.
 */
public final class YtDlpReleaseProvider implements ToolReleaseProvider {
    static final URI LATEST_RELEASE =
            URI.create("https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest");
    /**
     * The release JSON is capped at 2 MiB and the checksum list at 128 KiB.
     */
    private static final int METADATA_LIMIT = 2 * 1024 * 1024;

    @Override
    public ToolArtifact resolve(NativePlatform platform, ToolHttpClient http)
            throws IOException, InterruptedException {
        JsonObject release = parse(http.getText(LATEST_RELEASE, METADATA_LIMIT, Duration.ofSeconds(20)));
        String version = ReleaseJson.string(release, "tag_name");
        String asset = assetName(platform);
        JsonObject metadata = ReleaseJson.asset(release, asset);
        JsonObject sumsMetadata = ReleaseJson.asset(release, "SHA2-256SUMS");
        String sums = http.getText(
                ReleaseJson.downloadUri(sumsMetadata),
                128 * 1024,
                Duration.ofSeconds(20));
        // The expected hash comes from the published checksum file, and the API digest is only
        // cross-checked against it.
        String sha256 = ReleaseJson.checksumFor(sums, asset);
        ReleaseJson.validateApiDigest(metadata, sha256);
        return new ToolArtifact(
                ToolId.YT_DLP,
                version,
                ReleaseJson.downloadUri(metadata),
                sha256,
                ReleaseJson.number(metadata, "size", -1L),
                80L * 1024L * 1024L,
                ArchiveType.DIRECT,
                "",
                "official yt-dlp GitHub release");
    }

    static String assetName(NativePlatform platform) throws IOException {
        return switch (platform.operatingSystem()) {
            case WINDOWS -> switch (platform.architecture()) {
                case X86_64 -> "yt-dlp.exe";
                case ARM64 -> "yt-dlp_arm64.exe";
                default -> throw unsupported(platform);
            };
            case LINUX -> switch (platform.architecture()) {
                case X86_64 -> "yt-dlp_linux";
                case ARM64 -> "yt-dlp_linux_aarch64";
                default -> throw unsupported(platform);
            };
            case MACOS -> switch (platform.architecture()) {
                // Both macOS architectures use the same single asset.
                case X86_64, ARM64 -> "yt-dlp_macos";
                default -> throw unsupported(platform);
            };
            default -> throw unsupported(platform);
        };
    }

    private static JsonObject parse(String json) throws IOException {
        try {
            // getAsJsonObject throws when the top level is not an object, for example an array,
            // and that is reported as invalid metadata too.
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid yt-dlp release metadata", exception);
        }
    }

    private static IOException unsupported(NativePlatform platform) {
        return new IOException("yt-dlp has no managed asset mapping for " + platform);
    }
}
