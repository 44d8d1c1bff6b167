/*
 * Holds an editable copy of one display's settings: from copies a MediaDisplayData, setters clamp
 * each value into its allowed range, and save and load convert to and from an NBT CompoundTag with
 * one key per field. load replaces non-finite numbers and unknown enum names with defaults and
 * creates a playbackGroup when none is stored, and both copy and merge go through a save and load
 * round trip. merge lets several editors work at once by applying onto the authoritative settings
 * only the keys that a local draft changed from its baseline.
 */
package dev.velrivo.common.display;

import dev.velrivo.common.audio.AttenuationCurve;
import dev.velrivo.common.playlist.PlaylistLoopMode;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class DisplaySettingsDraft {
    /**
     * Crop is one value per axis; from averages the two side crops into it, so the draft cannot
     * hold an uneven crop.
     */
    private float width, height, rotation, cropHorizontal, cropVertical, opacity, brightness, volume,
            audioMinimumDistance, audioMaximumDistance, renderDistance;
    /**
     * Offsets are doubles; the setters hold each one within ±64 and turn non-finite input into 0.
     */
    private double offsetHorizontal, offsetVertical, offsetForward;
    private boolean ratioLocked, flipHorizontal, flipVertical, modelVisible, muted,
            autoNext, autoplay, resumePosition, debug;
    private AspectMode aspectMode;
    private AttenuationCurve attenuationCurve;
    private PlaylistLoopMode playlistLoopMode;
    private RedstoneBehavior redstoneBehavior;
    private MediaQuality requestedQuality;
    private ShaderCompatibilityMode shaderMode;
    /**
     * Never null after load, which generates a random UUID when the tag has none.
     */
    private UUID playbackGroup;

    /**
     * Instances come only from from or load, and both fill every field.
     */
    private DisplaySettingsDraft() {
    }

    public static DisplaySettingsDraft from(MediaDisplayData data) {
        Objects.requireNonNull(data, "data");
        DisplaySettingsDraft draft = new DisplaySettingsDraft();
        draft.width = data.width();
        draft.height = data.height();
        draft.ratioLocked = data.ratioLocked();
        draft.offsetHorizontal = data.offsetHorizontal();
        draft.offsetVertical = data.offsetVertical();
        draft.offsetForward = data.offsetForward();
        draft.rotation = data.rotation();
        draft.flipHorizontal = data.flipHorizontal();
        draft.flipVertical = data.flipVertical();
        // Average of both sides: cropLeft 0.1 and cropRight 0.3 give 0.2.
        draft.cropHorizontal = (data.cropLeft() + data.cropRight()) * 0.5F;
        draft.cropVertical = (data.cropTop() + data.cropBottom()) * 0.5F;
        draft.aspectMode = data.aspectMode();
        draft.opacity = data.opacity();
        draft.brightness = data.brightness();
        draft.modelVisible = data.modelVisible();
        draft.volume = data.volume();
        draft.muted = data.muted();
        draft.audioMinimumDistance = data.audioMinimumDistance();
        draft.audioMaximumDistance = data.audioMaximumDistance();
        draft.attenuationCurve = data.attenuationCurve();
        draft.playlistLoopMode = data.playlistLoopMode();
        draft.autoNext = data.autoNext();
        draft.autoplay = data.autoplay();
        draft.resumePosition = data.resumePosition();
        draft.redstoneBehavior = data.redstoneBehavior();
        draft.renderDistance = data.renderDistance();
        draft.requestedQuality = data.requestedQuality();
        draft.shaderMode = data.shaderMode();
        draft.playbackGroup = data.playbackGroup();
        draft.debug = data.debug();
        return draft;
    }

    /**
     * Writes every field under the same key that load reads; enums are stored by constant name so
     * load can parse them back.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("width", width); tag.putFloat("height", height);
        tag.putBoolean("ratioLocked", ratioLocked); tag.putDouble("offsetHorizontal", offsetHorizontal);
        tag.putDouble("offsetVertical", offsetVertical); tag.putDouble("offsetForward", offsetForward);
        tag.putFloat("rotation", rotation); tag.putBoolean("flipHorizontal", flipHorizontal);
        tag.putBoolean("flipVertical", flipVertical); tag.putFloat("cropHorizontal", cropHorizontal);
        tag.putFloat("cropVertical", cropVertical); tag.putString("aspectMode", aspectMode.name());
        tag.putFloat("opacity", opacity); tag.putFloat("brightness", brightness);
        tag.putBoolean("modelVisible", modelVisible); tag.putFloat("volume", volume);
        tag.putBoolean("muted", muted); tag.putFloat("audioMinimumDistance", audioMinimumDistance);
        tag.putFloat("audioMaximumDistance", audioMaximumDistance); tag.putString("attenuationCurve", attenuationCurve.name());
        tag.putString("playlistLoopMode", playlistLoopMode.name()); tag.putBoolean("autoNext", autoNext);
        tag.putBoolean("autoplay", autoplay); tag.putBoolean("resumePosition", resumePosition);
        tag.putString("redstoneBehavior", redstoneBehavior.name()); tag.putFloat("renderDistance", renderDistance);
        tag.putString("requestedQuality", requestedQuality.name()); tag.putString("shaderMode", shaderMode.name());
        tag.putUUID("playbackGroup", playbackGroup); tag.putBoolean("debug", debug);
        return tag;
    }

    /** Applies onto the authoritative settings only the fields that local changed relative to baseline. */
    public static DisplaySettingsDraft merge(DisplaySettingsDraft authoritative, DisplaySettingsDraft baseline,
                                             DisplaySettingsDraft local) {
        // Comparing saved tags lets the loop handle every field the same way, by key.
        CompoundTag merged = authoritative.save();
        CompoundTag base = baseline.save();
        CompoundTag mine = local.save();
        for (String key : mine.getAllKeys()) {
            Tag value = mine.get(key);
            // A field replaces the authoritative value only if local differs from baseline: with
            // baseline volume 1.0, local 0.5 and authoritative 0.8 the result is 0.5, while a
            // local width left equal to the baseline keeps the authoritative width.
            if (!value.equals(base.get(key))) merged.put(key, value.copy());
        }
        // Loading the merged tag applies load's fallbacks to the result.
        return load(merged);
    }
    public DisplaySettingsDraft copy() {
        // The tag round trip gives an independent draft that keeps the same playbackGroup, because
        // save writes it.
        return load(save());
    }

    public static DisplaySettingsDraft load(CompoundTag tag) {
        Objects.requireNonNull(tag, "tag");
        DisplaySettingsDraft draft = new DisplaySettingsDraft();
        // Only non-finite numbers fall back; finite values outside the setter ranges pass through
        // unchanged, so a loaded draft may hold values that a setter would clamp.
        draft.width = finite(tag.getFloat("width"), 1.0F); draft.height = finite(tag.getFloat("height"), 1.0F);
        draft.ratioLocked = tag.getBoolean("ratioLocked"); draft.offsetHorizontal = finite(tag.getDouble("offsetHorizontal"), 0.0);
        draft.offsetVertical = finite(tag.getDouble("offsetVertical"), 0.0); draft.offsetForward = finite(tag.getDouble("offsetForward"), 0.0);
        draft.rotation = finite(tag.getFloat("rotation"), 0.0F); draft.flipHorizontal = tag.getBoolean("flipHorizontal"); draft.flipVertical = tag.getBoolean("flipVertical");
        draft.cropHorizontal = finite(tag.getFloat("cropHorizontal"), 0.0F); draft.cropVertical = finite(tag.getFloat("cropVertical"), 0.0F);
        draft.aspectMode = enumValue(AspectMode.class, tag.getString("aspectMode"), AspectMode.FIT);
        draft.opacity = finite(tag.getFloat("opacity"), 1.0F); draft.brightness = finite(tag.getFloat("brightness"), 1.0F);
        draft.modelVisible = tag.getBoolean("modelVisible"); draft.volume = finite(tag.getFloat("volume"), 1.0F); draft.muted = tag.getBoolean("muted");
        // Unlike the distance setters, load does not keep the maximum above the minimum.
        draft.audioMinimumDistance = finite(tag.getFloat("audioMinimumDistance"), 8.0F); draft.audioMaximumDistance = finite(tag.getFloat("audioMaximumDistance"), 48F);
        draft.attenuationCurve = enumValue(AttenuationCurve.class, tag.getString("attenuationCurve"), AttenuationCurve.SMOOTHSTEP);
        draft.playlistLoopMode = enumValue(PlaylistLoopMode.class, tag.getString("playlistLoopMode"), PlaylistLoopMode.NONE);
        draft.autoNext = tag.getBoolean("autoNext"); draft.autoplay = tag.getBoolean("autoplay"); draft.resumePosition = tag.getBoolean("resumePosition");
        draft.redstoneBehavior = enumValue(RedstoneBehavior.class, tag.getString("redstoneBehavior"), RedstoneBehavior.IGNORE);
        draft.renderDistance = finite(tag.getFloat("renderDistance"), 128F);
        draft.requestedQuality = enumValue(MediaQuality.class, tag.getString("requestedQuality"), MediaQuality.AUTO);
        draft.shaderMode = enumValue(ShaderCompatibilityMode.class, tag.getString("shaderMode"), ShaderCompatibilityMode.AUTO);
        // A missing group gets a fresh random UUID, so two loads of the same tag without a group
        // give different groups.
        draft.playbackGroup = tag.hasUUID("playbackGroup") ? tag.getUUID("playbackGroup") : UUID.randomUUID();
        draft.debug = tag.getBoolean("debug"); return draft;
    }

    public void setWidth(float value, DisplayLimits limits) {
        // The ratio is read before width changes, so a locked height follows the old aspect: a 2
        // by 1 draft with setWidth(4) becomes 4 by 2.
        float ratio = safeRatio(); width = clamp(value, .125F, limits.maximumWidth());
        // Height is clamped on its own, so the lock can break at a limit: a 1 by 2 draft with
        // setWidth(20) under safe defaults would need height 40 and stops at 32.
        if (ratioLocked) height = clamp(width / ratio, .125F, limits.maximumHeight());
    }

    public void setHeight(float value, DisplayLimits limits) {
        float ratio = safeRatio(); height = clamp(value, .125F, limits.maximumHeight());
        // Mirrors setWidth: a locked 16 by 9 draft with setHeight(18) gets width 32.
        if (ratioLocked) width = clamp(height * ratio, .125F, limits.maximumWidth());
    }

    public void fitAspectRatio(float mediaAspectRatio, DisplayLimits limits) {
        Objects.requireNonNull(limits, "limits");
        // A non-finite, zero or negative ratio leaves the size unchanged and raises no error.
        if (!Float.isFinite(mediaAspectRatio) || mediaAspectRatio <= 0.0F) return;
        // Width stays and height follows the media, whether or not the ratio is locked: width 1.6
        // with ratio 16/9 gives height 0.9.
        height = clamp(width / mediaAspectRatio, .125F, limits.maximumHeight());
    }

    public void resetDimensions(DisplayLimits limits) {
        Objects.requireNonNull(limits, "limits");
        // 1 by 0.5625 is a 16:9 panel, with each side clamped to the limits.
        width = clamp(1.0F, .125F, limits.maximumWidth());
        height = clamp(0.5625F, .125F, limits.maximumHeight());
    }
    public void setRatioLocked(boolean value) { ratioLocked = value; }
    /**
     * Offsets use a fixed magnitude of 64 and map non-finite input to 0.
     */
    public void setOffsetHorizontal(double value) { offsetHorizontal = clampOffset(value, 64.0); }
    public void setOffsetVertical(double value) { offsetVertical = clampOffset(value, 64.0); }
    public void setOffsetForward(double value) { offsetForward = clampOffset(value, 64.0); }
    /**
     * Stored in [0, 360): -90 becomes 270 and 725 becomes 5.
     */
    public void setRotation(float value) { rotation = normalizeDegrees(value); }
    public void setFlipHorizontal(boolean value) { flipHorizontal = value; }
    public void setFlipVertical(boolean value) { flipVertical = value; }
    /**
     * Crop stays within [0, 0.49]; non-finite input becomes 0 through clamp.
     */
    public void setCropHorizontal(float value) { cropHorizontal = clamp(value, 0F, 0.49F); }
    public void setCropVertical(float value) { cropVertical = clamp(value, 0F, 0.49F); }
    /**
     * Enum setters reject null with a NullPointerException, so save can call name() on every enum
     * field.
     */
    public void setAspectMode(AspectMode value) { aspectMode = Objects.requireNonNull(value); }
    public void setOpacity(float value) { opacity = clamp(value, 0F, 1F); }
    /**
     * Brightness ranges over [0, 2], while opacity stops at 1.
     */
    public void setBrightness(float value) { brightness = clamp(value, 0F, 2F); }
    public void setModelVisible(boolean value) { modelVisible = value; }
    /**
     * Volume ranges over [0, 2]; non-finite input becomes 0.
     */
    public void setVolume(float value) { volume = clamp(value, 0F, 2F); }
    public void setMuted(boolean value) { muted = value; }
    public void setAudioMinimumDistance(float value) {
        // Raising the minimum pushes the maximum along so it stays 0.01 above it: minimum 60 with
        // maximum 48 makes the maximum 60.01.
        audioMinimumDistance = clamp(value, 0F, 2048F);
        audioMaximumDistance = Math.max(audioMaximumDistance, audioMinimumDistance + 0.01F);
    }
    public void setAudioMaximumDistance(float value) {
        // The maximum never drops below the minimum plus 0.01: minimum 8 with a request of 5 gives
        // 8.01.
        audioMaximumDistance = Math.max(audioMinimumDistance + 0.01F, clamp(value, 0.01F, 2048F));
    }
    public void setAttenuationCurve(AttenuationCurve value) {
        attenuationCurve = Objects.requireNonNull(value);
    }
    public void setPlaylistLoopMode(PlaylistLoopMode value) {
        playlistLoopMode = Objects.requireNonNull(value);
    }
    public void setAutoNext(boolean value) { autoNext = value; }
    public void setAutoplay(boolean value) { autoplay = value; }
    public void setResumePosition(boolean value) { resumePosition = value; }
    public void setRedstoneBehavior(RedstoneBehavior value) {
        redstoneBehavior = Objects.requireNonNull(value);
    }

    /**
     * Render distance ranges over [8, 2048]; non-finite input becomes 8.
     */
    public void setRenderDistance(float value) { renderDistance = clamp(value, 8F, 2048F); }
    public void setRequestedQuality(MediaQuality value) { requestedQuality = Objects.requireNonNull(value); }
    public void setShaderMode(ShaderCompatibilityMode value) { shaderMode = Objects.requireNonNull(value); }
    public void setPlaybackGroup(UUID value) { playbackGroup = Objects.requireNonNull(value); }
    public void setDebug(boolean value) { debug = value; }

    public float width() { return width; }
    public float height() { return height; }
    public boolean ratioLocked() { return ratioLocked; }
    public double offsetHorizontal() { return offsetHorizontal; }
    public double offsetVertical() { return offsetVertical; }
    public double offsetForward() { return offsetForward; }
    public float rotation() { return rotation; }
    public boolean flipHorizontal() { return flipHorizontal; }
    public boolean flipVertical() { return flipVertical; }
    public float cropHorizontal() { return cropHorizontal; }
    public float cropVertical() { return cropVertical; }
    public AspectMode aspectMode() { return aspectMode; }
    public float opacity() { return opacity; }
    public float brightness() { return brightness; }
    public boolean modelVisible() { return modelVisible; }
    public float volume() { return volume; }
    public boolean muted() { return muted; }
    public float audioMinimumDistance() { return audioMinimumDistance; }
    public float audioMaximumDistance() { return audioMaximumDistance; }
    public AttenuationCurve attenuationCurve() { return attenuationCurve; }
    public PlaylistLoopMode playlistLoopMode() { return playlistLoopMode; }
    public boolean autoNext() { return autoNext; }
    public boolean autoplay() { return autoplay; }
    public boolean resumePosition() { return resumePosition; }
    public RedstoneBehavior redstoneBehavior() { return redstoneBehavior; }
    public float renderDistance() { return renderDistance; }
    public MediaQuality requestedQuality() { return requestedQuality; }
    public ShaderCompatibilityMode shaderMode() { return shaderMode; }
    public UUID playbackGroup() { return playbackGroup; }
    public boolean debug() { return debug; }
    /**
     * Falls back to 1 when a side is zero or negative, which a loaded draft can hold, so a
     * locked-ratio setter does not divide by a zero or negative ratio.
     */
    private float safeRatio() { return width > 0F && height > 0F ? width / height : 1F; }
    private static float finite(float value, float fallback) { return Float.isFinite(value) ? value : fallback; }
    private static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
    /**
     * Non-finite input is replaced by min before bounding, so NaN and positive infinity both end
     * at the minimum: clamp(NaN, 0.125, 32) is 0.125.
     */
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, finite(value, min))); }
    private static double clampOffset(double value, double maximumMagnitude) {
        // Non-finite offsets become 0, not one of the bounds.
        if (!Double.isFinite(value)) return 0.0;
        return Math.max(-maximumMagnitude, Math.min(maximumMagnitude, value));
    }
    private static float normalizeDegrees(float value) {
        float normalized = finite(value, 0.0F) % 360.0F;
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, and adding 360 gives 270.
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        // Enum.valueOf needs the exact, case-sensitive constant name that save writes; any other
        // name gives the fallback.
        try { return Enum.valueOf(type, value); } catch (IllegalArgumentException invalid) { return fallback; }
    }
}
