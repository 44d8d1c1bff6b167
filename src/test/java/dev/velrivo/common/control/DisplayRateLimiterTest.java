package dev.velrivo.common.control;

import static dev.velrivo.common.control.DisplayRateLimiter.Verdict.ALLOW;
import static dev.velrivo.common.control.DisplayRateLimiter.Verdict.DROP;
import static dev.velrivo.common.control.DisplayRateLimiter.Verdict.DROP_AND_WARN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.velrivo.common.network.DisplayAction;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DisplayRateLimiterTest {
	private final DisplayRateLimiter limiter = new DisplayRateLimiter();
	private final UUID player = UUID.randomUUID();

	@Test
	void urlActionsGetOneSlotPerSecondPerActionAndDisplay() {
		assertEquals(ALLOW, limiter.check(player, "a", DisplayAction.SET_URL, 10_000));
		assertEquals(DROP_AND_WARN, limiter.check(player, "a", DisplayAction.SET_URL, 10_999));
		assertEquals(ALLOW, limiter.check(player, "a", DisplayAction.ADD_PLAYLIST_ENTRY, 10_999));
		assertEquals(ALLOW, limiter.check(player, "b", DisplayAction.SET_URL, 10_999));
		assertEquals(ALLOW, limiter.check(player, "a", DisplayAction.SET_URL, 11_000));
		// A clock that went backwards lets the request through.
		assertEquals(ALLOW, limiter.check(player, "a", DisplayAction.SET_URL, 10_500));
	}

	@Test
	void otherActionsShareATokenBucketRefilledFivePerSecond() {
		DisplayAction[] actions = DisplayAction.values();
		int used = 0;
		for (DisplayAction action : actions) {
			if (!DisplayRateLimiter.isUrlAction(action) && used < 10) {
				assertEquals(ALLOW, limiter.check(player, "a", action, 0), action.name());
				used++;
			}
		}
		assertEquals(DROP_AND_WARN, limiter.check(player, "a", DisplayAction.PLAY, 0));
		assertEquals(DROP, limiter.checkConfiguration(player, "a", 0));
		assertEquals(ALLOW, limiter.checkConfiguration(player, "b", 0));
		// 200 ms give back one token, shared with configuration requests.
		assertEquals(ALLOW, limiter.checkConfiguration(player, "a", 200));
		assertEquals(DROP, limiter.check(player, "a", DisplayAction.PAUSE, 200));
		// SET_URL is not drawn from the bucket.
		assertEquals(ALLOW, limiter.check(player, "a", DisplayAction.SET_URL, 200));
	}

	@Test
	void warnsAtMostEveryFiveSecondsPerPlayerAcrossDisplays() {
		UUID other = UUID.randomUUID();
		limiter.check(player, "a", DisplayAction.SET_URL, 0);
		limiter.check(player, "b", DisplayAction.SET_URL, 0);
		limiter.check(other, "a", DisplayAction.SET_URL, 0);
		assertEquals(DROP_AND_WARN, limiter.check(player, "a", DisplayAction.SET_URL, 100));
		assertEquals(DROP, limiter.check(player, "b", DisplayAction.SET_URL, 200));
		assertEquals(DROP_AND_WARN, limiter.check(other, "a", DisplayAction.SET_URL, 200));
		limiter.check(player, "a", DisplayAction.SET_URL, 5_000);
		assertEquals(DROP, limiter.check(player, "a", DisplayAction.SET_URL, 5_099));
		assertEquals(DROP_AND_WARN, limiter.check(player, "a", DisplayAction.SET_URL, 5_100));
	}

	@Test
	void forgetDropsOnlyThatPlayersState() {
		UUID other = UUID.randomUUID();
		limiter.check(player, "a", DisplayAction.SET_URL, 0);
		limiter.check(player, "b", DisplayAction.PLAY, 0);
		limiter.check(player, "a", DisplayAction.SET_URL, 1);
		limiter.check(other, "a", DisplayAction.SET_URL, 0);
		limiter.forget(player);
		assertEquals(1, limiter.trackedEntries());
		assertEquals(ALLOW, limiter.check(player, "a", DisplayAction.SET_URL, 2));
		assertEquals(DROP_AND_WARN, limiter.check(other, "a", DisplayAction.SET_URL, 2));
	}
}
