/*
 * Holds the whole configurable state of one media display (source, playback timeline, audio
 * falloff, size and placement, crop, rendering options, redstone mode and a playlist) and converts
 * it to and from NBT. load first passes a stored tag through migrate to reach the DATA_VERSION
 * layout, then bounds numeric, string and enum values, mostly with the same helpers the setters
 * use, against DisplayLimits or fixed ranges. Playback lives in an immutable PlaybackSyncState
 * that is replaced on every change, and setSourceUrl, which playlist navigation and removal go
 * through, bumps its revision. saveForNetwork and reanchorReceivedTimeline move the timeline
 * anchor from the server clock to the receiving clock, and pendingSnapshotGameTime lets a loaded
 * playing display be advanced later by catchUpToGameTime.
 */
package dev.velrivo.common.display;

import dev.velrivo.common.audio.AttenuationCurve;
import dev.velrivo.common.playlist.PlaylistLoopMode;
import dev.velrivo.common.sync.PlaybackSyncState;
import dev.velrivo.common.time.RealtimeClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class MediaDisplayData {
	public static final int DATA_VERSION = 4;
	/**
	 * Ticks in one day at 20 ticks per second: 1,728,000. At 50 ms per tick this equals the
	 * 24-hour millisecond bound in consumeSnapshotAge.
	 */
	public static final long MAXIMUM_SNAPSHOT_AGE_TICKS = 20 * 60 * 60 * 24;

	private String sourceUrl = "";
	/**
	 * Game time from a loaded snapshot that has not yet been applied to the position; -1 means
	 * nothing is pending.
	 */
	private long pendingSnapshotGameTime = -1L;
	/**
	 * Starts stopped at position 0, anchored to the current wall clock, with revision 0.
	 */
	private PlaybackSyncState playback = new PlaybackSyncState(false, 0L, RealtimeClock.nowMillis(), 0L);
	/**
	 * A fresh random group for each new instance; load keeps it unless the tag carries its own.
	 */
	private UUID playbackGroup = UUID.randomUUID();
	private boolean autoplay;
	private boolean resumePosition = true;
	private boolean muted;
	private float volume = 1.0F;
	private float audioMinimumDistance = 8.0F;
	private float audioMaximumDistance = 48.0F;
	private AttenuationCurve attenuationCurve = AttenuationCurve.SMOOTHSTEP;
	private float width = 1.0F;
	/**
	 * Default height for a 16:9 picture one block wide.
	 */
	private float height = 9.0F / 16.0F;
	private boolean ratioLocked = true;
	private float rotation;
	private double offsetHorizontal;
	private double offsetVertical;
	private double offsetForward;
	private boolean flipHorizontal;
	private boolean flipVertical;
	private float cropLeft;
	private float cropRight;
	private float cropTop;
	private float cropBottom;
	private AspectMode aspectMode = AspectMode.FIT;
	private float opacity = 1.0F;
	private float brightness = 1.0F;
	private boolean modelVisible = true;
	private float renderDistance = 128.0F;
	private MediaQuality requestedQuality = MediaQuality.AUTO;
	private ShaderCompatibilityMode shaderMode = ShaderCompatibilityMode.AUTO;
	private boolean debug;
	private RedstoneBehavior redstoneBehavior = RedstoneBehavior.IGNORE;
	private boolean lastRedstonePowered;
	private final List<String> playlist = new ArrayList<>();
	/**
	 * -1 only while the playlist is empty; otherwise load and the playlist methods keep it inside
	 * the list bounds.
	 */
	private int playlistIndex = -1;
	private PlaylistLoopMode playlistLoopMode = PlaylistLoopMode.NONE;
	private boolean autoNext = true;

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		// Written first so migrate returns tags saved by this version unchanged.
		tag.putInt("dataVersion", DATA_VERSION);
		tag.putString("sourceUrl", this.sourceUrl);
		tag.putBoolean("playing", this.playback.playing());
		tag.putLong("mediaPositionMs", this.playback.mediaPositionMs());
		tag.putLong("serverTimestampMs", this.playback.serverTimestampMs());
		tag.putLong("revision", this.playback.revision());
		tag.putUUID("playbackGroup", this.playbackGroup);
		tag.putBoolean("autoplay", this.autoplay);
		tag.putBoolean("resumePosition", this.resumePosition);
		tag.putBoolean("muted", this.muted);
		tag.putFloat("volume", this.volume);
		tag.putFloat("audioMinimumDistance", this.audioMinimumDistance);
		tag.putFloat("audioMaximumDistance", this.audioMaximumDistance);
		// Enums are stored by name and read back through enumValue, so a renamed constant loads as
		// its default.
		tag.putString("attenuationCurve", this.attenuationCurve.name());
		tag.putFloat("width", this.width);
		tag.putFloat("height", this.height);
		tag.putBoolean("ratioLocked", this.ratioLocked);
		tag.putFloat("rotation", this.rotation);
		tag.putDouble("offsetHorizontal", this.offsetHorizontal);
		tag.putDouble("offsetVertical", this.offsetVertical);
		tag.putDouble("offsetForward", this.offsetForward);
		tag.putBoolean("flipHorizontal", this.flipHorizontal);
		tag.putBoolean("flipVertical", this.flipVertical);
		tag.putFloat("cropLeft", this.cropLeft);
		tag.putFloat("cropRight", this.cropRight);
		tag.putFloat("cropTop", this.cropTop);
		tag.putFloat("cropBottom", this.cropBottom);
		tag.putString("aspectMode", this.aspectMode.name());
		tag.putFloat("opacity", this.opacity);
		tag.putFloat("brightness", this.brightness);
		tag.putBoolean("modelVisible", this.modelVisible);
		tag.putFloat("renderDistance", this.renderDistance);
		tag.putString("requestedQuality", this.requestedQuality.name());
		tag.putString("shaderMode", this.shaderMode.name());
		tag.putBoolean("debug", this.debug);
		tag.putString("redstoneBehavior", this.redstoneBehavior.name());
		tag.putBoolean("lastRedstonePowered", this.lastRedstonePowered);
		ListTag playlistTag = new ListTag();
		this.playlist.forEach(entry -> playlistTag.add(StringTag.valueOf(entry)));
		tag.put("playlist", playlistTag);
		tag.putInt("playlistIndex", this.playlistIndex);
		tag.putString("playlistLoopMode", this.playlistLoopMode.name());
		tag.putBoolean("autoNext", this.autoNext);
		return tag;
	}

	public CompoundTag saveForNetwork(long serverNowEpochMs) {
		// Starts from the persistent form and then overwrites the two timeline keys, so the
		// receiver gets the position as of serverNowEpochMs with that instant as its anchor.
		CompoundTag tag = save();
		tag.putLong("mediaPositionMs", this.playback.positionAt(serverNowEpochMs));
		tag.putLong("serverTimestampMs", serverNowEpochMs);
		return tag;
	}

	public void reanchorReceivedTimeline(long clientNowEpochMs) {
		// Keeps the received position and revision but measures elapsed time from the local clock,
		// so the gap between the sender's and receiver's clocks does not count as playback time.
		this.playback = new PlaybackSyncState(this.playback.playing(), this.playback.mediaPositionMs(), clientNowEpochMs, this.playback.revision());
	}

	public void load(CompoundTag tag, DisplayLimits limits) {
		load(tag, limits, true);
	}

	public void load(CompoundTag tag, DisplayLimits limits, boolean persistentLoad) {
		// Read from the raw tag before migration; save never writes this key, so it is present
		// only when some other writer adds it.
		long snapshotGameTime = tag.contains("snapshotGameTime", Tag.TAG_LONG) ? tag.getLong("snapshotGameTime") : -1L;
		tag = migrate(tag);
		this.sourceUrl = boundedString(tag.getString("sourceUrl"), 4096);
		// Negative positions and revisions are floored to 0, and a missing timestamp anchors the
		// timeline at the current time.
		this.playback = new PlaybackSyncState(tag.getBoolean("playing"), Math.max(0L, tag.getLong("mediaPositionMs")), tag.contains("serverTimestampMs", Tag.TAG_LONG) ? tag.getLong("serverTimestampMs") : RealtimeClock.nowMillis(), Math.max(0L, tag.getLong("revision")));
		if (tag.hasUUID("playbackGroup")) {
			this.playbackGroup = tag.getUUID("playbackGroup");
		}
		this.autoplay = tag.getBoolean("autoplay");
		// An absent key means true, so older or partial tags keep resuming.
		this.resumePosition = !tag.contains("resumePosition") || tag.getBoolean("resumePosition");
		// Parsed as (persistentLoad && !resumePosition) || !playing: a stopped display, or a
		// persistent load that does not resume, drops the snapshot. Otherwise the stored game time
		// (possibly -1) stays pending for catchUpToGameTime.
		this.pendingSnapshotGameTime = persistentLoad && !this.resumePosition || !this.playback.playing() ? -1L : snapshotGameTime;
		if (persistentLoad) {
			// A persistent load re-anchors to now, so time spent unloaded is not counted here; the
			// position is kept only when resuming and otherwise restarts at 0.
			this.playback = new PlaybackSyncState(this.playback.playing(), this.resumePosition ? this.playback.mediaPositionMs() : 0L, RealtimeClock.nowMillis(), this.playback.revision());
		}
		this.muted = tag.getBoolean("muted");
		// A missing volume defaults to 1.0 before clamping; a non-finite value becomes 0 because
		// clamp returns its minimum.
		this.volume = clamp(tag.contains("volume") ? tag.getFloat("volume") : 1.0F, 0.0F, limits.maximumVolume());
		this.audioMinimumDistance = clamp(tag.getFloat("audioMinimumDistance"), 0.0F, limits.maximumAudioDistance());
		// The lower bound is at least 0.01 above the minimum distance, and clamp's lower bound
		// always wins, so the maximum never ends up at or below the minimum.
		this.audioMaximumDistance = clamp(tag.getFloat("audioMaximumDistance"), Math.max(0.01F, this.audioMinimumDistance + 0.01F), limits.maximumAudioDistance());
		this.attenuationCurve = enumValue(AttenuationCurve.class, tag.getString("attenuationCurve"), AttenuationCurve.SMOOTHSTEP);
		// A missing or too-small width reads as a value below the minimum or non-finite and falls
		// back to 1.0; larger values are capped at the limit.
		this.width = dimension(tag.getFloat("width"), 1.0F, limits.maximumWidth());
		this.height = dimension(tag.getFloat("height"), 9.0F / 16.0F, limits.maximumHeight());
		this.ratioLocked = !tag.contains("ratioLocked") || tag.getBoolean("ratioLocked");
		this.rotation = normalizeDegrees(tag.getFloat("rotation"));
		this.offsetHorizontal = clampOffset(tag.getDouble("offsetHorizontal"), limits.maximumDisplayOffset());
		this.offsetVertical = clampOffset(tag.getDouble("offsetVertical"), limits.maximumDisplayOffset());
		this.offsetForward = clampOffset(tag.getDouble("offsetForward"), limits.maximumDisplayOffset());
		this.flipHorizontal = tag.getBoolean("flipHorizontal");
		this.flipVertical = tag.getBoolean("flipVertical");
		this.cropLeft = clamp(tag.getFloat("cropLeft"), 0.0F, 0.49F);
		this.cropRight = clamp(tag.getFloat("cropRight"), 0.0F, 0.49F);
		this.cropTop = clamp(tag.getFloat("cropTop"), 0.0F, 0.49F);
		this.cropBottom = clamp(tag.getFloat("cropBottom"), 0.0F, 0.49F);
		this.aspectMode = enumValue(AspectMode.class, tag.getString("aspectMode"), AspectMode.FIT);
		this.opacity = clamp(tag.getFloat("opacity"), 0.0F, 1.0F);
		this.brightness = clamp(tag.getFloat("brightness"), 0.0F, 2.0F);
		this.modelVisible = !tag.contains("modelVisible") || tag.getBoolean("modelVisible");
		// An absent key reads as 0 and is raised to the 8-block floor.
		this.renderDistance = clamp(tag.getFloat("renderDistance"), 8.0F, limits.maximumRenderDistance());
		this.requestedQuality = enumValue(MediaQuality.class, tag.getString("requestedQuality"), MediaQuality.AUTO);
		this.shaderMode = enumValue(ShaderCompatibilityMode.class, tag.getString("shaderMode"), ShaderCompatibilityMode.AUTO);
		this.debug = tag.getBoolean("debug");
		this.redstoneBehavior = enumValue(RedstoneBehavior.class, tag.getString("redstoneBehavior"), RedstoneBehavior.IGNORE);
		this.lastRedstonePowered = tag.getBoolean("lastRedstonePowered");
		this.playlist.clear();
		ListTag playlistTag = tag.getList("playlist", Tag.TAG_STRING);
		// Stops once the kept entries reach the limit; blank entries are skipped and do not count
		// toward it.
		for (int index = 0; index < playlistTag.size() && this.playlist.size() < limits.maximumPlaylistEntries(); index++) {
			String entry = boundedString(playlistTag.getString(index), 4096);
			if (!entry.isBlank()) {
				this.playlist.add(entry);
			}
		}
		// A stored index outside the list is pulled to the nearest end, for example 7 with three
		// entries becomes 2.
		this.playlistIndex = this.playlist.isEmpty() ? -1 : clamp(tag.getInt("playlistIndex"), 0, this.playlist.size() - 1);
		this.playlistLoopMode = enumValue(PlaylistLoopMode.class, tag.getString("playlistLoopMode"), PlaylistLoopMode.NONE);
		this.autoNext = !tag.contains("autoNext") || tag.getBoolean("autoNext");
	}

	public void setSourceUrl(String sourceUrl, long nowEpochMs) {
		// Trimming before the comparison means a URL differing only in surrounding whitespace
		// changes nothing.
		String nextSource = boundedString(sourceUrl, 4096);
		if (this.sourceUrl.equals(nextSource)) {
			return;
		}
		this.sourceUrl = nextSource;
		// A new source restarts at 0, plays only when non-blank, and bumps the revision so holders
		// of the old timeline can tell it was replaced.
		this.playback = new PlaybackSyncState(!nextSource.isBlank(), 0L, nowEpochMs, this.playback.revision() + 1L);
	}

	public void play(long nowEpochMs) {
		// Each transport call stores the new state returned by PlaybackSyncState, leaving the
		// instance itself immutable.
		this.playback = this.playback.play(nowEpochMs);
	}

	public void pause(long nowEpochMs) {
		this.playback = this.playback.pause(nowEpochMs);
	}

	public void stop(long nowEpochMs) {
		this.playback = this.playback.stop(nowEpochMs);
	}

	public void seek(long positionMs, long nowEpochMs) {
		this.playback = this.playback.seek(positionMs, nowEpochMs);
	}

	public void setVolume(float value, DisplayLimits limits) {
		this.volume = clamp(value, 0.0F, limits.maximumVolume());
	}

	public void setMuted(boolean value) {
		this.muted = value;
	}

	public void toggleMuted() {
		this.muted = !this.muted;
	}

	public void setDimensions(float requestedWidth, float requestedHeight, DisplayLimits limits) {
		this.width = dimension(requestedWidth, 1.0F, limits.maximumWidth());
		this.height = dimension(requestedHeight, 9.0F / 16.0F, limits.maximumHeight());
	}

	public void setAudioDistances(float minimum, float maximum, DisplayLimits limits) {
		// The minimum is held at least 0.01 below the limit so the maximum can fit above it; with
		// a limit of 48, asking for 60/10 gives 47.99/48.
		this.audioMinimumDistance = clamp(minimum, 0.0F, Math.max(0.0F, limits.maximumAudioDistance() - 0.01F));
		this.audioMaximumDistance = clamp(maximum, this.audioMinimumDistance + 0.01F, limits.maximumAudioDistance());
	}

	public void setRenderDistance(float value, DisplayLimits limits) {
		this.renderDistance = clamp(value, 8.0F, limits.maximumRenderDistance());
	}

	public void setOpacity(float value) {
		this.opacity = clamp(value, 0.0F, 1.0F);
	}

	public void setBrightness(float value) {
		this.brightness = clamp(value, 0.0F, 2.0F);
	}

	public void setAspectMode(AspectMode value) {
		this.aspectMode = value;
	}

	public void setRatioLocked(boolean value) {
		this.ratioLocked = value;
	}

	public void setRotation(float value) {
		this.rotation = normalizeDegrees(value);
	}

	/**
	 * Maps any finite angle into [0, 360): -90 becomes 270 and 720 becomes 0. NaN and infinities
	 * become 0.
	 */
	private static float normalizeDegrees(float value) {
		if (!Float.isFinite(value)) {
			return 0.0F;
		}
		float normalized = value % 360.0F;
		return normalized < 0.0F ? normalized + 360.0F : normalized;
	}

	public void setOffsets(double horizontal, double vertical, double forward, DisplayLimits limits) {
		this.offsetHorizontal = clampOffset(horizontal, limits.maximumDisplayOffset());
		this.offsetVertical = clampOffset(vertical, limits.maximumDisplayOffset());
		this.offsetForward = clampOffset(forward, limits.maximumDisplayOffset());
	}


	public void setRequestedQuality(MediaQuality value) {
		// Null falls back to AUTO; the other enum setters store their argument as given.
		this.requestedQuality = value == null ? MediaQuality.AUTO : value;
	}

	public void setFlipHorizontal(boolean value) {
		this.flipHorizontal = value;
	}

	public void setFlipVertical(boolean value) {
		this.flipVertical = value;
	}

	public void setCrop(float left, float right, float top, float bottom) {
		// Each side is capped at 0.49 so opposite crops together stay below the full width or
		// height.
		this.cropLeft = clamp(left, 0.0F, 0.49F);
		this.cropRight = clamp(right, 0.0F, 0.49F);
		this.cropTop = clamp(top, 0.0F, 0.49F);
		this.cropBottom = clamp(bottom, 0.0F, 0.49F);
	}

	public void setModelVisible(boolean value) {
		this.modelVisible = value;
	}

	public void setShaderMode(ShaderCompatibilityMode value) {
		this.shaderMode = value;
	}

	public void setAutoplay(boolean value) {
		this.autoplay = value;
	}

	public void setResumePosition(boolean value) {
		this.resumePosition = value;
	}

	public void setAttenuationCurve(AttenuationCurve value) {
		this.attenuationCurve = value;
	}

	public void setPlaybackGroup(UUID value) {
		this.playbackGroup = value;
	}

	public void setRedstoneBehavior(RedstoneBehavior value) {
		this.redstoneBehavior = value;
	}

	public void setDebug(boolean value) {
		this.debug = value;
	}

	public void setLastRedstonePowered(boolean value) {
		this.lastRedstonePowered = value;
	}

	public void nextPlaylist(long nowEpochMs) {
		if (this.playlist.isEmpty()) {
			return;
		}
		int next = this.playlistIndex + 1;
		// Past the last entry only PLAYLIST loop mode wraps to 0. Otherwise the call does nothing:
		// index and source stay as they were.
		if (next >= this.playlist.size()) {
			if (this.playlistLoopMode != PlaylistLoopMode.PLAYLIST) {
				return;
			}
			next = 0;
		}
		this.playlistIndex = next;
		setSourceUrl(this.playlist.get(this.playlistIndex), nowEpochMs);
	}

	public void previousPlaylist(long nowEpochMs) {
		if (this.playlist.isEmpty()) {
			return;
		}
		int previous = this.playlistIndex - 1;
		if (previous < 0) {
			// Before the first entry, PLAYLIST mode wraps to the last one; other modes stay on 0,
			// and setSourceUrl then returns early when the source already matches.
			previous = this.playlistLoopMode == PlaylistLoopMode.PLAYLIST ? this.playlist.size() - 1 : 0;
		}
		this.playlistIndex = previous;
		setSourceUrl(this.playlist.get(this.playlistIndex), nowEpochMs);
	}

	public void addPlaylistEntry(String source, DisplayLimits limits) {
		// Throws instead of dropping the entry, unlike load, which silently stops at the limit.
		if (this.playlist.size() >= limits.maximumPlaylistEntries()) {
			throw new IllegalStateException("Playlist is full");
		}
		this.playlist.add(boundedString(source, 4096));
		// The first entry added to an empty list becomes current, but the source is not changed
		// here.
		if (this.playlistIndex < 0) {
			this.playlistIndex = 0;
		}
	}

	public void removePlaylistEntry(int index, long nowEpochMs) {
		if (index < 0 || index >= this.playlist.size()) {
			throw new IndexOutOfBoundsException(index);
		}
		this.playlist.remove(index);
		if (this.playlist.isEmpty()) {
			this.playlistIndex = -1;
		} else {
			// Removing an earlier entry shifts the current one down. Removing the current last
			// entry steps back one: with three entries and index 2, removing 2 leaves index 1.
			// Removing the current entry elsewhere keeps the index, which now names the next
			// entry.
			if (index < this.playlistIndex || this.playlistIndex >= this.playlist.size()) {
				this.playlistIndex--;
			}
			if (this.playlistIndex >= 0) {
				// Re-applies the current entry's source; when the same entry stayed current this
				// is a no-op, since setSourceUrl ignores an unchanged URL.
				setSourceUrl(this.playlist.get(this.playlistIndex), nowEpochMs);
			}
		}
	}

	public void movePlaylistEntry(int from, int to) {
		if (from < 0 || from >= this.playlist.size() || to < 0 || to >= this.playlist.size()) {
			throw new IndexOutOfBoundsException("Invalid playlist move");
		}
		// The index is adjusted so it keeps naming the same entry. With current 2, moving 0 to 3
		// makes it 1, and moving 4 to 1 makes it 3. The source is not touched.
		int currentIndex = this.playlistIndex;
		String moved = this.playlist.remove(from);
		this.playlist.add(to, moved);
		if (currentIndex == from) {
			this.playlistIndex = to;
		} else if (from < currentIndex && to >= currentIndex) {
			this.playlistIndex = currentIndex - 1;
		} else if (from > currentIndex && to <= currentIndex) {
			this.playlistIndex = currentIndex + 1;
		}
	}

	public void setPlaylistLoopMode(PlaylistLoopMode value) {
		this.playlistLoopMode = value;
	}

	public void setAutoNext(boolean value) {
		this.autoNext = value;
	}

	public String sourceUrl() {
		return this.sourceUrl;
	}

	public PlaybackSyncState playback() {
		return this.playback;
	}

	public long pendingSnapshotGameTime() {
		return this.pendingSnapshotGameTime;
	}

	public void consumeSnapshotAge(long elapsedMs) {
		// Cleared first, so a snapshot is applied at most once even when the age is rejected.
		this.pendingSnapshotGameTime = -1L;
		// Only a playing timeline moves forward, and only for ages above 0 and up to one day; the
		// anchor timestamp and revision are kept.
		if (this.playback.playing() && elapsedMs > 0L && elapsedMs <= 24 * 60 * 60 * 1000L) {
			this.playback = new PlaybackSyncState(true, this.playback.mediaPositionMs() + elapsedMs, this.playback.serverTimestampMs(), this.playback.revision());
		}
	}

	public long catchUpToGameTime(long currentGameTime) {
		long snapshot = this.pendingSnapshotGameTime;
		// Nothing pending: returns 0 and leaves the playback untouched.
		if (snapshot < 0L) {
			return 0L;
		}
		long ageMs = snapshotAgeMillis(currentGameTime, snapshot);
		consumeSnapshotAge(ageMs);
		return ageMs;
	}

	public static long snapshotAgeMillis(long currentGameTime, long snapshotGameTime) {
		long ageTicks = currentGameTime - snapshotGameTime;
		// Converts at 50 ms per tick, so 1200 ticks gives 60,000 ms. A negative gap, for example
		// after a game-time reset, or one above a day gives 0.
		return ageTicks < 0L || ageTicks > MAXIMUM_SNAPSHOT_AGE_TICKS ? 0L : ageTicks * 50L;
	}

	public UUID playbackGroup() {
		return this.playbackGroup;
	}

	public boolean autoplay() {
		return this.autoplay;
	}

	public boolean resumePosition() {
		return this.resumePosition;
	}

	public boolean muted() {
		return this.muted;
	}

	public float volume() {
		return this.volume;
	}

	public float audioMinimumDistance() {
		return this.audioMinimumDistance;
	}

	public float audioMaximumDistance() {
		return this.audioMaximumDistance;
	}

	public AttenuationCurve attenuationCurve() {
		return this.attenuationCurve;
	}

	public float width() {
		return this.width;
	}

	public float height() {
		return this.height;
	}

	public boolean ratioLocked() {
		return this.ratioLocked;
	}

	public float rotation() {
		return this.rotation;
	}

	public double offsetHorizontal() {
		return this.offsetHorizontal;
	}

	public double offsetVertical() {
		return this.offsetVertical;
	}

	public double offsetForward() {
		return this.offsetForward;
	}

	public boolean flipHorizontal() {
		return this.flipHorizontal;
	}

	public boolean flipVertical() {
		return this.flipVertical;
	}

	public float cropLeft() {
		return this.cropLeft;
	}

	public float cropRight() {
		return this.cropRight;
	}

	public float cropTop() {
		return this.cropTop;
	}

	public float cropBottom() {
		return this.cropBottom;
	}

	public AspectMode aspectMode() {
		return this.aspectMode;
	}

	public float opacity() {
		return this.opacity;
	}

	public float brightness() {
		return this.brightness;
	}

	public boolean modelVisible() {
		return this.modelVisible;
	}

	public float renderDistance() {
		return this.renderDistance;
	}

	public MediaQuality requestedQuality() {
		return this.requestedQuality;
	}

	public ShaderCompatibilityMode shaderMode() {
		return this.shaderMode;
	}

	public boolean debug() {
		return this.debug;
	}

	public RedstoneBehavior redstoneBehavior() {
		return this.redstoneBehavior;
	}

	public boolean lastRedstonePowered() {
		return this.lastRedstonePowered;
	}

	public List<String> playlist() {
		// A read-only view of the live list, so later changes show through it.
		return Collections.unmodifiableList(this.playlist);
	}

	public int playlistIndex() {
		return this.playlistIndex;
	}

	public PlaylistLoopMode playlistLoopMode() {
		return this.playlistLoopMode;
	}

	public boolean autoNext() {
		return this.autoNext;
	}

	// Upgrades tags written by older data versions to the current layout.
	private static CompoundTag migrate(CompoundTag original) {
		// A tag without a version is treated as version 0, the oldest layout.
		int version = original.contains("dataVersion", Tag.TAG_INT) ? original.getInt("dataVersion") : 0;
		if (version >= DATA_VERSION) {
			// Current tags are returned as the same object; older ones are copied below so the
			// caller's tag is left unchanged.
			return original;
		}

		CompoundTag migrated = original.copy();
		if (version == 0) {
			// Legacy keys are copied only when the new key is absent, so a tag with both keeps the
			// new value.
			if (!migrated.contains("sourceUrl") && migrated.contains("url", Tag.TAG_STRING)) {
				migrated.putString("sourceUrl", migrated.getString("url"));
			}
			if (!migrated.contains("playing") && migrated.contains("isPlaying", Tag.TAG_BYTE)) {
				migrated.putBoolean("playing", migrated.getBoolean("isPlaying"));
			}
			if (!migrated.contains("mediaPositionMs") && migrated.contains("positionMs", Tag.TAG_LONG)) {
				migrated.putLong("mediaPositionMs", migrated.getLong("positionMs"));
			}
			if (!migrated.contains("volume") && migrated.contains("volumePercent", Tag.TAG_INT)) {
				// Legacy volume was a whole percentage: 75 becomes 0.75.
				migrated.putFloat("volume", migrated.getInt("volumePercent") / 100.0F);
			}
		}
		if (version < 2 && !migrated.contains("resumePosition")) {
			migrated.putBoolean("resumePosition", true);
		}
		if (version < 3) {
			float legacyWidth = migrated.getFloat("width");
			float legacyHeight = migrated.getFloat("height");
			// If either side is missing, non-finite or outside 0.1..64, both are reset together to
			// 1 by 9/16 so the ratio stays consistent.
			if (!migrated.contains("width") || !migrated.contains("height")
					|| !Float.isFinite(legacyWidth)
					|| !Float.isFinite(legacyHeight)
					|| legacyWidth < 0.1D
					|| legacyHeight < 0.1D
					|| legacyWidth > 64.0F
					|| legacyHeight > 64.0F) {
				migrated.putFloat("width", 1.0F);
				migrated.putFloat("height", 9.0F / 16.0F);
			}
			// Written as a float here and turned into a double by the version-4 step below, which
			// runs afterward for these tags.
			migrated.putFloat("offsetForward", 0.0F);
			migrated.putString("requestedQuality", MediaQuality.AUTO.name());
			migrated.remove("projectionDistance");
		}
		if (version < 4) {
			// Re-stores each offset as a double tag; an absent offset becomes 0.
			migrated.putDouble("offsetHorizontal", migrated.getDouble("offsetHorizontal"));
			migrated.putDouble("offsetVertical", migrated.getDouble("offsetVertical"));
			migrated.putDouble("offsetForward", migrated.getDouble("offsetForward"));
		}
		migrated.putInt("dataVersion", DATA_VERSION);
		return migrated;
	}

	private static String boundedString(String value, int maximumLength) {
		if (value == null) {
			return "";
		}
		String trimmed = value.trim();
		// Trims first and then cuts to at most maximumLength characters; null becomes empty.
		return trimmed.length() <= maximumLength ? trimmed : trimmed.substring(0, maximumLength);
	}

	private static float clamp(float value, float minimum, float maximum) {
		if (!Float.isFinite(value)) {
			// Non-finite input collapses to the lower bound, which matters for ranges such as
			// volume, where NaN means silence.
			return minimum;
		}
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static double clampOffset(double value, double maximumMagnitude) {
		if (!Double.isFinite(value)) {
			return 0.0D;
		}
		// Symmetric range of plus or minus maximumMagnitude; non-finite input centers the display
		// at 0.
		return Math.max(-maximumMagnitude, Math.min(maximumMagnitude, value));
	}

	private static float dimension(float value, float fallback, float maximum) {
		// Values that are too small or not finite are replaced by the fallback rather than raised
		// to the minimum; large values are only capped.
		if (!Float.isFinite(value) || value < DisplayTransform.MINIMUM_DIMENSION_BLOCKS) {
			return fallback;
		}
		return Math.min(maximum, value);
	}

	private static int clamp(int value, int minimum, int maximum) {
		// If minimum exceeds maximum the minimum wins.
		return Math.max(minimum, Math.min(maximum, value));
	}


	private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
		try {
			// An absent string key reads as empty, which valueOf rejects, so missing and unknown
			// names both yield the fallback.
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}
}
