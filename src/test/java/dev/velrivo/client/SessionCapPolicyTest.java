/*
 * Tests SessionCapPolicy.decide, which takes a cap, the displays holding sessions with their
 * distances and activity, and a requested key and distance, and returns create, deny, or create
 * with one eviction.
 */
package dev.velrivo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.velrivo.client.SessionCapPolicy.Action;
import dev.velrivo.client.SessionCapPolicy.ActiveDisplay;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SessionCapPolicyTest
{
	@Test
	void fullActiveSetEvictsTheFarthestOnlyBeyondHysteresis()
	{
		var active = List.of(new ActiveDisplay("a", 10), new ActiveDisplay("b", 20));
		// c at 15 is 5 nearer than b at 20, the farther of the two, so b is evicted.
		var evict = SessionCapPolicy.decide(2, active, "c", 15);
		assertEquals(Action.CREATE_AND_EVICT, evict.action());
		assertEquals("b", evict.evictedKey());
		// At 16.5 c is only 3.5 nearer, inside the hysteresis, so it is denied.
		assertEquals(Action.DENY, SessionCapPolicy.decide(2, active, "c", 16.5).action());
		// A session already present is always joined, even when the cap is full.
		assertEquals(Action.CREATE, SessionCapPolicy.decide(2, active, "b", 100).action());
	}

	@Test
	void distancesCollapseToTheNearestDisplayOfEachSession()
	{
		// "a" counts at 5, not 30, so "b" at 10 is the farthest and 20 + 4 is not nearer.
		var active = List.of(new ActiveDisplay("a", 30), new ActiveDisplay("a", 5), new ActiveDisplay("b", 10));
		assertEquals(Action.DENY, SessionCapPolicy.decide(2, active, "c", 20).action());
	}

	@Test
	void idleSessionsFillTwiceTheCapAndAKeyActiveAnywhereIsNotIdle()
	{
		var displays = List.of(new ActiveDisplay("a", 10, true), new ActiveDisplay("b", 30, false),
			new ActiveDisplay("c", 40, false), new ActiveDisplay("a", 60, false));
		// a is active at one of its displays, so only b and c are idle; the sessions a, b and c
		// stay below 4, twice the cap of 2.
		assertEquals(Action.CREATE, SessionCapPolicy.decide(2, displays, "x", 5).action());
		var crowded = new ArrayList<>(displays);
		crowded.add(new ActiveDisplay("d", 50, false));
		// A fourth session reaches 4, so the farthest idle one, d at 50, goes while a at 60 stays
		// as active.
		var decision = SessionCapPolicy.decide(2, crowded, "x", 5);
		assertEquals(Action.CREATE_AND_EVICT, decision.action());
		assertEquals("d", decision.evictedKey());
	}

	@Test
	void capBelowOneCountsAsOne()
	{
		assertEquals(Action.CREATE, SessionCapPolicy.decide(0, List.of(), "x", 5).action());
	}
}
