/*
 * Runs a candidate tool executable with its version flag and captures bounded output. From that
 * output it builds a ProbeResult saying whether the tool is usable, which version it reported and
 * why it was rejected. The version is pulled from stdout and stderr joined together, then checked
 * against the tool's own compatibility rule.
 */
package dev.velrivo.client.media.bootstrap;

import dev.velrivo.client.media.process.CapturedProcessOutput;
import dev.velrivo.client.media.process.ManagedProcess;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NativeToolProbe implements ToolProbe {
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(8L);
    /**
     * The pattern allows an optional "deno" or "ffmpeg version" prefix, then a dotted number with
     * at least two parts and an optional suffix. For example, "ffmpeg version 6.1.1-static"
     * captures 6.1.1-static.
     */
    private static final Pattern VERSION = Pattern.compile("(?i)(?:deno\\s+|ffmpeg version\\s+)?(v?[0-9]+(?:\\.[0-9]+)+(?:[-+._a-z0-9]*)?)");

    @Override
    public ProbeResult probe(ToolId id, Path executable) {
        // FFMPEG takes the single-dash -version flag, and every other tool gets --version.
        List<String> command = List.of(executable.toString(), id == ToolId.FFMPEG ? "-version" : "--version");
        try (ManagedProcess process = ManagedProcess.start(command)) {
            // capture is given an eight-second timeout and a 128 KiB (131072-byte) output limit.
            CapturedProcessOutput output = process.capture(PROBE_TIMEOUT, 128 * 1024);
            String text = output.stdout() + "\n" + output.stderr();
            String version = parseVersion(text);
            // A non-zero exit fails even when a version was parsed, and that parsed version is
            // still reported.
            if (output.exitCode() != 0) {
                return new ProbeResult(false, version, "process exited with code " + output.exitCode());
            }
            if (version.isBlank()) {
                return new ProbeResult(false, "", "version output could not be parsed");
            }
            if (!id.supportsVersion(version)) {
                return new ProbeResult(false, version, "version is incompatible with VelriVo");
            }
            return new ProbeResult(true, version, "");
        } catch (IOException failure) {
            return new ProbeResult(false, "", failure.getClass().getSimpleName() + ": " + safeMessage(failure));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return new ProbeResult(false, "", "probe was interrupted");
        }
    }

    static String parseVersion(String value) {
        Matcher matcher = VERSION.matcher(value);
        // Takes only the first match and strips one leading v, so "deno 1.46.3" gives 1.46.3 and
        // "v20.1" gives 20.1. No match gives an empty string.
        return matcher.find() ? matcher.group(1).replaceFirst("^[vV]", "") : "";
    }

    private static String safeMessage(Throwable failure) {
        String message = failure.getMessage();
        // Line breaks are folded into spaces so the detail stays on one line.
        return message == null ? "execution failed" : message.replaceAll("[\\r\\n]+", " ");
    }
}
