/*
 * Runs yt-dlp, with deno as its JavaScript runtime, to resolve a source URL into JSON metadata,
 * and maps any failure to a MediaErrorCode. resolveJson runs the command once; when stderr
 * suggests a stale extractor and not a bot check, it forces a yt-dlp update through the bootstrap
 * manager, looks up the executable paths again and retries once. Stderr is classified by
 * case-insensitive substring checks in a fixed order, and compact removes URLs and caps the length
 * before stderr goes into the exception message.
 */
package dev.velrivo.client.media.process;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.client.media.bootstrap.MediaBootstrapManager;
import dev.velrivo.client.media.bootstrap.ToolId;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class YtDlpManager {
    /**
     * 8 MiB, applied separately to stdout and stderr.
     */
    private static final int MAXIMUM_JSON_BYTES = 8 * 1024 * 1024;
    // Sort by resolution, then prefer H.264 video, then frame rate, then M4A audio.
    static final String FORMAT_SORT = "res,vcodec:h264,fps,acodec:m4a";

    private final MediaBootstrapManager bootstrap;

    public YtDlpManager(MediaBootstrapManager bootstrap) {
        this.bootstrap = bootstrap;
    }

    /** Invokes the managed binary with -- before the URL and self-repairs only real extractor staleness. */
    public String resolveJson(URI validatedSource, MediaRequest request)
            throws MediaException, InterruptedException {
        PathPair executables = executables();
        CapturedProcessOutput first = invoke(validatedSource, request, executables);
        // The truncated flag covers both streams, so a very large stderr fails this check even
        // when the exit code is 0.
        if (first.exitCode() == 0 && !first.truncated()) {
            return first.stdout();
        }
        // Oversized output is rejected outright, without an update or a retry.
        if (first.truncated()) {
            throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE, "yt-dlp returned oversized output");
        }
        // Bot verification is not extractor staleness, so an update cannot help.
        if (!isRecoverableByUpdate(first.stderr()) || isBotCheck(first.stderr())) {
            // For example, stderr with "HTTP Error 403" leads to an update and a retry, while
            // "HTTP Error 429" is thrown at once as RATE_LIMITED.
            throw classifiedFailure(first.stderr());
        }
        try {
            // Waits up to 90 seconds for the update, then looks up the paths again because the
            // update may have replaced the binary.
            bootstrap.forceYtDlpUpdate().get(90, TimeUnit.SECONDS);
            executables = executables();
        } catch (ExecutionException updateFailure) {
            throw new MediaException(
                    MediaErrorCode.STREAM_UNAVAILABLE, "yt-dlp self-repair failed", updateFailure.getCause());
        } catch (TimeoutException timeout) {
            throw new MediaException(MediaErrorCode.RESOLVE_TIMEOUT, "yt-dlp update timed out", timeout);
        }

        // Only one retry is made; any failure here is classified from stderr, including truncated
        // output.
        CapturedProcessOutput retried = invoke(validatedSource, request, executables);
        if (retried.exitCode() != 0 || retried.truncated()) {
            throw classifiedFailure(retried.stderr());
        }
        return retried.stdout();
    }

    private CapturedProcessOutput invoke(URI validatedSource, MediaRequest request, PathPair executables)
            throws MediaException, InterruptedException {
        List<String> command = command(executables.ytDlp(), executables.deno(), validatedSource, request);
        // Try-with-resources closes the process even after a clean exit. ProcessTimeoutException
        // must be caught before IOException because it is a subclass of it.
        try (ManagedProcess process = ManagedProcess.start(command)) {
            return process.capture(request.timeout(), MAXIMUM_JSON_BYTES);
        } catch (ProcessTimeoutException timeout) {
            throw new MediaException(MediaErrorCode.RESOLVE_TIMEOUT, "yt-dlp resolution timed out", timeout);
        } catch (IOException failure) {
            throw new MediaException(MediaErrorCode.NETWORK_ERROR, "Unable to run yt-dlp", failure);
        }
    }

    static List<String> command(
            Path ytDlp, Path deno, URI validatedSource, MediaRequest request) {
        List<String> command = new ArrayList<>();
        command.add(ytDlp.toString());
        command.add("--dump-single-json");
        command.add("--no-playlist");
        command.add("--no-warnings");
        command.add("--js-runtimes");
        command.add("deno:" + deno);
        command.add("--socket-timeout");
        // yt-dlp's socket timeout, in seconds.
        command.add("15");
        command.add("--format");
        command.add(formatSelector(request.maximumHeight(), request.maximumFps()));
        command.add("--format-sort");
        command.add(FORMAT_SORT);
        // "--" ends option parsing, so a URL that begins with '-' cannot be read as an option.
        command.add("--");
        command.add(validatedSource.toString());
        return List.copyOf(command);
    }

    /**
     * With 720 and 30, every branch carries [height<=720][fps<=30], and the choices are tried left
     * to right: AVC video with m4a audio, then AVC video with any audio, then any video whose
     * codec is not AV1 with audio, then any video with audio, and finally the best single file.
     */
    static String formatSelector(int maximumHeight, int maximumFps) {
        String limits = "[height<=" + maximumHeight + "][fps<=" + maximumFps + "]";
        return "bestvideo"
                + limits
                + "[vcodec^=avc1]+bestaudio[ext=m4a]/bestvideo"
                + limits
                + "[vcodec^=avc1]+bestaudio/"
                + "bestvideo"
                + limits
                + "[vcodec!^=av01]+bestaudio/"
                + "bestvideo"
                + limits
                + "+bestaudio/best"
                + limits;
    }

    private PathPair executables() throws MediaException {
        return new PathPair(bootstrap.require(ToolId.YT_DLP), bootstrap.require(ToolId.DENO));
    }

    /**
     * The order matters: the bot check runs first, so text containing both "too many requests" and
     * "sign in" maps to RATE_LIMITED, and the broad "connection" check comes just before the
     * fallback.
     */
    static MediaException classifiedFailure(String stderr) {
        String lower = stderr.toLowerCase(Locale.ROOT);
        MediaErrorCode code;
        if (isBotCheck(stderr)) {
            code = MediaErrorCode.RATE_LIMITED;
        } else if (lower.contains("sign in")
                || lower.contains("login required")
                || lower.contains("private video")
                || lower.contains("members-only")
                || lower.contains("authentication")) {
            code = MediaErrorCode.LOGIN_REQUIRED;
        } else if (lower.contains("video unavailable")
                || lower.contains("this video is unavailable")
                || lower.contains("has been removed")) {
            code = MediaErrorCode.VIDEO_UNAVAILABLE;
        } else if (lower.contains("unable to download")
                || lower.contains("timed out")
                || lower.contains("temporary failure")
                || lower.contains("connection")) {
            code = MediaErrorCode.NETWORK_ERROR;
        } else {
            code = MediaErrorCode.STREAM_UNAVAILABLE;
        }
        return new MediaException(code, "yt-dlp failed: " + compact(stderr));
    }

    public static boolean isBotCheck(String stderr) {
        // Any match counts as a bot check, which yields RATE_LIMITED and blocks the update retry.
        String lower = stderr.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
        return lower.contains("not a bot")
                || lower.contains("rate-limited by youtube")
                || lower.contains("rate limited by youtube")
                || lower.contains("http error 429")
                || lower.contains("too many requests")
                || lower.contains("try again later");
    }

    static boolean isRecoverableByUpdate(String stderr) {
        String lower = stderr.toLowerCase(Locale.ROOT);
        // These substrings are broad, so any stderr that mentions "challenge" or "signature"
        // triggers an update attempt.
        return lower.contains("signature")
                || lower.contains("challenge")
                || lower.contains("nsig")
                || lower.contains("po token")
                || lower.contains("http error 403")
                || lower.contains("update yt-dlp")
                || lower.contains("outdated");
    }

    private static String compact(String stderr) {
        String compact = stderr.replaceAll("https?://\\S+", "[URL]").replaceAll("\\s+", " ").trim();
        return compact.length() <= 500 ? compact : compact.substring(0, 500) + "\u2026";
    }

    private record PathPair(Path ytDlp, Path deno) {
    }
}
