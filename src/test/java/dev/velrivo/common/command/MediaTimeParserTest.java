package dev.velrivo.common.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MediaTimeParserTest {
	@Test
	void readsSecondsMinutesAndHours() {
		assertEquals(90_000L, MediaTimeParser.parseMilliseconds("90"));
		assertEquals(1_500L, MediaTimeParser.parseMilliseconds(" 1.5 "));
		assertEquals(90_000L, MediaTimeParser.parseMilliseconds("1:30"));
		assertEquals(3_723_000L, MediaTimeParser.parseMilliseconds("1:02:03"));
		// Parts are not capped at 59.
		assertEquals(150_000L, MediaTimeParser.parseMilliseconds("0:150"));
		// Saturates instead of overflowing.
		assertEquals(Long.MAX_VALUE, MediaTimeParser.parseMilliseconds("1e20"));
	}

	@Test
	void refusesBadInput() {
		for (String bad : new String[] {"", "   ", "abc", "1:", ":30", "1:2:3:4", "-5", "1:-5", "NaN", "Infinity"}) {
			assertThrows(IllegalArgumentException.class, () -> MediaTimeParser.parseMilliseconds(bad), bad);
		}
	}
}
