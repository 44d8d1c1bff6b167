/*
 * Checks the pure quality, frame-rate and retry rules of the media client. QualityBudget maps a
 * frame width and a client ceiling to a MediaQuality, keeps a settled session's quality unless its
 * inputs really change, and limits frame rate by how many other sessions run. RetryPolicy sorts
 * error codes into retryable or not and computes a capped, doubling back-off.
 */
package dev.velrivo.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaSource;
import dev.velrivo.common.display.MediaQuality;
import java.time.Duration;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class QualityAndRetryTest
{
	@Test
	void automaticQualityFollowsFrameWidthWithinTheClientCeiling()
	{
		// Widths of 2, 4 and 4.5 pick P480, P720 and P1080, so the steps lie between those values.
		// AUTO at width 1.5 stays at P480, and a null choice at width 10 is held to the P480
		// ceiling.
		assertEquals(MediaQuality.P480, QualityBudget.forWidth(2.0F));
		assertEquals(MediaQuality.P720, QualityBudget.forWidth(4.0F));
		assertEquals(MediaQuality.P1080, QualityBudget.forWidth(4.5F));
		assertEquals(MediaQuality.P480, QualityBudget.effective(MediaQuality.AUTO, MediaQuality.P1080, 1.5F));
		assertEquals(MediaQuality.P480, QualityBudget.effective(null, MediaQuality.P480, 10F));
		// An explicit choice ignores the width but not the client ceiling.
		assertEquals(MediaQuality.P720, QualityBudget.effective(MediaQuality.P1080, MediaQuality.P720, 1F));
	}

	@Test
	void settledQualityIgnoresAWidthChangeAlone()
	{
		var source = MediaSource.of("https://youtu.be/a");
		var group = UUID.randomUUID();
		var existing = new MediaSessionKey(source, group, MediaQuality.AUTO, MediaQuality.P720);
		// The existing key settled at P720, and width 1 alone would give P480. The same source,
		// group and AUTO choice still keep P720, while lowering the ceiling to P480 does change
		// the result.
		assertEquals(MediaQuality.P720, QualityBudget.settled(existing, MediaQuality.P1080, source, group,
			MediaQuality.AUTO, MediaQuality.P1080, 1F));
		assertEquals(MediaQuality.P480, QualityBudget.settled(existing, MediaQuality.P1080, source, group,
			MediaQuality.AUTO, MediaQuality.P480, 10F));
	}

	@Test
	void automaticFrameRateIsSharedOnlyWithOtherSessions()
	{
		// With AUTO and one other session, 60 fps comes back as 30. With no other session, or with
		// an explicit P720, the limit is passed through unchanged.
		assertEquals(30, QualityBudget.frameRateLimit(MediaQuality.AUTO, 60, 1));
		assertEquals(24, QualityBudget.frameRateLimit(null, 24, 1));
		assertEquals(60, QualityBudget.frameRateLimit(MediaQuality.AUTO, 60, 0));
		assertEquals(60, QualityBudget.frameRateLimit(MediaQuality.P720, 60, 3));
	}

	@Test
	void permanentErrorsAreNotRetriedAndDelaysDoubleToTheCap()
	{
		assertFalse(RetryPolicy.retryable(MediaErrorCode.UNSUPPORTED_URL));
		assertFalse(RetryPolicy.retryable(MediaErrorCode.LOGIN_REQUIRED));
		assertFalse(RetryPolicy.retryable(MediaErrorCode.MEDIA_ENDED));
		assertTrue(RetryPolicy.retryable(MediaErrorCode.NETWORK_ERROR));
		assertTrue(RetryPolicy.retryable(MediaErrorCode.RATE_LIMITED));
		// Delays double from 10 s, so attempt 3 waits 10 × 2 × 2 = 40 s and attempt 1000 is held
		// at the 5 minute cap. A second argument of 150 turns the 40 s into 45 s.
		assertEquals(Duration.ofSeconds(10).toNanos(), RetryPolicy.delayNanos(1, 0));
		assertEquals(Duration.ofSeconds(40).toNanos(), RetryPolicy.delayNanos(3, 0));
		assertEquals(Duration.ofMinutes(5).toNanos(), RetryPolicy.delayNanos(1000, 0));
		assertEquals(Duration.ofSeconds(45).toNanos(), RetryPolicy.delayNanos(3, 150));
	}
}
