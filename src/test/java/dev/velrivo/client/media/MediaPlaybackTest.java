/*
 * Runs DefaultMediaPlayer end to end on real ffmpeg processes. prepare copies ffmpeg from PATH
 * into a temporary tools root beside a deno script and a yt_dlp shell script, writes a manifest
 * with their hashes, and renders test clips with their yt-dlp JSON. Each test builds players
 * through player(), which wires the YouTube and image resolvers and hands FFmpegManager a
 * LineDouble; await polls a condition while uploading frames on the test thread. Player events
 * from the NeoForge bus land in EVENTS tagged with the player id, and events() picks out one
 * player's.
 */
package dev.velrivo.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.net.httpserver.HttpServer;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.MediaSource;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.api.event.MediaEndedEvent;
import dev.velrivo.api.event.MediaErrorEvent;
import dev.velrivo.api.event.MediaLoadedEvent;
import dev.velrivo.api.event.MediaPausedEvent;
import dev.velrivo.api.event.MediaPlayerEvent;
import dev.velrivo.api.event.MediaSessionCreatedEvent;
import dev.velrivo.api.event.MediaStartedEvent;
import dev.velrivo.api.event.MediaStoppedEvent;
import dev.velrivo.client.audio.AudioBackend;
import dev.velrivo.client.audio.AudioChunk;
import dev.velrivo.client.audio.AudioFormatInfo;
import dev.velrivo.client.audio.AudioScheduler;
import dev.velrivo.client.media.bootstrap.MediaBootstrapManager;
import dev.velrivo.client.media.decoder.DecodedVideoFrame;
import dev.velrivo.client.media.decoder.DecoderListener;
import dev.velrivo.client.media.image.ImageDownloader;
import dev.velrivo.client.media.image.ImageFormat;
import dev.velrivo.client.media.image.ImageMediaDecoder;
import dev.velrivo.client.media.image.ImageMediaResolver;
import dev.velrivo.client.media.image.ImageUrls;
import dev.velrivo.client.media.process.FFmpegManager;
import dev.velrivo.client.media.resolver.AntiBotCooldown;
import dev.velrivo.client.media.resolver.MediaResolverRegistry;
import dev.velrivo.client.media.resolver.ResolveQueue;
import dev.velrivo.client.media.resolver.YouTubeMediaResolver;
import dev.velrivo.client.media.time.PlaybackClock;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.security.UrlPolicy;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays clips and images that ffmpeg makes here through the player, its resolvers and decoders as
 * the client runtime joins them; yt-dlp is a script answering from JSON files, the sound line a
 * double that plays at a set rate.
 */
