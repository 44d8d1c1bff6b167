/*
 * The contract for an identified player whose load completes asynchronously through a future;
 * control methods change playback, and the state, position, duration, texture and metadata
 * accessors report it. Its close drops the checked exception of AutoCloseable.
 */
package dev.velrivo.api;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

public interface MediaPlayer extends AutoCloseable
{
	UUID id();

	CompletableFuture<Void> load(MediaSource source);

	void play();

	void pause();

	void stop();

	void seek(Duration position);

	void setLooping(boolean looping);

	void setVolume(float volume);

	PlaybackState state();

	Duration position();

	Duration duration();

	ResourceLocation texture();

	MediaMetadata metadata();

	@Override
	void close();
}
