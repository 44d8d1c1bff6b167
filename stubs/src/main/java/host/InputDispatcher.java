package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Typed input (stand-in launcher): one line at a time, the first word picks the handler. A line
 * starting with "/" goes to the "/" handler with the slash dropped; "as NAME line" runs the line for
 * that player. Other parts of the launcher add their words with register().
 */
public final class InputDispatcher
{
	private final Map<String, Handler> handlers = new LinkedHashMap<>();
	private final Consumer<String> out;
	private volatile boolean stopped;

	public InputDispatcher(Consumer<String> out)
	{
		this.out = out;
	}

	public void register(String word, Handler handler)
	{
		handlers.put(word, handler);
	}

	public boolean stopped()
	{
		return stopped;
	}

	public void stop()
	{
		stopped = true;
	}

	/** Runs each line typed on stdin, echoed after "> ", until quit or the end of input. */
	public void readStandardInput() throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!stopped && (line = reader.readLine()) != null)
		{
			System.out.println("> " + line);
			run(line);
		}
	}

	/** Runs one typed line; a mistake in it is printed as a [host] line, not thrown. */
	public void run(String line)
	{
		run(line.strip(), null);
	}

	private void run(String line, String playerName)
	{
		if (line.isEmpty() || line.startsWith("#"))
		{
			return;
		}
		String word = line.startsWith("/") ? "/" : line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
		String arguments = line.startsWith("/") ? line.substring(1) : line.substring(word.length()).strip();
		try
		{
			if (word.equals("as"))
			{
				String[] parts = arguments.split("\\s+", 2);
				if (parts.length < 2)
				{
					throw new IllegalArgumentException("Usage: as NAME LINE");
				}
				run(parts[1], parts[0]);
				return;
			}
			Handler handler = handlers.get(word);
			if (handler == null)
			{
				throw new IllegalArgumentException("Unknown input '" + word + "'; known: " + String.join(" ", handlers.keySet()) + " as");
			}
			handler.handle(new Input(arguments, playerName));
		}
		catch (IllegalArgumentException | IllegalStateException mistake)
		{
			out.accept("[host] " + mistake.getMessage());
		}
		catch (Exception failure)
		{
			out.accept("[host] " + line + " failed: " + failure);
		}
	}

	/** A line's arguments, and the player named by "as" (null for the host player). */
	public record Input(String arguments, String playerName)
	{
		public String[] words()
		{
			return arguments.isEmpty() ? new String[0] : arguments.split("\\s+");
		}

		public String[] words(int count, String usage)
		{
			String[] words = words();
			if (words.length != count)
			{
				throw new IllegalArgumentException("Usage: " + usage);
			}
			return words;
		}
	}

	@FunctionalInterface
	public interface Handler
	{
		void handle(Input input) throws Exception;
	}
}
