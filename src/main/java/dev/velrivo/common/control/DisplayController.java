/*
 * Applies player edits to a media display's stored settings on the server, either as one action
 * with a string argument or as a whole settings draft. Both entry points first check edit
 * permission unless the player is null. They then change the display's data, give an unowned
 * display to a non-operator editor, and finally mark the block entity changed and synced. Private
 * helpers parse and clamp string arguments and throw IllegalArgumentException on bad input, while
 * source URLs pass through validateSource and the server's URL policy. The permission rule itself
 * is a pure overload over plain booleans, which the player-based overload feeds from config and
 * player state.
 */
package dev.velrivo.common.control;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.config.VelriVoServerConfig;
import dev.velrivo.common.display.AspectMode;
import dev.velrivo.common.display.DisplayLimits;
import dev.velrivo.common.display.DisplaySettingsDraft;
import dev.velrivo.common.display.MediaDisplayData;
import dev.velrivo.common.display.RedstoneBehavior;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.playlist.PlaylistLoopMode;
import dev.velrivo.common.security.UrlPolicy;
import dev.velrivo.common.time.MediaTimingLimits;
import dev.velrivo.common.time.RealtimeClock;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

public final class DisplayController {
    private DisplayController() {}

    /**
     * Parse errors throw before the matching setter runs, and any throw skips the claim and sync
     * steps, so a rejected request stores nothing.
     */
    public static void apply(ServerPlayer player, MediaDisplayBlockEntity display, DisplayAction action, String value) throws MediaException {
        // A null player skips both this check and the claim below, so calls without a player are
        // always applied.
        if (player != null && !canEdit(player, display)) {
            throw new TranslatableMediaException(MediaErrorCode.URL_BLOCKED, "message.velrivo.no_permission");
        }
        DisplayLimits limits = VelriVoServerConfig.limits();
        MediaDisplayData data = display.data();
        // One timestamp is read up front and shared by every playback call in the switch.
        long now = RealtimeClock.nowMillis();
        // Retired actions return before the claim and sync steps, so they neither take ownership
        // nor mark the block changed.
        if (isRetiredAction(action)) {
            return;
        }
        switch (action) {
            case PLAY -> data.play(now);
            case PAUSE -> data.pause(now);
            case STOP -> data.stop(now);
            // Out-of-range positions are clamped rather than rejected; for example, "-5" becomes
            // 0.
            case SEEK_MS -> data.seek(parseLong(value, 0, MediaTimingLimits.MAXIMUM_POSITION_MS), now);
            case SET_URL -> data.setSourceUrl(validateSource(value), now);
            case TOGGLE_MUTE -> data.toggleMuted();
            case SET_VOLUME -> data.setVolume(parseFloat(value), limits);
            // Exactly two comma-separated numbers are required; for example, "3,2" passes 3.0 and
            // 2.0 in that order.
            case SET_DIMENSIONS -> { float[] values = pair(value); data.setDimensions(values[0], values[1], limits); }
            case SET_AUDIO_DISTANCES -> { float[] values = pair(value); data.setAudioDistances(values[0], values[1], limits); }
            case SET_RENDER_DISTANCE -> data.setRenderDistance(parseFloat(value), limits);
            case SET_OPACITY -> data.setOpacity(parseFloat(value));
            case SET_BRIGHTNESS -> data.setBrightness(parseFloat(value));
            case SET_ASPECT_MODE -> data.setAspectMode(enumValue(AspectMode.class, value));
            case SET_REDSTONE_BEHAVIOR -> data.setRedstoneBehavior(enumValue(RedstoneBehavior.class, value));
            case SET_RATIO_LOCKED -> data.setRatioLocked(Boolean.parseBoolean(value));
            case SET_ROTATION -> data.setRotation(parseFloat(value));
            // Only the first two offsets come from the value; the forward offset is read back from
            // data, so it stays as it was.
            case SET_OFFSETS -> { float[] values = pair(value); data.setOffsets(values[0], values[1], data.offsetForward(), limits); }
            case SET_FLIP_HORIZONTAL -> data.setFlipHorizontal(Boolean.parseBoolean(value));
            case SET_FLIP_VERTICAL -> data.setFlipVertical(Boolean.parseBoolean(value));
            case SET_CROP -> { float[] values = values(value, 4); data.setCrop(values[0], values[1], values[2], values[3]); }
            case SET_MODEL_VISIBLE -> data.setModelVisible(Boolean.parseBoolean(value));
            // Any other action changes nothing but still reaches the claim and sync steps.
            default -> {
            }
        }
        // Claiming happens only after the edit succeeded, so a failed request never takes
        // ownership.
        claimIfOrphan(player, display);
        display.setChangedAndSync();
    }

