/**
 * Stand-in for the game's HttpTexture: the PNG comes from the cache file when present, otherwise it
 * is downloaded with Java's HTTP client into that file; then the callback runs.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class HttpTexture extends AbstractTexture
{
	private static final Logger LOGGER = LogUtils.getLogger();

	private final File file;
	private final String urlString;
	private final ResourceLocation location;
	private final Runnable onDownloaded;
	private volatile NativeImage pixels;
	private CompletableFuture<?> future;

	/**
	 * processLegacySkin is ignored here; the game turns a 64x32 skin into 64x64 and clears alpha
	 * where skins need none.
	 */
	public HttpTexture(File file, String urlString, ResourceLocation location, boolean processLegacySkin, Runnable onDownloaded)
	{
		this.file = file;
		this.urlString = urlString;
		this.location = location;
		this.onDownloaded = onDownloaded;
	}

	/** Starts reading the cache file or the download; TextureManager.register calls it. */
	public void load()
	{
		if (future != null)
		{
			return;
		}
		future = CompletableFuture.runAsync(() -> {
			try
			{
				if (!file.isFile())
				{
					download();
				}
				try (InputStream input = Files.newInputStream(file.toPath()))
				{
					pixels = NativeImage.read(input);
				}
				if (onDownloaded != null)
				{
					// The callback runs on the worker thread here; the game runs it on the render
					// thread after the upload.
					onDownloaded.run();
				}
			}
			catch (IOException | InterruptedException | RuntimeException failure)
			{
				LOGGER.error("Couldn't download http texture: {}", failure.toString());
			}
		});
	}

	/** Completes once the image is read or has failed. */
	public CompletableFuture<?> future()
	{
		return future;
	}

	private void download() throws IOException, InterruptedException
	{
		HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(Duration.ofSeconds(10)).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(urlString)).timeout(Duration.ofSeconds(30)).GET().build();
		HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() / 100 != 2)
		{
			throw new IOException("HTTP " + response.statusCode() + " for " + urlString);
		}
		File parent = file.getParentFile();
		if (parent != null)
		{
			Files.createDirectories(parent.toPath());
		}
		Files.write(file.toPath(), response.body());
	}

	/** Until its image is read, the texture shows its fallback, as in the game. */
	@Override
	public NativeImage image()
	{
		NativeImage image = pixels;
		if (image == null && location != null && Minecraft.getInstance() != null)
		{
			return Minecraft.getInstance().getTextureManager().getTexture(location).image();
		}
		return image;
	}
}
