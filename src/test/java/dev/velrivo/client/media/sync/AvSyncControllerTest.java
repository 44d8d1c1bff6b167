package dev.velrivo.client.media.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AvSyncControllerTest
{
	private static final long MS = 1_000_000L;

	@Test
	void framesAreShownHeldDroppedOrResyncedByDrift()
	{
		var controller = new AvSyncController(AvSyncConfig.defaults());
		assertEquals(AvSyncDecision.DISPLAY, controller.decide(1_050 * MS, 1_000 * MS));
		assertEquals(AvSyncDecision.HOLD, controller.decide(1_060 * MS, 1_000 * MS));
		assertEquals(AvSyncDecision.DISPLAY, controller.decide(1_000 * MS, 1_120 * MS));
		assertEquals(AvSyncDecision.DROP, controller.decide(1_000 * MS, 1_200 * MS));
		assertEquals(AvSyncDecision.DROP, controller.decide(0, 1_500 * MS));
		assertEquals(AvSyncDecision.RESYNC, controller.decide(0, 2_000 * MS));
		// A frame far ahead of the clock, as after a backward jump, is resynced rather than held.
		assertEquals(AvSyncDecision.RESYNC, controller.decide(4_000 * MS, 1_000 * MS));
		// The difference saturates instead of wrapping round to a small value.
		assertEquals(AvSyncDecision.RESYNC, controller.decide(Long.MIN_VALUE, Long.MAX_VALUE));
		assertEquals(AvSyncDecision.RESYNC, controller.decide(Long.MAX_VALUE, Long.MIN_VALUE));
	}
}
