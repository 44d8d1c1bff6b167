package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's StringReader: a cursor over the typed command line. */
public final class StringReader
{
	private final String string;
	private int cursor;

	public StringReader(String string)
	{
		this.string = string;
	}

	public String getString()
	{
		return string;
	}

	public int getCursor()
	{
		return cursor;
	}

	public void setCursor(int cursor)
	{
		this.cursor = cursor;
	}

	public boolean canRead()
	{
		return cursor < string.length();
	}

	public char peek()
	{
		return string.charAt(cursor);
	}

	public char read()
	{
		return string.charAt(cursor++);
	}

	public void skip()
	{
		cursor++;
	}

	public String getRemaining()
	{
		return string.substring(cursor);
	}

	/** Brigadier's documented unquoted-string characters: 0-9 A-Z a-z _ - . + */
	public static boolean isAllowedInUnquotedString(char character)
	{
		return character >= '0' && character <= '9' || character >= 'A' && character <= 'Z' || character >= 'a' && character <= 'z'
			|| character == '_' || character == '-' || character == '.' || character == '+';
	}

	public String readUnquotedString()
	{
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek()))
		{
			skip();
		}
		return string.substring(start, cursor);
	}

	public int readInt() throws CommandSyntaxException
	{
		String number = readNumber();
		if (number.isEmpty())
		{
			throw error("Expected integer");
		}
		try
		{
			return Integer.parseInt(number);
		}
		catch (NumberFormatException invalid)
		{
			cursor -= number.length();
			throw error("Invalid integer '" + number + "'");
		}
	}

	public double readDouble() throws CommandSyntaxException
	{
		String number = readNumber();
		if (number.isEmpty())
		{
			throw error("Expected double");
		}
		try
		{
			return Double.parseDouble(number);
		}
		catch (NumberFormatException invalid)
		{
			cursor -= number.length();
			throw error("Invalid double '" + number + "'");
		}
	}

	private String readNumber()
	{
		int start = cursor;
		while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-'))
		{
			skip();
		}
		return string.substring(start, cursor);
	}

	/** An error at the current cursor, carrying the line for its context. */
	public CommandSyntaxException error(String message)
	{
		return new CommandSyntaxException(new LiteralMessage(message), string, cursor);
	}
}
