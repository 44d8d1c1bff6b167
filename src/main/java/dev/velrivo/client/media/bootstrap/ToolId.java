/*
 * The three managed tools, each with an executable name and an environment variable name. Each
 * tool also has a manifest key taken from its constant name and its own minimum version rule.
 */
package dev.velrivo.client.media.bootstrap;

import java.util.Locale;

/**
 * The managed external media tools maintained by the client.
 */
public enum ToolId {
    YT_DLP("yt-dlp", "VELRIVO_YT_DLP"),
    DENO("deno", "VELRIVO_DENO"),
    FFMPEG("ffmpeg", "VELRIVO_FFMPEG");

    private final String executableName;
    private final String environmentVariable;

    ToolId(String executableName, String environmentVariable) {
        this.executableName = executableName;
        this.environmentVariable = environmentVariable;
    }

    public String executableName() {
        return executableName;
    }

    public String environmentVariable() {
        return environmentVariable;
    }

    public String manifestKey() {
        // Derived from the constant name, so YT_DLP gives "yt_dlp", with an underscore, unlike the
        // executable name "yt-dlp".
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean supportsVersion(String version) {
        return switch (this) {
            // yt-dlp accepts any non-blank version, while the other two tools require a minimum
            // major.minor version.
            case YT_DLP -> !version.isBlank();
            case DENO -> atLeast(version, 2, 3);
            case FFMPEG -> atLeast(version, 5, 1);
        };
    }

    private static boolean atLeast(String version, int requiredMajor, int requiredMinor) {
        // Leading non-digits are stripped and the rest is split on ".", "-" or "+". For example,
        // "v2.3.1" gives ["2","3","1"], so major 2 and minor 3, which passes for DENO. "7" alone
        // gives minor 0.
        String[] parts = version.replaceFirst("^[^0-9]*", "").split("[.\\-+]", 3);
        try {
            int major = parts.length > 0 ? Integer.parseInt(parts[0]) : -1;
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > requiredMajor
                    || (major == requiredMajor && minor >= requiredMinor);
        } catch (NumberFormatException ignored) {
            // An unparsable part, such as the empty string left from "" or "abc", counts as
            // unsupported.
            return false;
        }
    }
}
