/*
 * Resolves a downloadable FFmpeg build for the running platform. Most platforms read the
 * imageio-ffmpeg package metadata from PyPI and take the first wheel whose filename ends with the
 * platform marker, using the sha256 digest PyPI lists for it. Windows on ARM64 instead reads a
 * GitHub release, finds a fixed zip asset, and takes its checksum from the release's
 * checksums.sha256 file, cross-checked with the API digest. Both paths return a ZIP ToolArtifact.
 */
package dev.velrivo.client.media.bootstrap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

public final class FFmpegReleaseProvider implements ToolReleaseProvider {
    static final URI PYPI_METADATA = URI.create("https://pypi.org/pypi/imageio-ffmpeg/json");
    static final URI BTBN_LATEST_RELEASE =
        URI.create("https://api.github.com/repos/BtbN/FFmpeg-Builds/releases/latest");

    @Override
    public ToolArtifact resolve(NativePlatform platform, ToolHttpClient http)
        throws IOException, InterruptedException {
        // wheelMarker maps no Windows ARM64 wheel, so this check has to come before the PyPI path.
        if (platform.operatingSystem() == NativePlatform.OperatingSystem.WINDOWS
            && platform.architecture() == NativePlatform.CpuArchitecture.ARM64) {
            return resolveWindowsArm64(http);
        }
        final JsonObject root;
        try {
            root = JsonParser.parseString(http.getText(
                PYPI_METADATA, 4 * 1024 * 1024, Duration.ofSeconds(20)
            )).getAsJsonObject();
        } catch (RuntimeException malformed) {
            // Wrapping Gson's unchecked parse errors keeps this failure an IOException.
            throw new IOException("Invalid imageio-ffmpeg package metadata", malformed);
        }
        var version = ReleaseJson.string(root.getAsJsonObject("info"), "version");
        var wanted = wheelMarker(platform);
        var urls = root.getAsJsonArray("urls");
        // Gson returns null when the member is absent, so a missing urls list reports as no files.
        if (urls == null) {
            throw new IOException("imageio-ffmpeg metadata contains no files");
        }
        for (JsonElement element : urls) {
            var file = element.getAsJsonObject();
            var filename = ReleaseJson.string(file, "filename");
            // Matching is by suffix, e.g. Linux ARM64 accepts any filename ending
            // "-manylinux2014_aarch64.whl"; the first match in list order is returned.
            if (filename.endsWith(wanted)) {
                var digests = file.getAsJsonObject("digests");
                var sha256 = ReleaseJson.string(digests, "sha256");
                return new ToolArtifact(
                    ToolId.FFMPEG, "imageio-ffmpeg-" + version,
                    URI.create(ReleaseJson.string(file, "url")), sha256,
                    ReleaseJson.number(file, "size", -1L), 100L * 1024 * 1024,
                    ArchiveType.ZIP, "ffmpeg-", "imageio-ffmpeg static wheel from PyPI"
                );
            }
        }
        throw new IOException("imageio-ffmpeg does not publish a wheel for " + platform);
    }

    /**
     * Windows maps only x86_64 here; macOS x86_64 uses the combined "intel" and "x86_64" tag.
     */
    static String wheelMarker(NativePlatform platform) throws IOException {
        return switch (platform.operatingSystem()) {
            case WINDOWS -> switch (platform.architecture()) {
                case X86_64 -> "-win_amd64.whl";
                default -> throw unsupported(platform);
            };
            case LINUX -> switch (platform.architecture()) {
                case X86_64 -> "-manylinux2014_x86_64.whl";
                case ARM64 -> "-manylinux2014_aarch64.whl";
                default -> throw unsupported(platform);
            };
            case MACOS -> switch (platform.architecture()) {
                case X86_64 -> "-macosx_10_9_intel.macosx_10_9_x86_64.whl";
                case ARM64 -> "-macosx_11_0_arm64.whl";
                default -> throw unsupported(platform);
            };
            default -> throw unsupported(platform);
        };
    }

    private ToolArtifact resolveWindowsArm64(ToolHttpClient http) throws IOException, InterruptedException {
        final JsonObject release;
        try {
            release = JsonParser.parseString(http.getText(
                BTBN_LATEST_RELEASE, 8 * 1024 * 1024, Duration.ofSeconds(20)
            )).getAsJsonObject();
        } catch (RuntimeException malformed) {
            throw new IOException("Invalid BtbN FFmpeg release metadata", malformed);
        }
        // The asset and its checksum entry are looked up by this fixed name rather than by a
        // platform mapping.
        var assetName = "ffmpeg-master-latest-winarm64-gpl.zip";
        var asset = ReleaseJson.asset(release, assetName);
        var checksumAsset = ReleaseJson.asset(release, "checksums.sha256");
        // checksumFor takes the entry for this asset from the release's checksums file, fetched
        // with a 128 KiB cap.
        var checksums = http.getText(
            ReleaseJson.downloadUri(checksumAsset), 128 * 1024, Duration.ofSeconds(20)
        );
        var checksum = ReleaseJson.checksumFor(checksums, assetName);
        ReleaseJson.validateApiDigest(asset, checksum);
        // The version is the release tag, and the size figure passed is 200 MiB instead of the 100
        // MiB used for wheels.
        return new ToolArtifact(
            ToolId.FFMPEG, ReleaseJson.string(release, "tag_name"),
            ReleaseJson.downloadUri(asset), checksum, ReleaseJson.number(asset, "size", -1L),
            200L * 1024 * 1024, ArchiveType.ZIP, "ffmpeg", "BtbN FFmpeg static GitHub release"
        );
    }

    private static IOException unsupported(NativePlatform platform) {
        return new IOException("imageio-ffmpeg has no managed wheel for " + platform);
    }
}
