/*
 * Tests the pure decisions ClientDisplayReconciliation makes when a client brings its local player
 * in line with the server's shared playback: whether a session is created, kept or replaced, and
 * whether a timeline audit seeks, plays or pauses. All times are passed in as numbers, so every
 * case runs without a real player or clock.
 */
package dev.velrivo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.api.MediaSource;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.ClientDisplayReconciliation.PlaybackAction;
import dev.velrivo.client.ClientDisplayReconciliation.SessionAction;
import dev.velrivo.client.ClientDisplayReconciliation.TimelineAction;
import dev.velrivo.client.media.MediaSessionKey;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.sync.PlaybackSyncState;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ClientDisplayReconciliationTest
{
	/**
	 * One second in nanoseconds, the unit the audit times are given in.
	 */
	private static final long SECOND = 1_000_000_000L;
	// Playing from 10 s at epoch 1000, so the server is at 12 s at epoch 3000.
	private static final PlaybackSyncState PLAYING = new PlaybackSyncState(true, 10_000, 1_000, 5);

	/**
	 * Pins the last audit at 0 ns and now at one second, so every call is due for an audit; the
	 * tests vary only revision, local state, position, duration and looping.
	 */
	private static TimelineAction action(long lastRevision, PlaybackState state, long localMs, PlaybackSyncState shared,
		long durationMs, boolean looping)
	{
		return ClientDisplayReconciliation.timelineAction(lastRevision, 0L, SECOND, state, localMs, shared, 3_000L,
			durationMs, looping);
	}

	@Test
	void sessionIsCreatedKeptOrReplacedByKey()
	{
		var group = UUID.randomUUID();
		var key = new MediaSessionKey(MediaSource.of("https://youtu.be/a"), group, MediaQuality.AUTO, MediaQuality.P720);
		var other = new MediaSessionKey(MediaSource.of("https://youtu.be/a"), group, MediaQuality.AUTO, MediaQuality.P480);
		// Keys compare by value: equal fields keep the session, while a different second quality
		// replaces it.
		assertEquals(SessionAction.CREATE, ClientDisplayReconciliation.sessionAction(null, key));
		assertEquals(SessionAction.KEEP, ClientDisplayReconciliation.sessionAction(key, new MediaSessionKey(key.source(),
			group, MediaQuality.AUTO, MediaQuality.P720)));
		assertEquals(SessionAction.REPLACE, ClientDisplayReconciliation.sessionAction(key, other));
	}

	@Test
	void auditsWaitASecondBetweenRevisions()
	{
		// One nanosecond short of a second since the last audit, nothing is audited and the
		// revision comes back as -1.
		var skipped = ClientDisplayReconciliation.timelineAction(5, 0L, SECOND - 1, PlaybackState.PLAYING, 0, PLAYING,
			3_000L);
		assertFalse(skipped.audited());
		assertEquals(-1L, skipped.revision());
		assertTrue(ClientDisplayReconciliation.timelineAction(5, 0L, SECOND, PlaybackState.PLAYING, 0, PLAYING, 3_000L)
			.audited());
	}

	@Test
	void newRevisionSeeksPast250MsAndAppliesPlayState()
	{
		// Revision 5 is newer than 4, so the new-revision rule applies: local 11,800 is 200 ms
		// from the 12,000 target, under 250.
		var near = action(4, PlaybackState.PLAYING, 11_800, PLAYING, 0, false);
		assertTrue(near.audited());
		assertEquals(5, near.revision());
		assertEquals(12_000, near.targetPositionMs());
		assertFalse(near.seek());
		assertEquals(PlaybackAction.PLAY, near.playbackAction());
		// 11,700 is 300 ms off, past 250, so it seeks.
		assertTrue(action(4, PlaybackState.PLAYING, 11_700, PLAYING, 0, false).seek());
		var paused = new PlaybackSyncState(false, 10_000, 1_000, 5);
		assertEquals(PlaybackAction.PAUSE, action(4, PlaybackState.PLAYING, 10_000, paused, 0, false).playbackAction());
	}

	@Test
	void periodicAuditSeeksPast750MsWithoutTouchingPlayState()
	{
		// The same revision as last time makes this a periodic audit: 500 ms of drift stays under
		// 750.
		var drift = action(5, PlaybackState.PLAYING, 11_500, PLAYING, 0, false);
		assertFalse(drift.seek());
		assertEquals(PlaybackAction.NONE, drift.playbackAction());
		// 800 ms of drift passes 750.
		assertTrue(action(5, PlaybackState.PLAYING, 11_200, PLAYING, 0, false).seek());
	}

	@Test
	void loopsMeasureDriftAcrossTheSeamWithTheWiderLoopThreshold()
	{
		// 12 s on a 10 s loop targets 2 s; local 9.9 s is 2.1 s away across the seam.
		var seam = action(5, PlaybackState.PLAYING, 9_900, PLAYING, 10_000, true);
		assertEquals(2_000, seam.targetPositionMs());
		assertFalse(seam.seek());
		// Local 5,000 is 3 s from 2,000 whichever way round the loop, past the loop threshold.
		assertTrue(action(5, PlaybackState.PLAYING, 5_000, PLAYING, 10_000, true).seek());
	}

	@Test
	void noSeekWhenEndedOnServerOrPlayerCannotAcceptIt()
	{
		// Server at 12 s past an 11 s end, local beyond the end: ended, not dragged back.
		assertFalse(action(4, PlaybackState.PLAYING, 11_400, PLAYING, 11_000, false).seek());
		// A local player that is ENDED or SEEKING takes no seek, while one still OPENING does.
		assertFalse(action(4, PlaybackState.ENDED, 0, PLAYING, 0, false).seek());
		assertFalse(action(4, PlaybackState.SEEKING, 0, PLAYING, 0, false).seek());
		assertTrue(action(4, PlaybackState.OPENING, 0, PLAYING, 0, false).seek());
	}

	@Test
	void catchUpSeekIsSuppressedOnlyWhileAFreshCorrectionLoads()
	{
		// Only this combination suppresses: first flag false, second true, one second and
		// BUFFERING; flipping the first flag, twenty seconds or PLAYING each allow the catch-up
		// seek.
		assertTrue(ClientDisplayReconciliation.suppressCatchUpSeek(false, true, SECOND, PlaybackState.BUFFERING));
		assertFalse(ClientDisplayReconciliation.suppressCatchUpSeek(true, true, SECOND, PlaybackState.BUFFERING));
		assertFalse(ClientDisplayReconciliation.suppressCatchUpSeek(false, true, 20 * SECOND, PlaybackState.OPENING));
		assertFalse(ClientDisplayReconciliation.suppressCatchUpSeek(false, true, SECOND, PlaybackState.PLAYING));
	}
}