class MediaPlaybackTest
{
	@TempDir
	static Path temp;
	static Path media;
	static Path ffmpeg;
	static MediaBootstrapManager tools;
	/**
	 * Daemon threads, so a control task that never ends cannot keep the test JVM running.
	 */
	static final ExecutorService CONTROL = Executors.newCachedThreadPool(runnable ->
	{
		Thread thread = new Thread(runnable, "test-player-control");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Copy-on-write, since listeners add from player threads while tests read.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void prepare() throws Exception
	{
		// Marks this thread as the render thread, the thread await later uploads frames from.
		RenderSystem.initRenderThread();
		// texture() reaches textures through Minecraft.getInstance(), so an instance must exist
		// before any test.
		new Minecraft(temp.toFile());
		media = Files.createDirectories(temp.resolve("media"));
		Path root = temp.resolve("tools");
		// ffmpeg must be installed, since onPath throws otherwise; its bytes are copied so the
		// manifest can hash the copy.
		ffmpeg = install(root, "ffmpeg", Files.readAllBytes(onPath("ffmpeg")));
		install(root, "deno", "#!/bin/sh\necho 'deno 2.4.0 (stable)'\n".getBytes());
		// The script prints a version for --version; otherwise it takes its last argument, strips
		// everything up to v=, and prints media/<id>.json, or else the .err file's text or a Video
		// unavailable line on stderr with exit 1.
		install(root, "yt_dlp", ("#!/bin/sh\n[ \"$1\" = --version ] && { echo 2025.01.01; exit 0; }\n"
			+ "for id; do :; done\nid=${id##*v=}\n[ -f " + media + "/$id.json ] && exec cat " + media + "/$id.json\n"
			+ "cat " + media + "/$id.err >&2 2>/dev/null || echo \"ERROR: [youtube] $id: Video unavailable\" >&2\nexit 1\n").getBytes());
		StringBuilder manifest = new StringBuilder("{\"schemaVersion\":1,\"tools\":{");
		long now = System.currentTimeMillis();
		for (String key : List.of("yt_dlp", "deno", "ffmpeg"))
		{
			String sha = sha256(root.resolve(key + "/1.0/" + key));
			// Each tool gets version 1.0, its key/1.0/key path and its hash as both sha256 and
			// artifactSha256; every entry but the first, yt_dlp, is preceded by a comma.
			manifest.append(key.equals("yt_dlp") ? "" : ",").append('"').append(key).append("\":{\"version\":\"1.0\",")
				.append("\"releaseVersion\":\"1.0\",\"path\":\"").append(key).append("/1.0/").append(key).append("\",\"sha256\":\"")
				.append(sha).append("\",\"artifactSha256\":\"").append(sha).append("\",\"source\":\"test\",\"installedAt\":")
				.append(now).append(",\"lastCheckedAt\":").append(now).append('}');
		}
		Files.writeString(root.resolve("manifest.json"), manifest.append("}}"));
		// Created only after the manifest and the tools are on disk.
		tools = MediaBootstrapManager.createDefault(root, "test", false);
		// av and short carry a sine track and blue is silent, each 64 by 48 at 25 frames a second.
		clip("av", 2, "testsrc=size=64x48:rate=25", true);
		clip("short", 1, "testsrc=size=64x48:rate=25", true);
		clip("blue", 2, "color=c=0x2050e0:size=64x48:rate=25", false);
		for (var type : List.of(MediaLoadedEvent.class, MediaStartedEvent.class, MediaPausedEvent.class,
			MediaStoppedEvent.class, MediaEndedEvent.class, MediaErrorEvent.class))
		{
			listen(type);
		}
	}

	@AfterAll
	static void finish()
	{
		tools.close();
	}

	@Test
	void youTubeClipPlaysItsPictureAndSoundOnTheAudioClock() throws Exception
	{
		// Half rate and no start delay.
		var line = new LineDouble(0.5, 0);
		var player = player(line, queue());
		player.play();
		player.load(youTube("av"));
		await(player, () -> player.state() == PlaybackState.PLAYING && player.hasVideoFrame());
		long wall = System.nanoTime();
		long position = player.position().toMillis();
		Thread.sleep(800);
		long advanced = player.position().toMillis() - position;
		long elapsed = (System.nanoTime() - wall) / 1_000_000;
		// The line plays at half speed, so a position on the audio clock advances half as fast.
		assertTrue(advanced > elapsed * 0.3 && advanced < elapsed * 0.7, advanced + " ms in " + elapsed + " ms");
		// gain starts at -1, so 1 shows the player set it, and a byte count above zero shows sound
		// reached the line.
		assertTrue(line.bytes.get() > 0 && line.gain == 1F);
		int[] pixels = texture(player).pixels();
		// The uploaded texture holds the whole 64 by 48 frame.
		assertEquals(64 * 48, pixels.length);
		assertTrue(new HashSet<>(List.of(box(pixels))).size() > 8, "testsrc shows many colours");
		player.close();
	}

	@Test
	void controlsPauseResumeSeekStopLoopAndEnd() throws Exception
	{
		var line = new LineDouble(1, 0);
		var player = player(line, queue());
		// Pausing before the load makes the clip open paused.
		player.pause();
		player.load(youTube("short"));
		// Loaded paused at 0:00, the player lands in PAUSED and no stall timer can fire.
		await(player, () -> player.state() == PlaybackState.PAUSED);
		player.play();
		await(player, () -> player.state() == PlaybackState.PLAYING);
		player.pause();
		await(player, () -> player.state() == PlaybackState.PAUSED);
		long held = player.position().toMillis();
		Thread.sleep(300);
		// The position holds still for 300 ms while paused.
		assertEquals(held, player.position().toMillis());
		player.play();
		// Waits for the position to pass the held value, so resuming really moves time on.
		await(player, () -> player.state() == PlaybackState.PLAYING && player.position().toMillis() > held);
		player.seek(Duration.ofMillis(600));
		await(player, () -> player.state() == PlaybackState.PLAYING);
		// Landing within 250 ms of the 600 ms target counts.
		assertTrue(Math.abs(player.position().toMillis() - 600) < 250, "landed at " + player.position());
		player.setVolume(0.25F);
		// The gain reaches the line unchanged.
		assertEquals(0.25F, line.gain);
		player.stop();
		await(player, () -> player.state() == PlaybackState.STOPPED);
		// Stopping rewinds to zero.
		assertEquals(Duration.ZERO, player.position());
		player.setLooping(true);
		player.play();
		AtomicLong highest = new AtomicLong();
		// The loop shows as a position once above 700 ms that later reads under 400, a wrap past
		// the 1 s end.
		await(player, () -> highest.accumulateAndGet(player.position().toMillis(), Math::max) > 700
			&& player.position().toMillis() < 400);
		player.setLooping(false);
		// With looping off again the next end is ENDED.
		await(player, () -> player.state() == PlaybackState.ENDED);
		var events = events(player);
		var expected = new ArrayDeque<>(List.of("MediaLoadedEvent", "MediaPausedEvent", "MediaStartedEvent",
			"MediaPausedEvent", "MediaStartedEvent", "MediaStoppedEvent", "MediaStartedEvent", "MediaEndedEvent"));
		// Removes the head of expected whenever it equals the next event, so the names must appear
		// in this order with others allowed between; remove(null) removes nothing.
		events.forEach(event -> expected.remove(event.equals(expected.peek()) ? event : null));
		assertTrue(expected.isEmpty(), "missing " + expected + " in " + events);
		// The order check alone would accept extra stops, so the count is pinned to one.
		assertEquals(1, Collections.frequency(events, "MediaStoppedEvent"));
		player.close();
	}

	@Test
	void aPauseAndResumeWhileASoundWriteWaitsLeaveTheClockRunning() throws Exception
	{
		// A line that plays nothing keeps the scheduler's next write waiting once 100 ms are in it.
		var line = new LineDouble(0, 0);
		var clock = new PlaybackClock();
		// The scheduler runs directly on a PlaybackClock with no-op callbacks, without a player.
		var scheduler = new AudioScheduler(line, clock, () -> { }, () -> { }, failure -> { });
		scheduler.start(Duration.ZERO);
		for (int chunk = 0; chunk < 10; chunk++)
		{
			// 3,840 bytes are 20 ms at 192 bytes a millisecond, and the timestamps step by 20 ms
			// in nanoseconds.
			scheduler.enqueue(new AudioChunk(new byte[3_840], 3_840, chunk * 20_000_000L, () -> { }));
		}
		scheduler.finishInput();
		// Waits until more than 19,200 bytes, 100 ms at 192 a millisecond, have been taken.
		while (line.bytes.get() <= 100 * 192)
		{
			Thread.sleep(5);
		}
		// Gives the scheduler time to settle into that waiting write before pause and resume
		// arrive.
		Thread.sleep(100);
		scheduler.pause();
		scheduler.resume();
		// The clock must run after the resume even though the waiting write never completed.
		assertTrue(clock.running());
		scheduler.close();
	}

	@Test
	void resolveFailuresAreClassifiedAndRetriedByTheirKind() throws Exception
	{
		// One queue serves all three players, so the cooldown that busy triggers is read from it.
		var queue = queue();
		var unknown = player(new LineDouble(1, 0), queue);
		unknown.load(youTube("nothere"));
		await(unknown, () -> unknown.state() == PlaybackState.ERROR);
		assertEquals(MediaErrorCode.VIDEO_UNAVAILABLE, unknown.lastError().code());
		// An unavailable video reports -1, with no retry pending.
		assertEquals(-1L, unknown.retryRemainingNanos(System.nanoTime()));
		assertEquals(List.of("MediaErrorEvent"), events(unknown));

		// The .err file becomes the script's stderr, here a timeout.
		Files.writeString(media.resolve("flaky.err"), "ERROR: [youtube] flaky: Unable to download webpage: timed out\n");
		var flaky = player(new LineDouble(1, 0), queue);
		flaky.play();
		flaky.load(youTube("flaky"));
		await(flaky, () -> flaky.state() == PlaybackState.ERROR);
		assertEquals(MediaErrorCode.NETWORK_ERROR, flaky.lastError().code());
		long now = System.nanoTime();
		// A network error's retry is over 9 s off and due by 13 s.
		assertTrue(flaky.retryRemainingNanos(now) > Duration.ofSeconds(9).toNanos());
		assertFalse(flaky.pollRetry(now));
		assertTrue(flaky.pollRetry(now + Duration.ofSeconds(13).toNanos()));
		// The runtime reloads on a due retry; by now the site answers.
		Files.delete(media.resolve("flaky.err"));
		Files.copy(media.resolve("short.json"), media.resolve("flaky.json"));
		flaky.load(youTube("flaky"));
		await(flaky, () -> flaky.state() == PlaybackState.PLAYING);
		flaky.close();

		Files.writeString(media.resolve("busy.err"), "ERROR: [youtube] busy: HTTP Error 429: Too Many Requests\n");
		var busy = player(new LineDouble(1, 0), queue);
		busy.load(youTube("busy"));
		await(busy, () -> busy.state() == PlaybackState.ERROR);
		assertEquals(MediaErrorCode.RATE_LIMITED, busy.lastError().code());
		// A 429 starts a queue cooldown of over two minutes, and the player's retry is just as far
		// off.
		assertTrue(queue.cooldownRemainingNanos() > Duration.ofMinutes(2).toNanos());
		assertTrue(busy.retryRemainingNanos(System.nanoTime()) > Duration.ofMinutes(2).toNanos());
		unknown.close();
		busy.close();
	}

	@Test
	void videoFailingBeforeTheSoundStartsStaysAnErrorWithARetry() throws Exception
	{
		// replaceFirst swaps the first url, the video format's, for a file that does not exist.
		Files.writeString(media.resolve("broken.json"), Files.readString(media.resolve("av.json"))
			.replaceFirst("\"url\": *\"[^\"]*\"", "\"url\":\"file:///nonexistent/missing.mp4\""));
		// The line is slow to start, so the video process has failed before the sound plays.
		var line = new LineDouble(1, 500);
		var player = player(line, queue());
		player.play();
		player.load(youTube("broken"));
		await(player, () -> player.state() == PlaybackState.ERROR);
		// Waiting past the 500 ms start delay shows that the late sound does not pull the player
		// out of ERROR.
		Thread.sleep(1_200);
		assertEquals(PlaybackState.ERROR, player.state());
		assertEquals(MediaErrorCode.DECODER_FAILED, player.lastError().code());
		assertTrue(player.retryRemainingNanos(System.nanoTime()) > 0);
		player.close();
	}

	@Test
	void sessionsWithOneKeyShareAPlayerUntilTheLastRelease() throws Exception
	{
		// Closing the manager at the end of the try releases whatever is still held.
		try (var manager = new MediaSessionManager(tools))
		{
			AtomicInteger created = new AtomicInteger();
			// Counts sessions created: two keys give two, and the repeated acquire gives none.
			NeoForge.EVENT_BUS.addListener(MediaSessionCreatedEvent.class, event -> created.incrementAndGet());
			var key = new MediaSessionKey(youTube("blue"), UUID.randomUUID(), MediaQuality.AUTO, MediaQuality.P720);
			var first = manager.acquire(key);
			var second = manager.acquire(key);
			// Same source and qualities but a new random UUID, which is enough for a separate
			// player.
			var other = manager.acquire(new MediaSessionKey(youTube("blue"), UUID.randomUUID(), MediaQuality.AUTO,
				MediaQuality.P720));
			assertSame(first.player(), second.player());
			assertNotSame(first.player(), other.player());
			// Only the first acquire of a key is primary.
			assertTrue(first.primaryAcquisition() && !second.primaryAcquisition());
			assertEquals(2, created.get());
			var player = first.player();
			player.play();
			player.load(youTube("blue"));
			// A silent clip runs on the video clock; no sound line is opened for it.
			await(player, () -> player.state() == PlaybackState.PLAYING && player.position().toMillis() > 300);
			// The centre pixel of the 64 by 48 frame.
			assertColour(texture(player).getPixelRGBA(32, 24), 0x20, 0x50, 0xE0);
			first.close();
			// One holder is released, the other still holds, and playback goes on.
			assertEquals(PlaybackState.PLAYING, player.state());
			second.close();
			// The last release stops the shared player.
			assertEquals(PlaybackState.STOPPED, player.state());
			// other's session is never released, so one stays active.
			assertEquals(1, manager.activeSessionCount());
			// A released player refuses further control with IllegalStateException.
			assertThrows(IllegalStateException.class, player::play);
		}
	}

	@Test
	void imagesShowAtTheirSizeAnimateWithoutSoundAndComeFromTheCache() throws Exception
	{
		Path site = Files.createDirectories(temp.resolve("site"));
		make("-f lavfi -i color=c=red:size=40x30 -frames:v 1", site.resolve("still.png"));
		make("-f lavfi -i color=c=blue:size=40x30 -frames:v 1", site.resolve("still.jpg"));
		make("-f lavfi -i testsrc=size=40x30:rate=10:duration=1", site.resolve("moving.gif"));
		// moving.mp4 carries a sine track, yet the check below finds no line opened.
		make("-f lavfi -i testsrc=size=40x30:rate=10:duration=1 -f lavfi -i sine=duration=1 -shortest -pix_fmt yuv420p",
			site.resolve("moving.mp4"));
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes any free port; the handler serves site files by request path and counts
		// requests.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			requests.incrementAndGet();
			// substring(1) drops the leading slash to get the file name.
			byte[] body = Files.readAllBytes(site.resolve(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			var line = new LineDouble(1, 0);
			var still = player(line, queue());
			still.play();
			still.load(MediaSource.of(base + "still.png"));
			await(still, () -> still.state() == PlaybackState.PLAYING && still.hasVideoFrame());
			assertTrue(still.isImage());
			assertColour(texture(still).getPixelRGBA(20, 15), 0xFF, 0, 0);
			still.load(MediaSource.of(base + "still.jpg"));
			// The low byte is red, so waiting for it to fall below 0x20 waits for the red PNG to
			// be replaced.
			await(still, () -> still.hasVideoFrame() && (texture(still).getPixelRGBA(20, 15) & 0xFF) < 0x20);
			assertColour(texture(still).getPixelRGBA(20, 15), 0, 0, 0xFF);
			// The texture takes the image's own 40-pixel width.
			assertEquals(40, texture(still).getWidth());
			for (String name : List.of("moving.gif", "moving.mp4"))
			{
				var moving = player(line, queue());
				moving.play();
				moving.load(MediaSource.of(base + name));
				var seen = new HashSet<Integer>();
				// 2.5 s is well past the one-second animation, so frames must keep coming from a
				// loop.
				long until = System.nanoTime() + Duration.ofMillis(2_500).toNanos();
				while (System.nanoTime() < until)
				{
					if (moving.uploadNextFrame())
					{
						// Hashing each uploaded frame's pixels counts distinct pictures.
						seen.add(java.util.Arrays.hashCode(texture(moving).pixels()));
					}
					Thread.sleep(10);
				}
				// Ten frames a second for one second, played on past the end: it loops.
				assertTrue(seen.size() >= 8 && moving.state() == PlaybackState.PLAYING, name + ": " + seen.size());
				moving.close();
			}
			assertFalse(line.opened, "images play no sound");
			// One decoder reopened on another still decodes that one too, here read from its address.
			var decoder = new ImageMediaDecoder(ffmpeg, new PlaybackClock(), DecoderListener.NO_OP);
			for (String name : List.of("still.png", "still.jpg"))
			{
				// Stopping before each open lets one decoder take the next source.
				decoder.stop();
				decoder.open(new ResolvedMedia(MediaSource.of(base + name), URI.create(base + name), null,
					new MediaMetadata(name, Duration.ZERO, 40, 30, 0, ImageMediaDecoder.IMAGE_CODEC, "", null, false), "", null));
				decoder.start();
				DecodedVideoFrame frame;
				long until = System.nanoTime() + Duration.ofSeconds(5).toNanos();
				// Polls for up to five seconds; the failure message includes the decoder state.
				while ((frame = decoder.pollVideoFrame()) == null)
				{
					assertTrue(System.nanoTime() < until, "no frame of " + name + " in " + decoder.state());
					Thread.sleep(10);
				}
				// RGBA bytes: the PNG is red, the JPEG blue.
				assertEquals(name.endsWith(".png"), (frame.pixels().get(0) & 0xFF) > 0xC0, name);
				frame.close();
			}
			decoder.close();
			// Same 1 << 20 byte limit (1 MiB) and 5 s timeout as in player(), with its own cache
			// directory.
			var downloader = new ImageDownloader(temp.resolve("cache"), uri -> List.of(), 1 << 20, Duration.ofSeconds(5));
			URI address = URI.create(base + "still.png");
			// The first download fetches; the second comes from the cache without reaching the
			// server.
			assertFalse(downloader.download(address).cacheHit());
			int served = requests.get();
			assertTrue(downloader.download(address).cacheHit());
			assertEquals(served, requests.get());
			// The request goes to the address that the guard checked, not to a second lookup of the name.
			var pinned = new ImageDownloader(temp.resolve("pinned"), uri -> List.of(InetAddress.getLoopbackAddress()), 1 << 20,
				Duration.ofSeconds(5));
			// A .invalid name can never resolve, so getting a PNG back proves the request went to
			// the loopback address the lookup function supplied.
			assertEquals(ImageFormat.PNG, pinned.download(URI.create(base.replace("127.0.0.1", "images.invalid") + "still.png")).format());
		}
		finally
		{
			server.stop(0);
		}
		var guard = ImageDownloader.strictGuard();
		// The strict guard blocks a loopback address with URL_BLOCKED and refuses the plain http
		// address too.
		var local = assertThrows(MediaException.class, () -> guard.check(URI.create("https://127.0.0.1/still.png")));
		assertEquals(MediaErrorCode.URL_BLOCKED, local.code());
		assertThrows(MediaException.class, () -> guard.check(URI.create("http://203.0.113.7/still.png")));
		// A direct image address comes back from parseImgur unchanged.
		assertEquals(URI.create("https://i.imgur.com/AbC123"),
			ImageUrls.parseImgur(URI.create("https://i.imgur.com/AbC123")).directUri());
	}

	private static DefaultMediaPlayer player(AudioBackend line, ResolveQueue queue)
	{
		var resolvers = new MediaResolverRegistry();
		// Only youtube.com and youtu.be pass the URL policy.
		resolvers.register(new YouTubeMediaResolver(tools, new UrlPolicy(List.of("youtube.com", "youtu.be"))));
		resolvers.register(new ImageMediaResolver(
			new ImageDownloader(temp.resolve("images"), uri -> List.of(), 1 << 20, Duration.ofSeconds(5)), () -> ffmpeg));
		// FFmpegManager gets the line through a supplier, so every player built with one
		// LineDouble shares it.
		return new DefaultMediaPlayer(resolvers, new FFmpegManager(tools, () -> line), CONTROL, queue,
			MediaQuality.AUTO, MediaQuality.P720, 30);
	}

	private static ResolveQueue queue()
	{
		// A fresh queue per call, so one test's cooldown does not reach another unless the queue
		// is shared.
		return new ResolveQueue(2, new AntiBotCooldown(Duration.ofMinutes(3).toNanos(), Duration.ofMinutes(15).toNanos()),
			System::nanoTime);
	}

	private static MediaSource youTube(String id)
	{
		return MediaSource.of("https://www.youtube.com/watch?v=" + id);
	}

	/** Polls up to ten seconds, uploading frames on this (render) thread as the renderer does. */
	private static void await(DefaultMediaPlayer player, BooleanSupplier condition) throws InterruptedException
	{
		long until = System.nanoTime() + Duration.ofSeconds(10).toNanos();
		while (!condition.getAsBoolean())
		{
			// The failure message names where the player stuck: state, position and last error.
			assertTrue(System.nanoTime() < until, "timed out in " + player.state() + " at " + player.position()
				+ ", error " + player.lastError());
			// Uploading here is what moves decoded frames into the texture the assertions read.
			player.uploadNextFrame();
			Thread.sleep(10);
		}
	}

	private static NativeImage texture(DefaultMediaPlayer player)
	{
		AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(player.texture());
		return texture.image();
	}

	/** Compares an ABGR texture pixel with a colour, allowing for the YUV round trip. */
	private static void assertColour(int abgr, int red, int green, int blue)
	{
		// The low byte is red, then green, then blue; each may be off by up to 23.
		assertTrue(Math.abs((abgr & 0xFF) - red) < 24 && Math.abs((abgr >> 8 & 0xFF) - green) < 24
			&& Math.abs((abgr >> 16 & 0xFF) - blue) < 24, Integer.toHexString(abgr));
	}

	private static Integer[] box(int[] pixels)
	{
		// Boxed so the pixels can fill a HashSet of colours.
		return java.util.Arrays.stream(pixels).boxed().toArray(Integer[]::new);
	}

	private static List<String> events(DefaultMediaPlayer player)
	{
		// The trailing space keeps one id from matching another that begins with it.
		String prefix = player.id() + " ";
		return EVENTS.stream().filter(event -> event.startsWith(prefix)).map(event -> event.substring(prefix.length())).toList();
	}

	private static <T extends MediaPlayerEvent> void listen(Class<T> type)
	{
		// One listener per type, so the recorded name is the registered type rather than the
		// event's runtime class.
		NeoForge.EVENT_BUS.addListener(type, event -> EVENTS.add(event.player().id() + " " + type.getSimpleName()));
	}

	/** Writes a clip and the JSON yt-dlp gives for it: video and audio formats as file URLs. */
	private static void clip(String id, int seconds, String picture, boolean sound) throws Exception
	{
		Path file = media.resolve(id + ".mp4");
		// The duration goes into each lavfi source, and -shortest trims to the shorter stream when
		// there is sound.
		make("-f lavfi -i " + picture + ":duration=" + seconds + (sound ? " -f lavfi -i sine=duration=" + seconds : "")
			+ " -pix_fmt yuv420p -shortest", file);
		String url = file.toUri().toString();
		// The one mp4 URL serves both as the video-only format and, for sound clips, as the
		// audio-only one.
		Files.writeString(media.resolve(id + ".json"), "{\"title\":\"" + id + "\",\"duration\":" + seconds
			+ ",\"requested_formats\":[{\"url\": \"" + url + "\",\"vcodec\":\"avc1\",\"acodec\":\"none\",\"width\":64,"
			+ "\"height\":48,\"fps\":25}" + (sound ? ",{\"url\":\"" + url + "\",\"vcodec\":\"none\",\"acodec\":\"mp4a\"}" : "")
			+ "]}");
	}

	private static void make(String input, Path output) throws Exception
	{
		var command = new ArrayList<>(List.of(ffmpeg.toString(), "-v", "error", "-y"));
		// Splitting on single spaces means no argument may itself contain a space.
		command.addAll(List.of(input.split(" ")));
		command.add(output.toString());
		var process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String log = new String(process.getInputStream().readAllBytes());
		// ffmpeg's merged output becomes the failure message when the exit code is not 0.
		assertEquals(0, process.waitFor(), log);
	}

	private static Path install(Path root, String key, byte[] content) throws Exception
	{
		// key/1.0/key matches the path written into the manifest.
		Path file = Files.createDirectories(root.resolve(key + "/1.0")).resolve(key);
		Files.write(file, content);
		// POSIX permissions, so these tests need a POSIX file system.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
		return file;
	}

	private static Path onPath(String name)
	{
		// Returns the first executable match in PATH order.
		for (String directory : System.getenv("PATH").split(File.pathSeparator))
		{
			if (Files.isExecutable(Path.of(directory, name)))
			{
				return Path.of(directory, name);
			}
		}
		throw new IllegalStateException(name + " is not installed");
	}

	private static String sha256(Path file) throws Exception
	{
		// Reads the whole file at once but gives the same lower-case hex as FileIntegrity.sha256.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
	}

	/** A sound line that plays what it is given at a set rate, and may be slow to start. */
	static final class LineDouble implements AudioBackend
	{
		/**
		 * Total bytes accepted by enqueue; flush never subtracts from it.
		 */
		final AtomicLong bytes = new AtomicLong();
		final double rate;
		final long startDelayMillis;
		volatile boolean opened;
		/**
		 * -1 until setGain is first called.
		 */
		volatile float gain = -1F;
		/**
		 * playedNanos banks play time up to the last pause; playingSince marks the current run's
		 * start, or -1 when not running.
		 */
		private long playedNanos;
		private long playingSince = -1L;

		LineDouble(double rate, long startDelayMillis)
		{
			this.rate = rate;
			this.startDelayMillis = startDelayMillis;
		}

		@Override
		public void open(AudioFormatInfo format)
		{
			opened = true;
		}

		@Override
		public void enqueue(AudioChunk chunk) throws InterruptedException
		{
			// Like a line with 100 ms of room: a write waits until the earlier audio has played.
			while (bytes.get() * 1_000L / 192L - playedMicroseconds() > 100_000L)
			{
				Thread.sleep(5);
			}
			// Bytes count as written only after the wait.
			bytes.addAndGet(chunk.length());
		}

		@Override
		public void play()
		{
			try
			{
				// The delay runs outside the lock, so playedMicroseconds can still answer
				// meanwhile.
				Thread.sleep(startDelayMillis);
			}
			catch (InterruptedException interrupted)
			{
				Thread.currentThread().interrupt();
			}
			synchronized (this)
			{
				// A play while already running keeps the first start time.
				if (playingSince < 0)
				{
					playingSince = System.nanoTime();
				}
			}
		}

		@Override
		public synchronized void pause()
		{
			// Banks the time so far; when not running it adds nothing.
			playedNanos = played();
			playingSince = -1L;
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void drain()
		{
			// 192 bytes are one millisecond of 48 kHz stereo s16.
			while (playedMicroseconds() < bytes.get() * 1_000L / 192L && !Thread.currentThread().isInterrupted())
			{
				// With rate 0 nothing plays, so once anything was written this returns only when
				// the thread is interrupted.
				Thread.onSpinWait();
			}
		}

		@Override
		public void setGain(float gain)
		{
			this.gain = gain;
		}

		@Override
		public synchronized long playedMicroseconds()
		{
			// Nanoseconds to microseconds.
			return played() / 1_000L;
		}

		private long played()
		{
			// Wall time since the start, scaled by rate: at 0.5, 800 ms of wall time count as 400
			// ms played.
			return playedNanos + (playingSince < 0 ? 0L : (long) ((System.nanoTime() - playingSince) * rate));
		}

		@Override
		public void close()
		{
		}
	}
}
