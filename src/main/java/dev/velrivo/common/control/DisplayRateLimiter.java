/*
 * Throttles display edit requests per player and per display, and returns an allow, drop, or
 * drop-with-warning verdict. URL-setting actions must be spaced a fixed interval apart for each
 * action kind, while every other action and each configuration save draw from one shared token
 * bucket. A dropped request gets a warning verdict at most once per warning interval per player,
 * across all displays. All state lives in two maps guarded by the instance lock; forget removes a
 * player's entries and trackedEntries reports how many remain.
 */
package dev.velrivo.common.control;

import dev.velrivo.common.network.DisplayAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class DisplayRateLimiter {
    /**
     * Minimum gap between accepted requests of the same URL action on the same display.
     */
    public static final long URL_INTERVAL_MS = 1000L;
    public static final double BURST_CAPACITY = 10.0D;
    /**
     * With a capacity of 10, an empty bucket refills completely after 2 seconds.
     */
    public static final double BURST_REFILL_PER_SECOND = 5.0D;
    public static final long WARNING_INTERVAL_MS = 5000L;

    public enum Verdict {
        ALLOW,
        DROP,
        DROP_AND_WARN
    }

    /**
     * Keyed by player, display and kind, where URL actions use the action name as the kind and all
     * other requests use the fixed "burst" kind.
     */
    private final Map<Key, Bucket> buckets = new HashMap<>();
    /**
     * Keyed by player only, so one warning covers drops on every display.
     */
    private final Map<UUID, Long> lastWarning = new HashMap<>();

    public synchronized Verdict check(UUID player, Object display, DisplayAction action, long nowMillis) {
        return check(player, display, action.name(), isUrlAction(action), nowMillis);
    }

    public synchronized Verdict checkConfiguration(UUID player, Object display, long nowMillis) {
        // Because urlLimited is false, configuration saves share the burst bucket with single
        // actions, and the kind string plays no part in the key.
        return check(player, display, CONFIGURATION, false, nowMillis);
    }

    public static boolean isUrlAction(DisplayAction action) {
        return action == DisplayAction.SET_URL || action == DisplayAction.ADD_PLAYLIST_ENTRY;
    }

    /**
     * Not synchronized itself; both public callers hold the instance lock when they call it.
     */
    private Verdict check(UUID player, Object display, String kind, boolean urlLimited, long now) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(display, "display");
        boolean allowed;
        if (urlLimited) {
            // Long.MIN_VALUE marks a URL bucket that was never used; its tokens field is ignored.
            Bucket bucket = buckets.computeIfAbsent(new Key(player, display, kind), ignored -> new Bucket(0.0D, Long.MIN_VALUE));
            // A clock that went backwards lets the request through instead of blocking it.
            allowed = bucket.lastMillis == Long.MIN_VALUE || now - bucket.lastMillis >= URL_INTERVAL_MS || now < bucket.lastMillis;
            if (allowed) {
                bucket.lastMillis = now;
            }
        } else {
            // Token bucket shared by all non-URL actions on this display.
            Bucket bucket = buckets.computeIfAbsent(new Key(player, display, "burst"), ignored -> new Bucket(BURST_CAPACITY, now));
            // Clamping at zero means a backwards clock adds no tokens. Example: ten requests in
            // the same millisecond use all ten tokens and the eleventh is dropped; 200 ms later
            // 0.2 × 5 restores one token.
            long elapsed = Math.max(0L, now - bucket.lastMillis);
            bucket.tokens = Math.min(BURST_CAPACITY, bucket.tokens + elapsed / 1000.0D * BURST_REFILL_PER_SECOND);
            // The timestamp moves even on denial, so refill is always measured from the latest
            // request.
            bucket.lastMillis = now;
            allowed = bucket.tokens >= 1.0D;
            if (allowed) {
                bucket.tokens -= 1.0D;
            }
        }
        if (allowed) {
            return Verdict.ALLOW;
        }
        Long previous = lastWarning.get(player);
        // Example: after a warning at 10000, drops up to 14999 return plain DROP; at 15000, or if
        // the clock reads below 10000, the player is warned again and the time is reset.
        if (previous != null && now - previous < WARNING_INTERVAL_MS && now >= previous) {
            return Verdict.DROP;
        }
        lastWarning.put(player, now);
        return Verdict.DROP_AND_WARN;
    }

    public synchronized void forget(UUID player) {
        // Removes this player's buckets on every display, not just one.
        buckets.keySet().removeIf(key -> key.player.equals(player));
        lastWarning.remove(player);
    }

    public synchronized int trackedEntries() {
        // Counts each per-display bucket plus one entry for each player who has been warned.
        return buckets.size() + lastWarning.size();
    }

    private static final String CONFIGURATION = "configuration";

    /**
     * Displays match through the equals and hashCode of whatever object the caller passes in.
     */
    private record Key(UUID player, Object display, String kind) {
    }

    private static final class Bucket {
        private double tokens;
        private long lastMillis;

        private Bucket(double tokens, long lastMillis) {
            this.tokens = tokens;
            this.lastMillis = lastMillis;
        }
    }
}
