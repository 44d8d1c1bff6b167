/** Stand-in for the game's Options: the sound volumes per source (1.0 unless the host sets them). */
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundSource;

public class Options
{
	private final Map<SoundSource, Float> volumes = new ConcurrentHashMap<>();

	public float getSoundSourceVolume(SoundSource source)
	{
		return volumes.getOrDefault(source, 1.0F);
	}

	public void setSoundSourceVolume(SoundSource source, float volume)
	{
		volumes.put(source, volume);
	}
}