    // Actions that are still part of the protocol but are silently ignored.
    static boolean isRetiredAction(DisplayAction action) {
        return switch (action) {
            case PREVIOUS, NEXT, ADD_PLAYLIST_ENTRY, REMOVE_PLAYLIST_ENTRY, MOVE_PLAYLIST_ENTRY,
                    SET_PLAYLIST_LOOP, SET_AUTO_NEXT, SET_SHADER_MODE, SET_AUTOPLAY -> true;
            default -> false;
        };
    }

    /**
     * A player with permission level 2 counts as an operator here.
     */
    public static boolean canEdit(ServerPlayer player, MediaDisplayBlockEntity display) {
        return canEdit(
                VelriVoServerConfig.EDIT_PERMISSION.get(),
                player.hasPermissions(2),
                player.isCreative(),
                display.hasOwner(),
                display.isOwner(player.getUUID())
        );
    }

    /**
     * Operators never take ownership of the displays they edit, and a display that already has an
     * owner never changes hands through this path.
     */
    public static boolean shouldClaim(boolean operator, boolean hasOwner) {
        return !operator && !hasOwner;
    }

    private static void claimIfOrphan(ServerPlayer player, MediaDisplayBlockEntity display) {
        if (player != null && shouldClaim(player.hasPermissions(2), display.hasOwner())) {
            display.setOwner(player.getUUID());
        }
    }

    /**
     * Operators pass in every mode. Example: in OWNER_ONLY, a non-operator editing a display owned
     * by someone else gets false, but the same player gets true once the display has no owner.
     */
    public static boolean canEdit(
            VelriVoServerConfig.PermissionMode mode,
            boolean operator,
            boolean creative,
            boolean hasOwner,
            boolean owner
    ) {
        if (operator) {
            return true;
        }
        return switch (mode) {
            case ANY_PLAYER -> true;
            case OWNER_ONLY -> !hasOwner || owner;
            case OPERATOR_ONLY -> false;
            // Creative mode alone is not enough; the ownership rule still applies on top of it.
            case CREATIVE_ONLY -> creative && (!hasOwner || owner);
        };
    }

    public static void applyConfiguration(ServerPlayer player, MediaDisplayBlockEntity display, DisplaySettingsDraft draft) throws MediaException {
        if (player != null && !canEdit(player, display)) {
            throw new TranslatableMediaException(MediaErrorCode.URL_BLOCKED, "message.velrivo.no_permission");
        }
        DisplayLimits limits = VelriVoServerConfig.limits();
        MediaDisplayData data = display.data();
        applyConfigurationData(data, draft, limits);
        claimIfOrphan(player, display);
        display.setChangedAndSync();
    }

