/*
 * Classifies media error codes as retryable or final and computes doubling retry delays with a
 * deterministic spread.
 */
package dev.velrivo.client.media;

import dev.velrivo.api.MediaErrorCode;

import java.time.Duration;

public final class RetryPolicy {
    public static final long BASE_NANOS = Duration.ofSeconds(10).toNanos();
    public static final long MAX_NANOS = Duration.ofMinutes(5).toNanos();

    private RetryPolicy() {
    }

    public static boolean retryable(MediaErrorCode code) {
        return switch (code) {
            case UNSUPPORTED_URL, URL_BLOCKED, VIDEO_UNAVAILABLE, LOGIN_REQUIRED, MEDIA_ENDED -> false;
            default -> true;
        };
    }

    public static long delayNanos(int attempt, int spreadSeed) {
        var delay = BASE_NANOS;
        // Attempt 1 waits 10 s, attempt 2 waits 20 s, attempt 6 would reach 320 s and is capped at
        // 300 s.
        for (int i = 1; i < attempt && delay < MAX_NANOS; i++) {
            delay = Math.min(MAX_NANOS, delay * 2);
        }
        // Deterministic spread avoids synchronized retries without a wall-clock RNG.
        long spread = delay / 4 * Math.floorMod(spreadSeed, 100) / 100;
        // Example: 10 s delay, seed 250, floorMod 50, spread 1.25 s, total 11.25 s.
        return delay + spread;
    }
}
