/*
 * Quality levels, each capped at a maximum frame height in pixels, with helpers that combine a
 * requested level with a client's limit and step down one level at a time.
 */
package dev.velrivo.common.display;

public enum MediaQuality {
    AUTO(1080),
    P360(360),
    P480(480),
    P720(720),
    P1080(1080);

    private final int maximumHeight;

    MediaQuality(final int maximumHeight) {
        this.maximumHeight = maximumHeight;
    }

    public int maximumHeight() {
        return maximumHeight;
    }

    public static MediaQuality effective(final MediaQuality requested, final MediaQuality clientMaximum) {
        MediaQuality safeRequested = requested == null ? AUTO : requested;
        MediaQuality safeClient = clientMaximum == null ? AUTO : clientMaximum;
        // Nulls count as AUTO, whose 1080 cap equals P1080's. For example, requested P720 with
        // client AUTO gives min(720, 1080) = 720, so P720; the result is never AUTO.
        int ceiling = Math.min(safeRequested.maximumHeight, safeClient.maximumHeight);
        return atMost(ceiling);
    }

    public MediaQuality lower() {
        return switch (this) {
            // AUTO steps down like P1080, and P360 is the floor, so repeated calls settle at P360.
            case AUTO, P1080 -> P720;
            case P720 -> P480;
            case P480, P360 -> P360;
        };
    }

    /**
     * Rounds down to the highest listed level that is not above the height and never returns AUTO.
     * For example, 719 gives P480, and anything below 480, including zero or a negative value,
     * gives P360.
     */
    public static MediaQuality atMost(final int maximumHeight) {
        if (maximumHeight >= 1080) {
            return P1080;
        }
        if (maximumHeight >= 720) {
            return P720;
        }
        if (maximumHeight >= 480) {
            return P480;
        }
        return P360;
    }
}
