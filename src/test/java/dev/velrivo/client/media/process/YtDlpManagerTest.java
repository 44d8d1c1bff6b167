package dev.velrivo.client.media.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.api.MediaSource;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.Test;

class YtDlpManagerTest
{
	@Test
	void commandPassesLimitsAndEndsOptionsBeforeTheUrl()
	{
		var source = URI.create("https://www.youtube.com/watch?v=-abc");
		var command = YtDlpManager.command(Path.of("tools", "yt-dlp"), Path.of("tools", "deno"), source,
			new MediaRequest(new MediaSource(source), 720, 30, Duration.ofSeconds(30)));
		var limits = "[height<=720][fps<=30]";
		assertEquals(List.of(Path.of("tools", "yt-dlp").toString(), "--dump-single-json", "--no-playlist", "--no-warnings",
			"--js-runtimes", "deno:" + Path.of("tools", "deno"), "--socket-timeout", "15", "--format",
			"bestvideo" + limits + "[vcodec^=avc1]+bestaudio[ext=m4a]/bestvideo" + limits + "[vcodec^=avc1]+bestaudio/bestvideo"
				+ limits + "[vcodec!^=av01]+bestaudio/bestvideo" + limits + "+bestaudio/best" + limits,
			"--format-sort", "res,vcodec:h264,fps,acodec:m4a", "--", source.toString()), command);
	}

	@Test
	void failuresAreClassifiedFromStderr()
	{
		assertEquals(MediaErrorCode.RATE_LIMITED,
			YtDlpManager.classifiedFailure("ERROR: Sign in to confirm you\u2019re not a bot").code());
		assertEquals(MediaErrorCode.RATE_LIMITED, YtDlpManager.classifiedFailure("HTTP Error 429: Too Many Requests").code());
		assertEquals(MediaErrorCode.LOGIN_REQUIRED, YtDlpManager.classifiedFailure("ERROR: Private video").code());
		assertEquals(MediaErrorCode.VIDEO_UNAVAILABLE, YtDlpManager.classifiedFailure("ERROR: Video unavailable").code());
		assertEquals(MediaErrorCode.NETWORK_ERROR,
			YtDlpManager.classifiedFailure("ERROR: Unable to download webpage: timed out").code());
		var other = YtDlpManager.classifiedFailure("ERROR:  odd\n failure at https://example.com/x?y=1");
		assertEquals(MediaErrorCode.STREAM_UNAVAILABLE, other.code());
		assertEquals("yt-dlp failed: ERROR: odd failure at [URL]", other.getMessage());
		assertTrue(YtDlpManager.isRecoverableByUpdate("nsig extraction failed"));
		assertTrue(YtDlpManager.isRecoverableByUpdate("HTTP Error 403: Forbidden"));
		assertFalse(YtDlpManager.isRecoverableByUpdate("ERROR: Video unavailable"));
	}
}
