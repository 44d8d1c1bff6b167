/*
 * Runs the launcher in its own JVM the way a player would, with standard input closed and only
 * environment variables and a client config set. It checks that the acceptance probe plays a
 * generated eight-second clip, logs its PASS line with the clip's title, stops the game with exit
 * code 0 and saves the world. The clip is built with the machine's ffmpeg. The launcher is pointed
 * at it, at the yt-dlp script under stubs and at a small deno script. Its merged output is copied
 * to launcher.log on a separate thread while this thread waits.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 8, job 1: the launcher started as its users start it, with the standalone acceptance probe's
 * environment and nothing typed, plays a short clip and logs the probe's PASS line. Nothing is downloaded:
 * the developer tool fallback takes the machine's ffmpeg, the yt-dlp stand-in and a stand-in deno.
 */
class AcceptanceProbeLaunchTest
{
	@Test
	void standaloneProbeReachesPassWithNothingTyped(@TempDir Path game) throws Exception
	{
		Optional<Path> ffmpeg = onPath("ffmpeg");
		// Skips rather than fails on machines without these tools, since the clip, its probing and
		// the yt-dlp script need them.
		assumeTrue(ffmpeg.isPresent() && onPath("ffprobe").isPresent() && onPath("python3").isPresent(),
			"ffmpeg, ffprobe and python3 are needed for the clip and the yt-dlp stand-in");
		Path media = Files.createDirectories(game.resolve("media"));
		// A short silent clip (no sound device needed), served by the yt-dlp stand-in under its id.
		assertEquals(0, new ProcessBuilder(ffmpeg.get().toString(), "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=25",
			"-t", "8", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-metadata", "title=Short clip",
			media.resolve("shortClip01.mp4").toString()).inheritIO().start().waitFor());
		Path deno = game.resolve("deno");
		// A shell script that only prints a version line, so nothing is fetched for deno.
		Files.writeString(deno, "#!/bin/sh\necho 'deno 2.3.0'\n");
		assertTrue(deno.toFile().setExecutable(true));
		Files.createDirectories(game.resolve("config"));
		// Turns on the developer tool fallback, which the tool paths set in the environment below
		// feed.
		Files.writeString(game.resolve("config/velrivo-client.toml"), "developerToolFallback = true\n");

		// Standard error is merged into the same stream, so the log holds both.
		ProcessBuilder launcher = new ProcessBuilder(LoadedMod.launcherCommand(game)).redirectErrorStream(true);
		Map<String, String> environment = launcher.environment();
		environment.put("VELRIVO_CLIENT_ACCEPTANCE_URL", "https://www.youtube.com/watch?v=shortClip01");
		environment.put("VELRIVO_CLIENT_ACCEPTANCE_EXIT", "true");
		environment.put("VELRIVO_TEST_MEDIA_DIR", media.toString());
		environment.put("VELRIVO_FFMPEG", ffmpeg.get().toString());
		environment.put("VELRIVO_YT_DLP", Path.of("stubs/yt-dlp").toAbsolutePath().toString());
		environment.put("VELRIVO_DENO", deno.toString());
		Process process = launcher.start();
		// The end of input: the launcher keeps running until the probe stops the game.
		process.getOutputStream().close();
		Path log = game.resolve("launcher.log");
		// The output is drained on its own thread so the child never stalls on a full pipe while
		// this thread waits. Read errors end the copy quietly. The log file must not exist yet,
		// since Files.copy refuses to overwrite a file that is there.
		Thread reader = new Thread(() ->
		{
			try
			{
				Files.copy(process.getInputStream(), log);
			}
			catch (Exception ignored)
			{
			}
		});
		reader.start();
		boolean exited = process.waitFor(100, TimeUnit.SECONDS);
		if (!exited)
		{
			// Killing the process closes its output, which lets the copying thread finish; the
			// join below waits at most 5 s for it.
			process.destroyForcibly().waitFor();
		}
		reader.join(5_000L);
		List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
		// Checked before the exit state, so a run that hangs still reports its last 40 log lines
		// instead of only a timeout.
		assertTrue(lines.stream().anyMatch(line -> line.contains("VELRIVO_ACCEPTANCE_PASS title=Short clip")),
			() -> String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size())));
		assertTrue(exited, "the probe stops the game (Minecraft.stop())");
		assertEquals(0, process.exitValue());
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("[host] Saved the world")), "the game saves on the way out");
	}

	/**
	 * Returns the first executable file of that name in PATH order; blank entries are skipped and
	 * an unset PATH gives an empty result.
	 */
	private static Optional<Path> onPath(String name)
	{
		return Arrays.stream(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
			.filter(entry -> !entry.isBlank())
			.map(entry -> Path.of(entry, name))
			.filter(Files::isExecutable)
			.findFirst();
	}
}
