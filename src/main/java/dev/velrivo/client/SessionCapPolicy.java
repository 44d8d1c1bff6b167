/*
 * Decides whether a display may get a new video session from the sessions that already exist.
 * Entries are grouped per session key at their nearest distance, and a key with any active display
 * counts only as active. A candidate whose key already has a session is always created. Otherwise
 * a full active cap, or active plus idle reaching twice the cap, means the farthest session of
 * that group is evicted if the candidate is clearly closer, and denied if not.
 */
package dev.velrivo.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Pure decision logic for the active video-session cap. */
public final class SessionCapPolicy {

    /** Active and idle sessions together may reach this multiple of the cap. */
    public static final int IDLE_SESSION_FACTOR = 2;

    /**
     * Margin the candidate must beat: with the farthest at 20 blocks, a candidate at 15 evicts it,
     * one at 16 is denied because 16 + 4 is not below 20.
     */
    public static final double HYSTERESIS_BLOCKS = 4.0D;

    private SessionCapPolicy() {
    }

    public enum Action {
        CREATE,
        CREATE_AND_EVICT,
        DENY
    }

    /**
     * evictedKey is null except for CREATE_AND_EVICT.
     */
    public record Decision(Action action, Object evictedKey) {
        static final Decision CREATE = new Decision(Action.CREATE, null);
        static final Decision DENY = new Decision(Action.DENY, null);
    }

    /** A display's session key, its distance, and whether its session is active. */
    public record ActiveDisplay(Object sessionKey, double distance, boolean active) {
        public ActiveDisplay(Object sessionKey, double distance) {
            this(sessionKey, distance, true);
        }
    }

    public static Decision decide(int maximum, List<ActiveDisplay> active, Object candidateKey,
            double candidateDistance) {
        Objects.requireNonNull(candidateKey, "candidateKey");
        // A maximum of zero or below is treated as 1.
        int cap = Math.max(1, maximum);
        Map<Object, Double> nearestActive = new HashMap<>();
        Map<Object, Double> nearestIdle = new HashMap<>();
        for (ActiveDisplay display : active) {
            (display.active() ? nearestActive : nearestIdle).merge(display.sessionKey(), display.distance(),
                    Math::min);
        }
        // A key seen both active and idle stays only in the active map.
        nearestIdle.keySet().removeAll(nearestActive.keySet());
        if (nearestActive.containsKey(candidateKey) || nearestIdle.containsKey(candidateKey)) {
            return Decision.CREATE;
        }
        // Example with cap 2: two active keys and a new candidate compare against the active map,
        // even if idle sessions are fewer.
        if (nearestActive.size() >= cap) {
            return evictOrDeny(nearestActive, candidateDistance);
        }
        // Idle sessions are evicted only while active ones are under the cap, once the total
        // reaches cap * 2.
        if (nearestActive.size() + nearestIdle.size() >= cap * IDLE_SESSION_FACTOR) {
            return evictOrDeny(nearestIdle, candidateDistance);
        }
        return Decision.CREATE;
    }

    /**
     * On an empty map farthestKey stays null and the result is DENY; equal distances keep the
     * first entry met, in HashMap iteration order.
     */
    private static Decision evictOrDeny(Map<Object, Double> sessions, double candidateDistance) {
        Object farthestKey = null;
        double farthest = Double.NEGATIVE_INFINITY;
        for (Map.Entry<Object, Double> entry : sessions.entrySet()) {
            if (entry.getValue() > farthest) {
                farthest = entry.getValue();
                farthestKey = entry.getKey();
            }
        }
        return farthestKey != null && candidateDistance + HYSTERESIS_BLOCKS < farthest
                ? new Decision(Action.CREATE_AND_EVICT, farthestKey)
                : Decision.DENY;
    }
}
