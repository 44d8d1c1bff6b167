/*
 * Pure decision helpers that compare a client's local player with the shared server timeline.
 * sessionAction picks create, keep or replace for a session. timelineAction decides when to audit,
 * whether to seek, and whether to play or pause. suppressCatchUpSeek holds back repeat seeks while
 * a recent correction is still loading. Callers keep the last revision and audit time and pass
 * them back in.
 */
package dev.velrivo.client;

import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.media.MediaSessionKey;
import dev.velrivo.common.sync.LoopTimeline;
import dev.velrivo.common.sync.PlaybackSyncState;

final class ClientDisplayReconciliation
{
	/**
	 * Drift limits in milliseconds: tightest after a revision change, looser on periodic audits,
	 * and loosest on periodic audits of looping media with a known length.
	 */
	static final long REVISION_RESYNC_THRESHOLD_MS = 250L;
	static final long PERIODIC_RESYNC_THRESHOLD_MS = 750L;
	static final long LOOP_RESYNC_THRESHOLD_MS = 2_500L;
	static final long TIMELINE_AUDIT_INTERVAL_NANOS = 1_000_000_000L;
	static final long CATCH_UP_GRACE_NANOS = 20_000_000_000L;

	private ClientDisplayReconciliation() { }

	/**
	 * A null current means no session exists yet; otherwise equals decides, so a null desired
	 * gives REPLACE.
	 */
	static SessionAction sessionAction(final MediaSessionKey current, final MediaSessionKey desired)
	{
		if (current == null)
			return SessionAction.CREATE;

		return current.equals(desired)
			? SessionAction.KEEP
			: SessionAction.REPLACE;
	}

	static TimelineAction timelineAction(
		final long lastRevision,
		final long lastAuditNanos,
		final long nowNanos,
		final PlaybackState localState,
		final long localPositionMs,
		final PlaybackSyncState shared,
		final long nowEpochMs)
	{
		// Duration 0 and looping off mean the loop-specific threshold widening below never
		// applies.
		return timelineAction(lastRevision, lastAuditNanos, nowNanos, localState, localPositionMs, shared, nowEpochMs, 0L, false);
	}

	/**
	 * Decides whether the local player should seek or change its play state to follow the shared
	 * timeline. A zero duration means that the source length is not known.
	 */
	static TimelineAction timelineAction(
		final long lastRevision,
		final long lastAuditNanos,
		final long nowNanos,
		final PlaybackState localState,
		final long localPositionMs,
		final PlaybackSyncState shared,
		final long nowEpochMs,
		final long durationMs,
		final boolean looping)
	{
		final var revisionChanged = lastRevision != shared.revision();
		// Same revision with the last audit 400 ms ago returns none; the audit waits for one full
		// second (1e9 ns).
		if (!revisionChanged && nowNanos - lastAuditNanos < TIMELINE_AUDIT_INTERVAL_NANOS)
			return TimelineAction.none();

		final var serverPositionMs = shared.positionAt(nowEpochMs);
		final var targetPositionMs = LoopTimeline.targetMs(serverPositionMs, durationMs, looping);
		// Example: same revision, looping, with duration 60000 gives a threshold of max(750, 2500)
		// = 2500 ms.
		var threshold = revisionChanged ? REVISION_RESYNC_THRESHOLD_MS : PERIODIC_RESYNC_THRESHOLD_MS;
		final var loopingOnKnownMedia = looping && durationMs > 0L;
		if (loopingOnKnownMedia && !revisionChanged)
			threshold = Math.max(threshold, LOOP_RESYNC_THRESHOLD_MS);
		// Example: duration 60000, threshold 750, local position 59400 >= 59250, so the player is
		// left near the end without seeking back.
		final var endedOnServer = LoopTimeline.pastEnd(serverPositionMs, durationMs, looping)
			&& localPositionMs >= durationMs - threshold;
		// IDLE, RESOLVING, SEEKING, ENDED, ERROR and STOPPED never get a seek.
		final var seek = canAcceptTimelineCorrection(localState)
			&& !endedOnServer
			&& LoopTimeline.distanceMs(localPositionMs, targetPositionMs, durationMs, looping) > threshold;
		// Play or pause is sent only on a new revision; periodic audits correct position alone.
		final var playbackAction = revisionChanged
			? shared.playing() ? PlaybackAction.PLAY : PlaybackAction.PAUSE
			: PlaybackAction.NONE;
		return new TimelineAction(true, shared.revision(), nowNanos, targetPositionMs, seek, playbackAction);
	}

	static boolean suppressCatchUpSeek(
		final boolean revisionChanged,
		final boolean alreadyCorrected,
		final long nanosSinceCorrection,
		final PlaybackState localState)
	{
		// True only with no new revision, a correction made under 20 s ago, and the player still
		// opening, buffering or seeking.
		return !revisionChanged
			&& alreadyCorrected
			&& nanosSinceCorrection < CATCH_UP_GRACE_NANOS
			&& (localState == PlaybackState.OPENING
				|| localState == PlaybackState.BUFFERING
				|| localState == PlaybackState.SEEKING);
	}

	private static boolean canAcceptTimelineCorrection(final PlaybackState state)
	{
		return state == PlaybackState.OPENING
			|| state == PlaybackState.BUFFERING
			|| state == PlaybackState.PLAYING
			|| state == PlaybackState.PAUSED;
	}

	private static long absoluteDifference(final long first, final long second)
	{
		final long difference;
		try
		{
			difference = Math.subtractExact(first, second);
		}
		catch (final ArithmeticException overflow)
		{
			return Long.MAX_VALUE;
		}

		return difference == Long.MIN_VALUE
			? Long.MAX_VALUE
			: Math.abs(difference);
	}

	enum SessionAction
	{
		CREATE,
		KEEP,
		REPLACE
	}

	enum PlaybackAction
	{
		NONE,
		PLAY,
		PAUSE
	}

	/**
	 * none() has audited false, and its -1 revision and time are not values to keep.
	 */
	record TimelineAction(
		boolean audited,
		long revision,
		long auditNanos,
		long targetPositionMs,
		boolean seek,
		PlaybackAction playbackAction)
	{
		private static TimelineAction none()
		{
			return new TimelineAction(false, -1L, -1L, 0L, false, PlaybackAction.NONE);
		}
	}
}
