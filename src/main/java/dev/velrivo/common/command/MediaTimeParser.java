/*
 * Turns a typed duration of seconds, mm:ss or hh:mm:ss into milliseconds, rejecting empty,
 * malformed, negative or non-finite parts with IllegalArgumentException.
 */
package dev.velrivo.common.command;

public final class MediaTimeParser {
	private MediaTimeParser() {
	}

	public static long parseMilliseconds(String text) {
		String value = text.trim();
		if (value.isEmpty()) throw new IllegalArgumentException("Time cannot be empty");
		String[] components = value.split(":", -1);
		if (components.length > 3) throw new IllegalArgumentException("Use seconds, mm:ss or hh:mm:ss");
		double seconds = 0.0d;
		for (String component : components) {
			double parsed;
			try {
				parsed = Double.parseDouble(component);
			} catch (NumberFormatException invalid) {
				throw new IllegalArgumentException("Invalid time value", invalid);
			}
			if (!Double.isFinite(parsed) || parsed < 0.0d) throw new IllegalArgumentException("Time must be finite and non-negative");
			// Each part moves the running total up one base-60 place, so "1:30.5" gives 90.5 s and
			// returns 90500. Parts are not range-checked, so "1:90" yields 150 s.
			seconds = seconds * 60.0d + parsed;
		}
		// Saturate instead of overflowing when converting to milliseconds.
		if (seconds > 9.223372036854776E15d) {
			return Long.MAX_VALUE;
		}
		return Math.round(seconds * 1000.0d);
	}
}
