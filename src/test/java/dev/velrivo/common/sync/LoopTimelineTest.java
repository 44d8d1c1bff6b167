/*
 * Checks the loop timeline arithmetic with fixed numbers. Most cases use a 100 000 ms timeline:
 * where a position lands when wrapped or held, when it counts as past the end, where a finished
 * timeline comes to rest, and how far apart two positions are.
 */
package dev.velrivo.common.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoopTimelineTest
{
	@Test
	void targetWrapsOnLoopsAndHoldsAtTheEndOtherwise()
	{
		// A negative position maps to 0. With looping, 250 000 wraps to 50 000; without looping it
		// holds at the 100 000 end. A zero duration leaves the position as it is.
		assertEquals(0, LoopTimeline.targetMs(-500, 100_000, true));
		assertEquals(50_000, LoopTimeline.targetMs(250_000, 100_000, true));
		assertEquals(100_000, LoopTimeline.targetMs(250_000, 100_000, false));
		assertEquals(250_000, LoopTimeline.targetMs(250_000, 0, true));
		// Reaching the end exactly counts as past it; a looping or zero-length timeline is never
		// past its end.
		assertTrue(LoopTimeline.pastEnd(100_000, 100_000, false));
		assertFalse(LoopTimeline.pastEnd(99_999, 100_000, false));
		assertFalse(LoopTimeline.pastEnd(250_000, 100_000, true));
		assertFalse(LoopTimeline.pastEnd(250_000, 0, false));
	}

	@Test
	void finishedTimelineLandsBeforeTheEnd()
	{
		// The expected values fit resting 300 ms before the end and never below 0: a 1 000 ms
		// timeline gives 700 and a 200 ms one gives 0. A position inside the timeline stays, and a
		// looping one wraps.
		assertEquals(700, LoopTimeline.landingMs(5_000, 1_000, false));
		assertEquals(0, LoopTimeline.landingMs(5_000, 200, false));
		assertEquals(500, LoopTimeline.landingMs(500, 1_000, false));
		assertEquals(500, LoopTimeline.landingMs(1_500, 1_000, true));
	}

	@Test
	void loopDistanceIsMeasuredAcrossTheSeam()
	{
		// Looping measures the short way across the seam, 1 000 ms, where a non-looping timeline
		// gives the full 99 000.
		assertEquals(1_000, LoopTimeline.distanceMs(0, 99_000, 100_000, true));
		assertEquals(99_000, LoopTimeline.distanceMs(0, 99_000, 100_000, false));
		assertEquals(0, LoopTimeline.distanceMs(-1_000, 99_000, 100_000, true));
	}
}
