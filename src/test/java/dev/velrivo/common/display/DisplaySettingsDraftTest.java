package dev.velrivo.common.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DisplaySettingsDraftTest {
	@Test
	void mergeAppliesOnlyLocalChangesOntoTheAuthoritativeSettings() {
		DisplaySettingsDraft baseline = DisplaySettingsDraft.from(MediaDisplayDataTest.changedData());
		DisplaySettingsDraft authoritative = baseline.copy();
		DisplaySettingsDraft local = baseline.copy();
		UUID concurrentGroup = UUID.randomUUID();
		authoritative.setVolume(0.25F);
		authoritative.setBrightness(0.5F);
		authoritative.setPlaybackGroup(concurrentGroup);
		local.setBrightness(1.9F);
		local.setOpacity(0.4F);
		local.setAspectMode(AspectMode.STRETCH);
		local.setRotation(450.0F);

		DisplaySettingsDraft merged = DisplaySettingsDraft.merge(authoritative, baseline, local);
		assertEquals(0.25F, merged.volume());
		assertEquals(concurrentGroup, merged.playbackGroup());
		assertEquals(1.9F, merged.brightness());
		assertEquals(0.4F, merged.opacity());
		assertEquals(AspectMode.STRETCH, merged.aspectMode());
		assertEquals(90.0F, merged.rotation());
		// Every other field is the authoritative one.
		authoritative.setBrightness(1.9F);
		authoritative.setOpacity(0.4F);
		authoritative.setAspectMode(AspectMode.STRETCH);
		authoritative.setRotation(90.0F);
		assertEquals(authoritative.save(), merged.save());
	}
}
