/*
 * Starts a dedicated server and two clients as separate launcher JVMs and talks to them through
 * standard input and output. Each Game collects its process's lines on a daemon thread into a list
 * that await and type read under the same lock. type ends its input with a numbered comment line
 * and waits for that line's echo, so it returns only what was printed for that call. The test
 * checks that both clients see the same paused position and play state, and that the second
 * client's edits are refused on the server.
 */
package host.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.LoadedMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server and two clients, each its own JVM as stubs/run starts them, typed into. */
class MultiplayerTest
{
	/**
	 * A client's status line for the frame at 0 64 2: play state, timeline position in ms and URL.
	 */
	private static final Pattern TIMELINE = Pattern.compile("\\[status\\] 0, 64, 2 .* timeline=(playing|paused) (\\d+)ms url=(\\S+)");
	/**
	 * The server's audit reply: playing flag, position in ms and volume.
	 */
	private static final Pattern AUDIT = Pattern.compile(".*playing (On|Off), position (\\d+) ms, .* volume (\\S+)");
	private static final String VIDEO = "https://www.youtube.com/watch?v=abcdefghijk";

	private final List<Game> games = new ArrayList<>();

	@AfterEach
	void quit() throws Exception
	{
		// Quits in reverse start order, so the clients go before the server.
		for (int index = games.size() - 1; index >= 0; index--)
		{
			games.get(index).quit();
		}
	}

	@Test
	void twoClientsShareTheTimelineAndTheSecondCannotEdit(@TempDir Path folder) throws Exception
	{
		// Port 0 lets the server pick a free port, read back from its listening line.
		Game server = start(folder.resolve("server"), "--server", "0");
		Matcher listening = Pattern.compile("\\[host\\] Server listening on 127.0.0.1:(\\d+);.*").matcher(server.await("Server listening"));
		assertTrue(listening.matches());
		String address = "127.0.0.1:" + listening.group(1);
		Game alice = start(folder.resolve("alice"), "--connect", address, "--name", "Alice");
		alice.await("[host] Ready");
		Game bob = start(folder.resolve("bob"), "--connect", address, "--name", "Bob");
		alice.await("Bob joined the game");

		alice.type("place 0 63 2 up", "/velrivo seturl 0 64 2 " + VIDEO, "/velrivo seek 0 64 2 1:00", "/velrivo pause 0 64 2");
		Matcher first = alice.status();
		Matcher second = bob.status();
		assertEquals("paused", first.group(1));
		assertEquals(VIDEO, second.group(3));
		// seek 1:00 is 60 000 ms; the pause lands within a second of it, and both clients report
		// the same number.
		assertEquals(first.group(2), second.group(2), "both clients hold the server's paused position");
		long paused = Long.parseLong(first.group(2));
		assertTrue(paused >= 60_000L && paused < 61_000L, "paused at " + paused);
		alice.type("/velrivo play 0 64 2");
		assertEquals("playing", bob.status().group(1));

		// Bob's pause, volume and seek are refused. The audit that follows shows the frame still
		// playing at volume 1.0, at or past the paused position, so none of them took effect.
		List<String> refused = bob.type("/velrivo pause 0 64 2", "action 0 64 2 set_volume 0.2", "action 0 64 2 seek_ms 5000");
		assertTrue(refused.contains("[Bob] You may not edit this media frame"), refused.toString());
		Matcher audit = AUDIT.matcher(server.type("console /velrivo audit 0 64 2").stream().filter(line -> line.startsWith("[console]")).findFirst().orElse(""));
		assertTrue(audit.matches());
		assertEquals("On", audit.group(1));
		assertEquals("1.0", audit.group(3));
		assertTrue(Long.parseLong(audit.group(2)) >= paused, "position " + audit.group(2));

		bob.quit();
		alice.await("Bob left the game");
	}

	private Game start(Path gameDirectory, String... mode) throws IOException
	{
		// Standard error is discarded, so only the printed lines are read.
		Game game = new Game(new ProcessBuilder(LoadedMod.launcherCommand(gameDirectory, mode)).redirectError(ProcessBuilder.Redirect.DISCARD).start());
		games.add(game);
		return game;
	}

	/** One child process: its typed input and the lines it printed. */
	private static final class Game
	{
		private final Process process;
		private final PrintWriter input;
		private final List<String> lines = new ArrayList<>();
		/**
		 * Counter that makes each end-of-typing mark unique, so an earlier mark's echo cannot end
		 * a later call.
		 */
		private int marks;

		Game(Process process)
		{
			this.process = process;
			input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
			// Appends each line under the list's lock and wakes waiters. The thread ends when the
			// output closes, and as a daemon it never keeps the JVM alive.
			Thread reader = new Thread(() ->
			{
				try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
				{
					for (String line; (line = output.readLine()) != null; )
					{
						synchronized (lines)
						{
							lines.add(line);
							lines.notifyAll();
						}
					}
				}
				catch (IOException ended)
				{
					// The process ended.
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** The first line (from the start) containing the text, waiting up to 30 s for it. */
		String await(String text) throws InterruptedException
		{
			// Searches all lines from the first, so the same text awaited twice returns the same
			// earlier line. It waits on the list until notified or until the 30 s deadline, then
			// fails listing every line seen.
			long deadline = System.currentTimeMillis() + 30_000L;
			synchronized (lines)
			{
				while (true)
				{
					for (String line : lines)
					{
						if (line.contains(text))
						{
							return line;
						}
					}
					long left = deadline - System.currentTimeMillis();
					assertTrue(left > 0, "No line with \"" + text + "\" in " + lines);
					lines.wait(left);
				}
			}
		}

		/** Types the lines; returns what was printed until they were done (a comment line's echo marks the end). */
		List<String> type(String... typed) throws InterruptedException
		{
			int start;
			synchronized (lines)
			{
				// Lines printed before this call are left out.
				start = lines.size();
			}
			String mark = "# done " + ++marks;
			for (String line : typed)
			{
				input.println(line);
			}
			input.println(mark);
			// Waits for the mark's echo, which the launcher prints with a > prefix.
			await("> " + mark);
			synchronized (lines)
			{
				return List.copyOf(lines.subList(start, lines.size()));
			}
		}

		Matcher status() throws InterruptedException
		{
			// Types status and returns the first line for 0 64 2; the matcher has already matched,
			// so its groups can be read.
			for (String line : type("status"))
			{
				Matcher matcher = TIMELINE.matcher(line);
				if (matcher.matches())
				{
					return matcher;
				}
			}
			throw new AssertionError("No status of 0 64 2 in " + lines);
		}

		void quit() throws InterruptedException
		{
			// Sends quit and closes input only while the process runs, then gives it 15 s before
			// killing it.
			if (process.isAlive())
			{
				input.println("quit");
				input.close();
			}
			if (!process.waitFor(15, java.util.concurrent.TimeUnit.SECONDS))
			{
				process.destroyForcibly();
			}
		}
	}
}
