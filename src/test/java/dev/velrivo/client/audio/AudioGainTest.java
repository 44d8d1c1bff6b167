/*
 * Checks DistanceAttenuation.gain for each curve and its argument checks, and
 * MinecraftAudioMix.effectiveGain for product, clamp, pause and NaN.
 */
package dev.velrivo.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.velrivo.common.audio.AttenuationCurve;
import org.junit.jupiter.api.Test;

class AudioGainTest
{
	@Test
	void distanceGainFollowsTheCurveBetweenTheDistances()
	{
		// At the near distance the gain is 1, and at the far distance 0.
		assertEquals(1.0F, DistanceAttenuation.gain(2, 2, 10, AttenuationCurve.LINEAR));
		assertEquals(0.0F, DistanceAttenuation.gain(10, 2, 10, AttenuationCurve.INVERSE));
		// Distance 4 lies a quarter of the way from 2 to 10, so LINEAR gives 1 - 0.25 = 0.75.
		assertEquals(0.75F, DistanceAttenuation.gain(4, 2, 10, AttenuationCurve.LINEAR), 1e-6F);
		assertEquals(0.75F / 1.75F, DistanceAttenuation.gain(4, 2, 10, AttenuationCurve.INVERSE), 1e-6F);
		// SMOOTHSTEP at t = 0.25: 1 - (3t² - 2t³) = 1 - 0.15625 = 0.84375.
		assertEquals(0.84375F, DistanceAttenuation.gain(4, 2, 10, AttenuationCurve.SMOOTHSTEP), 1e-6F);
		// A NaN distance, equal near and far distances and a negative near distance are all
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> DistanceAttenuation.gain(Double.NaN, 2, 10, AttenuationCurve.LINEAR));
		assertThrows(IllegalArgumentException.class, () -> DistanceAttenuation.gain(4, 10, 10, AttenuationCurve.LINEAR));
		assertThrows(IllegalArgumentException.class, () -> DistanceAttenuation.gain(4, -1, 10, AttenuationCurve.LINEAR));
	}

	@Test
	void mixMultipliesTheVolumesIntoAFiniteUnitGainAndSilencesPause()
	{
		assertEquals(0.2F, MinecraftAudioMix.effectiveGain(0.8F, 0.5F, 1.0F, 0.5F, false), 1e-6F);
		// A display at 200% is clamped back into [0,1].
		assertEquals(1.0F, MinecraftAudioMix.effectiveGain(2.0F, 1.0F, 1.0F, 1.0F, false));
		assertEquals(0.0F, MinecraftAudioMix.effectiveGain(1.0F, 1.0F, 1.0F, 1.0F, true));
		assertEquals(0.0F, MinecraftAudioMix.effectiveGain(Float.NaN, 1.0F, 1.0F, 1.0F, false));
	}
}
