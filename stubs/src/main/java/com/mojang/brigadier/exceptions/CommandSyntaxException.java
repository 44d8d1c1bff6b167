package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * Stand-in for Brigadier's CommandSyntaxException. getMessage() is the message, followed by the
 * place in the line when the error came from parsing ("... at position 8: velrivo x<--[HERE]").
 */
public class CommandSyntaxException extends Exception
{
	private static final int CONTEXT_AMOUNT = 10;

	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(Message message)
	{
		this(message, null, -1);
	}

	public CommandSyntaxException(Message message, String input, int cursor)
	{
		super(message.getString());
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	@Override
	public String getMessage()
	{
		String context = getContext();
		return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
	}

	public Message getRawMessage()
	{
		return message;
	}

	/** Up to ten characters before the error, then <--[HERE]; null without a line. */
	public String getContext()
	{
		if (input == null || cursor < 0)
		{
			return null;
		}
		int end = Math.min(input.length(), cursor);
		return (end > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
	}

	public int getCursor()
	{
		return cursor;
	}
}
