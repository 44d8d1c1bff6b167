package net.minecraft.network.chat.contents;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Stand-in for the game's TranslatableContents: a key and its arguments. The text comes from the
 * classpath resource assets/velrivo/lang/en_us.json, read once. %s takes the next argument and
 * %1$s a numbered one; %% is a percent sign. Component arguments give their own text. An unknown
 * key shows as the key; a pattern asking for a missing argument shows unformatted.
 */
public final class TranslatableContents implements ComponentContents
{
	private static final String LANGUAGE_FILE = "assets/velrivo/lang/en_us.json";
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	private final String key;
	private final Object[] args;

	public TranslatableContents(String key, Object[] args)
	{
		this.key = key;
		this.args = args;
	}

	public String getKey()
	{
		return key;
	}

	public Object[] getArgs()
	{
		return args;
	}

	@Override
	public String resolve()
	{
		String pattern = Language.TRANSLATIONS.getOrDefault(key, key);
		StringBuilder text = new StringBuilder();
		Matcher matcher = FORMAT.matcher(pattern);
		int next = 0;
		int end = 0;
		while (matcher.find())
		{
			text.append(pattern, end, matcher.start());
			end = matcher.end();
			String conversion = matcher.group(2);
			if (conversion.equals("%"))
			{
				text.append('%');
				continue;
			}
			// The game rejects any conversion other than s or %% (a lone % at the end too) and
			// then shows the whole pattern unformatted; here the token is kept as written and
			// formatting goes on.
			if (!conversion.equals("s"))
			{
				text.append(matcher.group());
				continue;
			}
			int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
			if (index < 0 || index >= args.length)
			{
				return pattern;
			}
			Object argument = args[index];
			text.append(argument instanceof Component component ? component.getString() : String.valueOf(argument));
		}
		return text.append(pattern.substring(end)).toString();
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof TranslatableContents contents && contents.key.equals(key) && Arrays.equals(contents.args, args);
	}

	@Override
	public int hashCode()
	{
		return key.hashCode() * 31 + Arrays.hashCode(args);
	}

	@Override
	public String toString()
	{
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}

	/** The language table, loaded on first use. */
	private static final class Language
	{
		private static final Map<String, String> TRANSLATIONS = load();

		private static Map<String, String> load()
		{
			InputStream stream = TranslatableContents.class.getClassLoader().getResourceAsStream(LANGUAGE_FILE);
			if (stream == null)
			{
				return Map.of();
			}
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
			{
				Map<String, String> translations = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
				return translations == null ? Map.of() : translations;
			}
			catch (IOException failure)
			{
				throw new IllegalStateException("Cannot read " + LANGUAGE_FILE, failure);
			}
		}
	}
}
