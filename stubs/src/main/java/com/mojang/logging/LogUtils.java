package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the game's LogUtils: hands out the caller's slf4j logger. */
public final class LogUtils
{
	private LogUtils()
	{
	}

	public static Logger getLogger()
	{
		return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