    /**
     * Each field goes through the same setters that apply uses, with limits passed to the ones
     * that take them, so both paths clamp values identically.
     */
    static void applyConfigurationData(MediaDisplayData data, DisplaySettingsDraft draft, DisplayLimits limits) {
        data.setDimensions(draft.width(), draft.height(), limits);
        data.setRatioLocked(draft.ratioLocked());
        data.setOffsets(draft.offsetHorizontal(), draft.offsetVertical(), draft.offsetForward(), limits);
        data.setRotation(draft.rotation());
        data.setFlipHorizontal(draft.flipHorizontal());
        data.setFlipVertical(draft.flipVertical());
        data.setCrop(draft.cropHorizontal(), draft.cropHorizontal(), draft.cropVertical(), draft.cropVertical());
        data.setAspectMode(draft.aspectMode());
        data.setOpacity(draft.opacity());
        data.setBrightness(draft.brightness());
        data.setModelVisible(draft.modelVisible());
        data.setVolume(draft.volume(), limits);
        data.setMuted(draft.muted());
        data.setAudioDistances(draft.audioMinimumDistance(), draft.audioMaximumDistance(), limits);
        data.setAttenuationCurve(draft.attenuationCurve());
        // A draft whose loop mode is PLAYLIST leaves the stored mode unchanged; any other mode
        // overwrites it.
        if (draft.playlistLoopMode() != PlaylistLoopMode.PLAYLIST) {
            data.setPlaylistLoopMode(draft.playlistLoopMode());
        }
        data.setResumePosition(draft.resumePosition());
        data.setRedstoneBehavior(draft.redstoneBehavior());
        data.setRenderDistance(draft.renderDistance(), limits);
        data.setRequestedQuality(draft.requestedQuality());
        data.setPlaybackGroup(draft.playbackGroup());
        data.setDebug(draft.debug());
    }

    /**
     * Null or blank input returns an empty string, which apply stores as the source; surrounding
     * whitespace is trimmed before any checks.
     */
    static String validateSource(String value) throws MediaException {
        String source = value == null ? "" : value.trim();
        if (source.isEmpty()) {
            return "";
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on a syntax error, which is rewrapped as
            // an UNSUPPORTED_URL media error.
            uri = URI.create(source);
        } catch (IllegalArgumentException exception) {
            throw new MediaException(MediaErrorCode.UNSUPPORTED_URL, "Malformed media URL", exception);
        }
        // The velrivo scheme is refused before the allowlist policy is consulted.
        if ("velrivo".equalsIgnoreCase(uri.getScheme())) {
            throw new TranslatableMediaException(MediaErrorCode.UNSUPPORTED_URL, "message.velrivo.local_unsupported");
        }

        // The allowlist is read from config on every call, and each entry is turned into a string
        // with valueOf.
        List<String> allowlist = VelriVoServerConfig.URL_HOST_ALLOWLIST.get().stream().map(String::valueOf).toList();
        // From here on, the URI returned by validateRemote is the one that is checked and stored,
        // not the raw input.
        URI validated = new UrlPolicy(allowlist, VelriVoServerConfig.ALLOW_IMGUR.get()).validateRemote(source);
        // The YouTube switch is checked against the host of the validated URI, after the policy
        // has already accepted it.
        if (!VelriVoServerConfig.ALLOW_YOUTUBE.get() && UrlPolicy.isYouTubeHost(validated.getHost())) {
            throw new MediaException(MediaErrorCode.URL_BLOCKED, "YouTube media is disabled by the server");
        }
        return validated.toString();
    }

    /**
     * Only unparsable text such as "12x" throws; numbers outside the range are clamped to its
     * nearest end.
     */
    private static long parseLong(String value, long minimum, long maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Long.parseLong(value)));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Expected an integer value", exception);
        }
    }

    private static float parseFloat(String value) {
        try {
            float parsed = Float.parseFloat(value);
            // Float.parseFloat accepts "NaN" and "Infinity", so they are rejected here with the
            // same error as unparsable text.
            if (!Float.isFinite(parsed)) throw new NumberFormatException("non-finite");
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Expected a finite number", exception);
        }
    }

    private static float[] pair(String value) {
        return values(value, 2);
    }

    private static float[] values(String value, int count) {
        // A limit of -1 keeps trailing empty pieces, so "1,2," splits into three pieces and fails
        // a count of 2; empty pieces then fail in parseFloat.
        String[] pieces = value.split(",", -1);
        if (pieces.length != count) {
            throw new IllegalArgumentException("Expected " + count + " comma-separated numbers");
        }
        float[] result = new float[count];
        for (int index = 0; index < count; index++) {
            result[index] = parseFloat(pieces[index]);
        }
        return result;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
        try {
            // Upper-casing with Locale.ROOT lets lower-case input match constant names, whatever
            // the server's default locale is.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " value", exception);
        }
    }
}
