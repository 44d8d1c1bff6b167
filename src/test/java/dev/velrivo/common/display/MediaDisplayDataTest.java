package dev.velrivo.common.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrivo.common.audio.AttenuationCurve;
import dev.velrivo.common.playlist.PlaylistLoopMode;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

class MediaDisplayDataTest {
	private static final DisplayLimits LIMITS = DisplayLimits.safeDefaults();

	static MediaDisplayData changedData() {
		MediaDisplayData data = new MediaDisplayData();
		data.addPlaylistEntry("https://youtu.be/a", LIMITS);
		data.addPlaylistEntry("https://youtu.be/b", LIMITS);
		data.setPlaylistLoopMode(PlaylistLoopMode.PLAYLIST);
		data.nextPlaylist(1_000L);
		data.seek(12_000L, 2_000L);
		data.setPlaybackGroup(UUID.fromString("00000000-0000-0000-0000-00000000abcd"));
		data.setAutoplay(true);
		data.setResumePosition(false);
		data.setMuted(true);
		data.setVolume(0.5F, LIMITS);
		data.setAudioDistances(4.0F, 100.0F, LIMITS);
		data.setAttenuationCurve(AttenuationCurve.LINEAR);
		data.setDimensions(2.0F, 1.5F, LIMITS);
		data.setRatioLocked(false);
		data.setRotation(-90.0F);
		data.setOffsets(1.5D, -2.0D, 3.0D, LIMITS);
		data.setFlipHorizontal(true);
		data.setFlipVertical(true);
		data.setCrop(0.1F, 0.2F, 0.3F, 0.4F);
		data.setAspectMode(AspectMode.FILL);
		data.setOpacity(0.6F);
		data.setBrightness(1.5F);
		data.setModelVisible(false);
		data.setRenderDistance(200.0F, LIMITS);
		data.setRequestedQuality(MediaQuality.P720);
		data.setShaderMode(ShaderCompatibilityMode.SHADER_COMPAT);
		data.setDebug(true);
		data.setRedstoneBehavior(RedstoneBehavior.POWER_TO_NEXT);
		data.setLastRedstonePowered(true);
		data.setAutoNext(false);
		return data;
	}

	@Test
	void everySettingSurvivesSaveAndLoad() {
		MediaDisplayData original = changedData();
		CompoundTag saved = original.save();
		MediaDisplayData loaded = new MediaDisplayData();
		loaded.load(saved, LIMITS, false);
		assertEquals(saved, loaded.save());
		assertEquals("https://youtu.be/b", loaded.sourceUrl());
		assertEquals(1, loaded.playlistIndex());
	}

	@Test
	void loadClampsToTheLimitsAndRestartsWithoutResume() {
		CompoundTag tag = changedData().save();
		tag.putFloat("width", 1000.0F);
		tag.putFloat("volume", 5.0F);
		tag.putString("aspectMode", "BOGUS");
		ListTag playlist = new ListTag();
		playlist.add(StringTag.valueOf("  "));
		playlist.add(StringTag.valueOf("https://youtu.be/c"));
		tag.put("playlist", playlist);
		tag.putInt("playlistIndex", 9);
		tag.putBoolean("playing", true);
		tag.putLong("snapshotGameTime", 500L);
		MediaDisplayData loaded = new MediaDisplayData();
		loaded.load(tag, LIMITS);
		assertEquals(32.0F, loaded.width());
		assertEquals(1.0F, loaded.volume());
		assertEquals(AspectMode.FIT, loaded.aspectMode());
		assertEquals(List.of("https://youtu.be/c"), loaded.playlist());
		assertEquals(0, loaded.playlistIndex());
		// Resume is off: a persistent load restarts at 0 and keeps no catch-up.
		assertEquals(0L, loaded.playback().mediaPositionMs());
		assertEquals(-1L, loaded.pendingSnapshotGameTime());

		tag.putBoolean("resumePosition", true);
		loaded.load(tag, LIMITS);
		assertEquals(12_000L, loaded.playback().mediaPositionMs());
		assertEquals(500L, loaded.pendingSnapshotGameTime());
	}

	@Test
	void migratesVersionZeroKeysWithoutTouchingTheCallersTag() {
		CompoundTag legacy = new CompoundTag();
		legacy.putString("url", " https://youtu.be/old ");
		legacy.putBoolean("isPlaying", true);
		legacy.putLong("positionMs", 42_000L);
		legacy.putInt("volumePercent", 75);
		legacy.putFloat("width", 100.0F);
		legacy.putFloat("height", 2.0F);
		MediaDisplayData loaded = new MediaDisplayData();
		loaded.load(legacy, LIMITS, false);
		assertEquals("https://youtu.be/old", loaded.sourceUrl());
		assertTrue(loaded.playback().playing());
		assertEquals(42_000L, loaded.playback().mediaPositionMs());
		assertEquals(0.75F, loaded.volume());
		assertTrue(loaded.resumePosition());
		// An out-of-range legacy size resets both sides.
		assertEquals(1.0F, loaded.width());
		assertEquals(9.0F / 16.0F, loaded.height());
		assertFalse(legacy.contains("sourceUrl"));
		assertFalse(legacy.contains("dataVersion"));

		legacy.putString("sourceUrl", "https://youtu.be/new");
		loaded.load(legacy, LIMITS, false);
		assertEquals("https://youtu.be/new", loaded.sourceUrl());
	}

	@Test
	void laterVersionsSkipTheLegacyKeysAndKeepValidSizes() {
		CompoundTag tag = new CompoundTag();
		tag.putInt("dataVersion", 2);
		tag.putString("url", "https://youtu.be/old");
		tag.putFloat("width", 3.0F);
		tag.putFloat("height", 2.0F);
		tag.putDouble("offsetForward", 5.0D);
		tag.putString("requestedQuality", MediaQuality.P720.name());
		MediaDisplayData loaded = new MediaDisplayData();
		loaded.load(tag, LIMITS, false);
		assertEquals("", loaded.sourceUrl());
		assertEquals(3.0F, loaded.width());
		assertEquals(2.0F, loaded.height());
		assertEquals(0.0D, loaded.offsetForward());
		assertEquals(MediaQuality.AUTO, loaded.requestedQuality());

		tag.putInt("dataVersion", MediaDisplayData.DATA_VERSION);
		loaded.load(tag, LIMITS, false);
		assertEquals(5.0D, loaded.offsetForward());
		assertEquals(MediaQuality.P720, loaded.requestedQuality());
	}
}
