/*
 * Plays one media source by running two external FFmpeg processes, one that writes raw RGBA video
 * frames to stdout and one that writes 48 kHz stereo 16-bit PCM audio, and handing their output to
 * a video scheduler and an audio scheduler. A single-threaded control executor serialises start,
 * seek, pause, resume, stop and close. Each start or seek builds a new pipeline of daemon worker
 * threads that are tagged with a generation number, and any worker whose generation is no longer
 * current stops touching shared state. The audio scheduler drives the playback clock when the
 * source has audio. Otherwise the video decoder starts and holds the clock. A watchdog thread
 * restarts the pipeline when buffering stops making progress.
 */
package dev.velrivo.client.media.decoder;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.client.audio.AudioBackend;
import dev.velrivo.client.audio.AudioBufferPool;
import dev.velrivo.client.audio.AudioChunk;
import dev.velrivo.client.audio.AudioFormatInfo;
import dev.velrivo.client.audio.AudioScheduler;
import dev.velrivo.client.media.buffer.BufferPolicy;
import dev.velrivo.client.media.buffer.BufferingReason;
import dev.velrivo.client.media.process.AsyncCloser;
import dev.velrivo.client.media.process.ManagedProcess;
import dev.velrivo.client.media.stats.MediaPlaybackStats;
import dev.velrivo.client.media.sync.AvSyncConfig;
import dev.velrivo.client.media.sync.AvSyncController;
import dev.velrivo.client.media.sync.VideoScheduler;
import dev.velrivo.client.media.time.PlaybackClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegMediaDecoder implements MediaDecoder {
	private static final int VIDEO_QUEUE_CAPACITY =
			BufferPolicy.VIDEO.queueCapacity();
	/**
	 * Size of each PCM buffer read from the audio process. decodeAudio trims every read down to
	 * whole sample frames, so a partial frame at the end of a chunk is dropped.
	 */
	private static final int AUDIO_CHUNK_BYTES = 3_840;
	/**
	 * Captures the pts_time value that the showinfo filter logs for each frame. The value is in
	 * seconds and may carry a sign or an exponent.
	 */
	private static final Pattern SHOWINFO_PTS =
			Pattern.compile("pts_time:([+\\-0-9.eE]+)");
	private final Path ffmpeg;
	private final Supplier<AudioBackend> audioBackendFactory;
	private final PlaybackClock clock;
	private final DecoderListener listener;
	private final MediaPlaybackStats stats = new MediaPlaybackStats();
	private final ExecutorService controlExecutor;
	/**
	 * Starts as CLOSED until open moves it to OPENING. Every change goes through transition, which
	 * also notifies the listener.
	 */
	private final AtomicReference<DecoderState> state =
			new AtomicReference<>(DecoderState.CLOSED);
	/**
	 * Pipeline identity. Worker threads capture the value they were started with, and
	 * stopPipeline, restart and fail each increment it, so older workers see isCurrent turn false
	 * and exit.
	 */
	private final AtomicLong generation = new AtomicLong();
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Counts watchdog restarts since the last PLAYING transition. transition resets it to zero,
	 * and a third stalled recovery fails playback.
	 */
	private final AtomicLong watchdogRecoveries = new AtomicLong();
	/**
	 * Guards paused for the waitWhilePaused handshake. Every path that clears paused notifies on
	 * it, so blocked workers wake up.
	 */
	private final Object pauseMonitor = new Object();
	private volatile ResolvedMedia media;
	/**
	 * Created before any start so that pollVideoFrame, statistics and stopPipeline always have a
	 * scheduler. restart replaces it with a fresh one for each pipeline.
	 */
	private volatile VideoScheduler videoScheduler =
			new VideoScheduler(
					VIDEO_QUEUE_CAPACITY,
					new AvSyncController(AvSyncConfig.defaults()));
	private volatile AudioScheduler audioScheduler;
	private volatile AudioBackend audioBackend;
	private volatile ManagedProcess videoProcess;
	private volatile ManagedProcess audioProcess;
	private volatile boolean paused;
	private volatile float volume = 1F;
	private volatile BufferingReason bufferingReason =
			BufferingReason.NONE;
	/**
	 * Wall-clock times of the last decoded video frame or audio chunk. The watchdog and
	 * pollVideoFrame compare them with System.nanoTime to detect stalls. restart and resume
	 * refresh them.
	 */
	private volatile long lastPipelineProgressNanos =
			System.nanoTime();
	private volatile long lastVideoProgressNanos =
			System.nanoTime();
	private volatile long lastAudioProgressNanos =
			System.nanoTime();
	/**
	 * Remembers whether pause interrupted PLAYING or a buffering or seeking state. resume
	 * therefore returns to PLAYING only if playback was already playing.
	 */
	private volatile DecoderState stateBeforePause = DecoderState.PLAYING;
	/**
	 * Tells decodeVideo whether, when video is the master, the clock must first be started at the
	 * seek position, or only released from a buffering hold.
	 */
	private volatile boolean videoMasterStarted;
	/**
	 * Chooses whether video commands carry the hardware acceleration arguments. handleProcessExit
	 * clears it after a failed hardware run, so the fallback lasts for the rest of this decoder's
	 * life.
	 */
	private volatile boolean hardwareDecoding;

	public FFmpegMediaDecoder(
			Path ffmpeg,
			Supplier<AudioBackend> audioBackendFactory,
			PlaybackClock clock,
			DecoderListener listener) {
		this(ffmpeg, audioBackendFactory, clock, listener, false);
	}

	public FFmpegMediaDecoder(
			Path ffmpeg,
			Supplier<AudioBackend> audioBackendFactory,
			PlaybackClock clock,
			DecoderListener listener,
			boolean hardwareDecoding) {
		this.hardwareDecoding =
				hardwareDecoding;
		this.ffmpeg = Objects.requireNonNull(ffmpeg, "ffmpeg")
				.toAbsolutePath()
				.normalize();
		this.audioBackendFactory = Objects.requireNonNull(
				audioBackendFactory,
				"audioBackendFactory");
		this.clock = Objects.requireNonNull(clock, "clock");
		this.listener = Objects.requireNonNull(listener, "listener");
		// The single control thread runs every pipeline restart and stop in submission order, so
		// two restarts can never build pipelines at the same time.
		controlExecutor = Executors.newSingleThreadExecutor(
				runnable -> daemonThread(
						runnable,
						"velrivo-decoder-control"));
	}

	@Override
	public void open(ResolvedMedia media) {
		Objects.requireNonNull(media, "media");
		// Video dimensions are required because they size the frame pool and the scale filter in
		// the FFmpeg command.
		if (media.metadata().width() <= 0
				|| media.metadata().height() <= 0) {
			throw new IllegalArgumentException(
					"Resolved media must contain video dimensions");
		}
		this.media = media;
		transition(DecoderState.OPENING);
	}

	@Override
	public void start() {
		// Records the buffering state on the caller's thread, then rebuilds the pipeline from
		// position zero on the control executor.
		submitRestart(Duration.ZERO, DecoderState.BUFFERING);
	}

	@Override
	public void pause() {
		// As in stop: after close the control executor takes no more tasks.
		if (closed.get()) {
			return;
		}
		// The state is checked again on the control thread, because a queued restart or stop may
		// have changed it since the call.
		controlExecutor.execute(() -> {
			DecoderState currentState = state.get();
			if (closed.get()
					|| currentState != DecoderState.PLAYING
					&& currentState != DecoderState.BUFFERING
					&& currentState != DecoderState.SEEKING) {
				return;
			}
			// Workers are not interrupted. They block at the top of their next loop in
			// waitWhilePaused.
			stateBeforePause = currentState;
			paused = true;
			AudioScheduler currentAudio = audioScheduler;
			// When an audio scheduler exists, pausing goes through it rather than pausing the
			// clock directly.
			if (currentAudio != null) {
				currentAudio.pause();
			} else {
				clock.pause();
			}
			transition(DecoderState.PAUSED);
		});
	}

	@Override
	public void resume() {
		if (closed.get()) {
			return;
		}
		// Only a PAUSED decoder resumes. Other states leave the call with no effect.
		controlExecutor.execute(() -> {
			if (closed.get() || state.get() != DecoderState.PAUSED) {
				return;
			}
			synchronized (pauseMonitor) {
				paused = false;
				pauseMonitor.notifyAll();
			}
			// Time spent paused is no stall, so the watchdog measures progress from here.
			lastPipelineProgressNanos = System.nanoTime();
			lastVideoProgressNanos = lastPipelineProgressNanos;
			lastAudioProgressNanos = lastPipelineProgressNanos;
			AudioScheduler currentAudio = audioScheduler;
			if (currentAudio != null) {
				currentAudio.resume();
			} else {
				clock.resume();
			}
			// A pause taken during BUFFERING or SEEKING comes back as BUFFERING, and the
			// schedulers then report PLAYING once they have refilled.
			transition(stateBeforePause == DecoderState.PLAYING
					? DecoderState.PLAYING
					: DecoderState.BUFFERING);
		});
	}

	@Override
	public void seek(Duration position) {
		Objects.requireNonNull(position, "position");
		if (position.isNegative()) {
			throw new IllegalArgumentException(
					"Seek position cannot be negative");
		}
		// A seek is a full restart: FFmpeg is relaunched with -ss at the new position.
		submitRestart(position, DecoderState.SEEKING);
	}

	@Override
	public void stop() {
		if (closed.get()) {
			return;
		}
		controlExecutor.execute(() -> {
			stopPipeline();
			// Pausing and then seeking to zero leaves the clock at the start and not running once
			// STOPPED is reported.
			clock.pause();
			clock.seek(Duration.ZERO);
			transition(DecoderState.STOPPED);
		});
	}

	@Override
	public DecoderState state() {
		return state.get();
	}

	@Override
	public DecodedVideoFrame pollVideoFrame() {
		// The clock position picks which queued frame is due. Frame statistics record how far each
		// displayed frame is from that master time.
		long master = clock.positionNanos();
		DecodedVideoFrame frame =
				videoScheduler.pollForPresentation(master);
		if (frame != null) {
			stats.displayedFrame(
					frame.presentationNanos(),
					master);
		} else if (audioScheduler == null
				&& state.get() == DecoderState.PLAYING
				&& System.nanoTime() - lastVideoProgressNanos
				> Duration.ofMillis(500L).toNanos()) {
			// Without an audio master, a stalled video queue means the clock must wait
			clock.beginBuffering();
			beginBuffering(BufferingReason.VIDEO_QUEUE_EMPTY);
			transition(DecoderState.BUFFERING);
		}
		return frame;
	}

	@Override
	public boolean consumeResyncRequest() {
		return videoScheduler.consumeResyncRequest();
	}

	@Override
	public void setVolume(float volume) {
		if (!Float.isFinite(volume)) {
			throw new IllegalArgumentException("Volume must be finite");
		}
		// NaN and infinite values are rejected. Finite values are clamped, for example 1.7 becomes
		// 1.0 and -0.2 becomes 0.0. The stored value is also applied to any backend that
		// startAudio creates later.
		this.volume = Math.max(0F, Math.min(1F, volume));
		AudioBackend current = audioBackend;
		if (current != null) {
			current.setGain(this.volume);
		}
	}

	@Override
	public MediaPlaybackStats.Snapshot statistics() {
		AudioScheduler currentAudio = audioScheduler;
		ResolvedMedia currentMedia = media;
		// Before media is opened, the frame rate is 0, and that is what bufferedNanos receives.
		double fps = currentMedia == null
				? 0D
				: currentMedia.metadata().framesPerSecond();
		ManagedProcess video = videoProcess;
		ManagedProcess audio = audioProcess;
		return stats.snapshot(
				videoScheduler.droppedFrames(),
				videoScheduler.heldFrames(),
				videoScheduler.underflowCount(),
				currentAudio == null
						? 0L
						: currentAudio.underflowCount(),
				videoScheduler.depth(),
				currentAudio == null ? 0 : currentAudio.depth(),
				videoScheduler.bufferedNanos(fps),
				currentAudio == null
						? 0L
						: currentAudio.bufferedNanos(),
				video != null && video.isAlive(),
				audio != null && audio.isAlive());
	}

	@Override
	public BufferingReason bufferingReason() {
		return bufferingReason;
	}

	@Override
	public void recordTextureUpload(long durationNanos) {
		stats.textureUpload(durationNanos);
	}

	@Override
	public void close() {
		// compareAndSet lets only the first call run the shutdown. Setting closed first also makes
		// isCurrent false for every worker.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		// Queued before shutdown, so this final stop still runs after any restart already waiting
		// on the executor.
		controlExecutor.execute(() -> {
			stopPipeline();
			transition(DecoderState.CLOSED);
		});
		controlExecutor.shutdown();
		// The wait for termination happens off the caller's thread, and the executor is forced
		// down after five seconds or on interrupt.
		AsyncCloser.run(() -> {
			try {
				if (!controlExecutor.awaitTermination(
						5,
						TimeUnit.SECONDS)) {
					controlExecutor.shutdownNow();
				}
			} catch (InterruptedException interrupted) {
				controlExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		});
	}

	private void submitRestart(
			Duration position,
			DecoderState initialState) {
		if (closed.get()) {
			return;
		}
		// Only a SEEKING request is labelled SEEKING. Every other initial state counts as initial
		// buffering.
		BufferingReason reason = initialState == DecoderState.SEEKING
				? BufferingReason.SEEKING
				: BufferingReason.INITIAL_BUFFERING;
		beginBuffering(reason);
		transition(initialState);
		// A restart is counted only when a previous pipeline still has a process. The first start
		// is not counted.
		if (videoProcess != null || audioProcess != null) {
			stats.ffmpegRestart();
		}
		controlExecutor.execute(() -> restart(position));
	}

	private void restart(Duration position) {
		ResolvedMedia currentMedia = media;
		if (currentMedia == null) {
			fail(new MediaException(
					MediaErrorCode.DECODER_FAILED,
					"Decoder was started before media was opened"));
			return;
		}
		// The old pipeline is torn down first, and its generation bump invalidates its workers.
		// The closed check that follows covers a close that arrived meanwhile.
		stopPipeline();
		if (closed.get()) {
			return;
		}
		// This second increment gives the new workers a generation that no earlier worker holds.
		long currentGeneration = generation.incrementAndGet();
		paused = false;
		videoMasterStarted = false;
		// A fresh scheduler per pipeline keeps frames and sync state from a previous position out
		// of the new one.
		VideoScheduler newVideoScheduler =
				new VideoScheduler(
						VIDEO_QUEUE_CAPACITY,
						new AvSyncController(AvSyncConfig.defaults()));
		videoScheduler = newVideoScheduler;
		lastPipelineProgressNanos = System.nanoTime();
		lastVideoProgressNanos = lastPipelineProgressNanos;
		lastAudioProgressNanos = lastPipelineProgressNanos;
		transition(DecoderState.BUFFERING);
		// Audio is expected unless the codec string is blank or "none", in any letter case.
		boolean audioExpected =
				!currentMedia.metadata().audioCodec().isBlank()
				&& !currentMedia.metadata()
				.audioCodec().equalsIgnoreCase("none");
		try {
			// Audio starts before video, so audioScheduler is already set when video frames begin
			// to arrive.
			if (audioExpected) {
				startAudio(currentMedia, position, currentGeneration);
			}
			// Video drives the clock only when there is no audio track
			startVideo(
					currentMedia,
					position,
					currentGeneration,
					!audioExpected,
					newVideoScheduler);
			startWatchdog(currentGeneration);
		} catch (IOException | MediaException failure) {
			fail(failure instanceof MediaException mediaFailure
					? mediaFailure
					: new MediaException(
					MediaErrorCode.DECODER_FAILED,
					"Unable to start FFmpeg",
					failure));
			// Failure cleanup runs after fail. Any processes or schedulers that started before the
			// error are closed, and fail's generation bump has already stopped their workers.
			stopPipeline();
		}
	}

	private void startVideo(
			ResolvedMedia currentMedia,
			Duration position,
			long currentGeneration,
			boolean videoIsMaster,
			VideoScheduler targetScheduler)
			throws IOException {
		int width = currentMedia.metadata().width();
		int height = currentMedia.metadata().height();
		// The pool holds two more buffers than the scheduler queue. When every buffer is in use,
		// acquire times out and decodeVideo loops to recheck the generation.
		VideoFramePool pool =
				new VideoFramePool(
						width,
						height,
						VIDEO_QUEUE_CAPACITY + 2);
		// Carries one parsed PTS per frame from the stderr reader to the stdout reader. When it is
		// full, the stderr reader waits, retrying every 250 ms.
		ArrayBlockingQueue<Long> timestamps =
				new ArrayBlockingQueue<>(64);
		ManagedProcess process = ManagedProcess.start(
				videoCommand(currentMedia, position, width, height));
		videoProcess = process;
		stats.processPid(process.pid());
		VelriVoMod.LOGGER.debug(
				"Local FFmpeg video decoder started: pid={}, positionMs={}, dimensions={}x{}",
				process.pid(),
				position.toMillis(),
				width,
				height);
		// Both the timestamp reader and the frame reader capture the same process, queue and
		// generation, so they pair frames only with timestamps from the same run.
		Thread stderr = daemonThread(
				() -> parseVideoTimestamps(
						process,
						position,
						timestamps,
						currentGeneration),
				"velrivo-ffmpeg-video-log");
		Thread stdout = daemonThread(
				() -> decodeVideo(
						process.stdout(),
						pool,
						timestamps,
						currentMedia,
						position,
						currentGeneration,
						videoIsMaster,
						targetScheduler),
				"velrivo-ffmpeg-video");
		stderr.start();
		stdout.start();
	}

	private void startAudio(
			ResolvedMedia currentMedia,
			Duration position,
			long currentGeneration)
			throws IOException, MediaException {
		AudioBackend backend = audioBackendFactory.get();
		// The backend is opened with the same sample rate, channel count and sample format that
		// audioCommand asks FFmpeg to produce.
		backend.open(AudioFormatInfo.PCM_S16LE_48K_STEREO);
		backend.setGain(volume);
		audioBackend = backend;
		// Every callback given to the scheduler checks the generation, so events from a replaced
		// pipeline cannot change the state. The callbacks move the state to PLAYING, to ENDED, to
		// an error, or to BUFFERING with the reason supplied.
		AudioScheduler scheduler = new AudioScheduler(
				backend,
				clock,
				() -> {
					VelriVoMod.LOGGER.debug(
							"Local audio playback started: generation={}, positionMs={}",
							currentGeneration,
							clock.position().toMillis());
					transitionIfGeneration(
							currentGeneration,
							DecoderState.PLAYING);
				},
				() -> transitionIfGeneration(
						currentGeneration,
						DecoderState.ENDED),
				this::fail,
				reason -> {
					if (isCurrent(currentGeneration)) {
						beginBuffering(reason);
						transition(DecoderState.BUFFERING);
					}
				},
				() -> transitionIfGeneration(
						currentGeneration,
						DecoderState.PLAYING));
		// audioScheduler is published before the process starts, so pause, resume and statistics
		// already see it.
		audioScheduler = scheduler;
		ManagedProcess process = ManagedProcess.start(
				audioCommand(currentMedia, position));
		audioProcess = process;
		VelriVoMod.LOGGER.debug(
				"Local FFmpeg audio decoder started: pid={}, positionMs={}, format=pcm_s16le/48000/stereo",
				process.pid(),
				position.toMillis());
		// The scheduler is started at the seek position before any audio chunk is read.
		scheduler.start(position);
		Thread stderr = daemonThread(
				() -> drainLog(
						process,
						"audio",
						currentGeneration),
				"velrivo-ffmpeg-audio-log");
		Thread stdout = daemonThread(
				() -> decodeAudio(
						process.stdout(),
						scheduler,
						position,
						currentGeneration),
				"velrivo-ffmpeg-audio");
		stderr.start();
		stdout.start();
	}

	private void decodeVideo(
			InputStream stream,
			VideoFramePool pool,
			ArrayBlockingQueue<Long> timestamps,
			ResolvedMedia currentMedia,
			Duration startPosition,
			long currentGeneration,
			boolean videoIsMaster,
			VideoScheduler targetScheduler) {
		byte[] copyBuffer = new byte[64 * 1_024];
		long frameIndex = 0L;
		boolean warnedMissingPts = false;
		try {
			while (isCurrent(currentGeneration)) {
				waitWhilePaused();
				long decodeStartedNanos = System.nanoTime();
				// The 250 ms timeout keeps the loop returning to its generation check when the
				// scheduler is holding every pool buffer.
				ByteBuffer pixels = pool.acquire(
						250L,
						TimeUnit.MILLISECONDS);
				if (pixels == null) {
					continue;
				}
				int bytes = readFrame(
						stream,
						pixels,
						pool.frameBytes(),
						copyBuffer);
				// Zero bytes means FFmpeg ended exactly on a frame boundary. Only the video master
				// reports ENDED. With audio, the audio scheduler's end callback does that.
				if (bytes == 0) {
					pool.release(pixels);
					if (videoIsMaster) {
						transitionIfGeneration(
								currentGeneration,
								DecoderState.ENDED);
					}
					return;
				}
				// A short, non-zero read means the stream stopped partway through a frame.
				if (bytes != pool.frameBytes()) {
					pool.release(pixels);
					throw new IOException(
							"FFmpeg ended in the middle of an RGBA frame");
				}
				// The buffer was filled by put, so flip sets the limit to the frame size and the
				// position to zero for the reader.
				pixels.flip();
				// Timestamps come from the showinfo filter on stderr, one per frame
				Long parsedPts = timestamps.poll(
						2L,
						TimeUnit.SECONDS);
				long pts;
				// Waits up to two seconds for the matching showinfo line before using the
				// frame-rate fallback.
				if (parsedPts != null) {
					pts = parsedPts;
				} else {
					double fps =
							currentMedia.metadata().framesPerSecond();
					if (fps <= 0D) {
						throw new IOException(
								"FFmpeg did not emit a PTS and source FPS is unknown");
					}
					// Example: with a 10 s start, 25 fps and frame index 50, the fallback gives
					// 10e9 + 50 × 1e9 / 25 = 12e9 ns.
					pts = startPosition.toNanos()
							+ Math.round(frameIndex
							* 1_000_000_000D / fps);
					if (!warnedMissingPts) {
						VelriVoMod.LOGGER.warn(
								"FFmpeg omitted video PTS; using FPS-derived fallback for this session");
						warnedMissingPts = true;
					}
				}
				frameIndex++;
				DecodedVideoFrame frame =
						new DecodedVideoFrame(
								currentMedia.metadata().width(),
								currentMedia.metadata().height(),
								Math.max(0L, pts),
								pixels,
								() -> pool.release(pixels));
				// Blocks while the queue is full. It returns false once the generation is retired,
				// and then the frame's buffer is not released here.
				if (!targetScheduler.enqueueBlocking(
						frame,
						() -> isCurrent(currentGeneration))) {
					return;
				}
				lastPipelineProgressNanos = System.nanoTime();
				lastVideoProgressNanos = lastPipelineProgressNanos;
				stats.decodedFrame(
						lastPipelineProgressNanos
								- decodeStartedNanos);
				// Video drives the clock only when there is no audio. Leaving BUFFERING waits
				// until the queued frames reach the resume watermark.
				if (videoIsMaster
						&& state.get() == DecoderState.BUFFERING
						&& targetScheduler.bufferedNanos(
						currentMedia.metadata()
								.framesPerSecond())
						>= BufferPolicy.VIDEO.resumeWatermarkNanos()) {
					// The first time, the clock is started at the seek position. Later, the hold
					// placed by pollVideoFrame's clock.beginBuffering is released.
					if (videoMasterStarted) {
						clock.endBuffering();
					} else {
						clock.startAt(startPosition);
						videoMasterStarted = true;
					}
					transitionIfGeneration(
							currentGeneration,
							DecoderState.PLAYING);
				}
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (IOException failure) {
			if (isCurrent(currentGeneration)) {
				fail(new MediaException(
						MediaErrorCode.DECODER_FAILED,
						"Video decode stream failed",
						failure));
			}
		}
	}

	private void parseVideoTimestamps(
			ManagedProcess process,
			Duration startPosition,
			ArrayBlockingQueue<Long> timestamps,
			long currentGeneration) {
		String lastDiagnostic = "";
		// Reads video stderr, turning showinfo lines into frame timestamps and keeping the other
		// non-blank lines as the exit diagnostic.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(
						process.stderr(),
						StandardCharsets.UTF_8))) {
			String line;
			while (isCurrent(currentGeneration)
					&& (line = reader.readLine()) != null) {
				Matcher matcher = SHOWINFO_PTS.matcher(line);
				if (matcher.find()) {
					double seconds = Double.parseDouble(
							matcher.group(1));
					// setpts=PTS-STARTPTS makes pts_time relative to the first decoded frame, so
					// the seek position is added. For example, a 30 s start and pts_time 0.04 give
					// 30.04e9 ns.
					long pts = startPosition.toNanos()
							+ Math.round(
							seconds * 1_000_000_000D);
					// Retries every 250 ms until there is room in the queue, giving up only when
					// the pipeline is replaced or closed.
					while (isCurrent(currentGeneration)
							&& !timestamps.offer(
							pts,
							250L,
							TimeUnit.MILLISECONDS)) {
					}
				} else if (!line.isBlank()) {
					if (line.toLowerCase(Locale.ROOT)
							.contains("reconnect")) {
						stats.streamReconnect();
					}
					lastDiagnostic = preferredDiagnostic(
							lastDiagnostic,
							line);
				}
			}
			// Reached when stderr closes. The exit code is then checked while the generation is
			// still current.
			handleProcessExit(
					process,
					"video",
					lastDiagnostic,
					currentGeneration);
		} catch (IOException | NumberFormatException failure) {
			if (isCurrent(currentGeneration)) {
				VelriVoMod.LOGGER.debug(
						"FFmpeg video diagnostic stream ended",
						failure);
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private void decodeAudio(
			InputStream stream,
			AudioScheduler scheduler,
			Duration position,
			long currentGeneration) {
		// The pool holds four more buffers than the audio queue capacity. When all are in use,
		// acquire times out and the loop rechecks the generation.
		AudioBufferPool pool =
				new AudioBufferPool(
						AUDIO_CHUNK_BYTES,
						BufferPolicy.AUDIO.queueCapacity() + 4);
		long emittedFrames = 0L;
		try {
			while (isCurrent(currentGeneration)) {
				waitWhilePaused();
				byte[] buffer = pool.acquire(
						250L,
						TimeUnit.MILLISECONDS);
				if (buffer == null) {
					continue;
				}
				int bytes = readChunk(stream, buffer);
				if (bytes == 0) {
					pool.release(buffer);
					scheduler.finishInput();
					return;
				}
				// Example with four-byte stereo s16 frames: a read of 3,838 bytes becomes 3,836
				// bytes of audio, and the 2 leftover bytes are dropped.
				int alignedBytes = bytes
						- (bytes
						% AudioFormatInfo.PCM_S16LE_48K_STEREO
						.frameSizeBytes());
				if (alignedBytes == 0) {
					pool.release(buffer);
					continue;
				}
				// Split into whole seconds first to avoid overflow on long streams
				long wholeSeconds = emittedFrames / 48_000L;
				long remainingFrames = emittedFrames % 48_000L;
				// Example: after 72,000 emitted frames, wholeSeconds is 1 and remainingFrames is
				// 24,000, so relativeNanos is 1e9 + 24,000 × 1e9 / 48,000 = 1.5e9.
				long relativeNanos =
						wholeSeconds * 1_000_000_000L
								+ remainingFrames * 1_000_000_000L
								/ 48_000L;
				// The PTS is computed from the frames emitted before this chunk, so it marks the
				// chunk's first sample. The count advances only afterwards.
				long pts =
						saturatingAdd(position.toNanos(), relativeNanos);
				emittedFrames += alignedBytes
						/ AudioFormatInfo.PCM_S16LE_48K_STEREO
						.frameSizeBytes();
				scheduler.enqueue(
						new AudioChunk(
								buffer,
								alignedBytes,
								pts,
								() -> pool.release(buffer)));
				lastPipelineProgressNanos = System.nanoTime();
				lastAudioProgressNanos = lastPipelineProgressNanos;
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (IOException failure) {
			if (isCurrent(currentGeneration)) {
				fail(new MediaException(
						MediaErrorCode.DECODER_FAILED,
						"Audio decode stream failed",
						failure));
			}
		}
	}

	/**
	 * Audio has no timestamp stream, so its stderr is read only for reconnect counting and the
	 * diagnostic that is reported on a non-zero exit.
	 */
	private void drainLog(
			ManagedProcess process,
			String channel,
			long currentGeneration) {
		String lastDiagnostic = "";
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(
						process.stderr(),
						StandardCharsets.UTF_8))) {
			String line;
			while (isCurrent(currentGeneration)
					&& (line = reader.readLine()) != null) {
				if (!line.isBlank()) {
					if (line.toLowerCase(Locale.ROOT)
							.contains("reconnect")) {
						stats.streamReconnect();
					}
					lastDiagnostic = preferredDiagnostic(
							lastDiagnostic,
							line);
				}
			}
			handleProcessExit(
					process,
					channel,
					lastDiagnostic,
					currentGeneration);
		} catch (IOException failure) {
			if (isCurrent(currentGeneration)) {
				VelriVoMod.LOGGER.debug(
						"FFmpeg {} diagnostic stream ended",
						channel,
						failure);
			}
		}
	}

	/**
	 * Runs after a process's stderr closes. It does nothing for a retired generation, so processes
	 * that stopPipeline killed raise no error.
	 */
	private void handleProcessExit(
			ManagedProcess process,
			String channel,
			String diagnostic,
			long currentGeneration) {
		if (!isCurrent(currentGeneration)) {
			return;
		}
		try {
			// Blocks this log thread until FFmpeg exits and then reads its exit code.
			int exitCode = process.waitFor();
			if (exitCode != 0
					&& channel.equals("video")
					&& hardwareDecoding) {
				// Hardware acceleration is given up after the first failed video exit. The rebuilt
				// pipeline's video command then omits -hwaccel.
				hardwareDecoding = false;
				VelriVoMod.LOGGER.warn(
						"VELRIVO_HWACCEL_FALLBACK "
								+ "FFmpeg exited with code {} using hardware decoding; restarting this "
								+ "session with software decoding ({})",
						exitCode,
						diagnostic.isBlank()
								? "no diagnostic"
								: compactDiagnostic(
								diagnostic));
				// The restart resumes at the current clock position. The queued task checks the
				// generation again, because a seek or stop may have replaced this pipeline first.
				Duration resumeAt = clock.position();
				controlExecutor.execute(() -> {
					if (isCurrent(currentGeneration)) {
						restart(resumeAt);
					}
				});
				return;
			}
			if (exitCode != 0) {
				String detail = diagnostic.isBlank()
						? "no diagnostic"
						: compactDiagnostic(diagnostic);
				fail(new MediaException(
						MediaErrorCode.DECODER_FAILED,
						"FFmpeg " + channel
								+ " exited with code " + exitCode
								+ ": " + detail));
			}
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private List<String> videoCommand(
			ResolvedMedia currentMedia,
			Duration position,
			int width,
			int height) {
		List<String> command = baseInputCommand(
				currentMedia,
				position,
				currentMedia.videoStream(),
				hardwareDecoding);
		// Scales to the opened dimensions so every frame is exactly one pool buffer. Passthrough
		// frame timing together with showinfo yields one timestamp line for each raw frame written
		// to stdout.
		command.addAll(List.of(
				"-map", "0:v:0",
				"-an",
				"-vf",
				"setpts=PTS-STARTPTS,scale="
						+ width + ":" + height
						+ ":flags=fast_bilinear,showinfo",
				"-pix_fmt", "rgba",
				"-fps_mode", "passthrough",
				"-f", "rawvideo",
				"pipe:1"));
		return command;
	}

	private List<String> audioCommand(
			ResolvedMedia currentMedia,
			Duration position) {
		// Without a separate audio URI, the audio is read from the first audio stream of the video
		// source. Audio never uses hardware decoding.
		URI source = currentMedia.audioStream() == null
				? currentMedia.videoStream()
				: currentMedia.audioStream();
		List<String> command = baseInputCommand(
				currentMedia,
				position,
				source,
				false);
		command.addAll(List.of(
				"-map", "0:a:0",
				"-vn",
				"-ac", "2",
				"-ar", "48000",
				"-sample_fmt", "s16",
				"-f", "s16le",
				"pipe:1"));
		return command;
	}

	/**
	 * Returns the hardware acceleration arguments, or an empty list that adds nothing to the
	 * command.
	 */
	static List<String> hardwareDecodingArguments(
			boolean enabled) {
		return enabled
				? List.of("-hwaccel", "auto")
				: List.of();
	}

	private List<String> baseInputCommand(
			ResolvedMedia currentMedia,
			Duration position,
			URI source,
			boolean hardware) {
		// The info log level is required, because showinfo's pts_time lines are logged at that
		// level and parseVideoTimestamps depends on them.
		List<String> command = new ArrayList<>(List.of(
				ffmpeg.toString(),
				"-nostdin",
				"-hide_banner",
				"-loglevel", "info"));
		command.addAll(
				hardwareDecodingArguments(hardware));
		String headers =
				headersArgument(currentMedia.httpHeaders());
		if (!headers.isBlank()) {
			command.add("-headers");
			command.add(headers);
		}
		// Reconnect and timeout options are added only for http and https sources, matched in any
		// letter case.
		if ("http".equalsIgnoreCase(source.getScheme())
				|| "https".equalsIgnoreCase(source.getScheme())) {
			command.addAll(List.of(
					"-rw_timeout", "15000000",
					"-reconnect", "1",
					"-reconnect_on_network_error", "1",
					"-reconnect_on_http_error", "408,429,5xx",
					"-reconnect_streamed", "1",
					"-reconnect_delay_max", "2",
					"-reconnect_max_retries", "3",
					"-reconnect_delay_total_max", "8"));
		}
		// -ss is placed before -i, making it an input seek. Locale.ROOT keeps a dot as the decimal
		// separator, so 90.5 s becomes "90.500000".
		if (!position.isZero()) {
			command.add("-ss");
			command.add(String.format(
					Locale.ROOT,
					"%.6f",
					position.toNanos() / 1_000_000_000D));
		}
		command.add("-i");
		command.add(inputArgument(source));
		return command;
	}

	/**
	 * Converts file URIs to plain filesystem paths. Every other URI is passed to FFmpeg unchanged.
	 */
	public static String inputArgument(URI source) {
		if ("file".equalsIgnoreCase(source.getScheme())) {
			return Path.of(source).toString();
		}
		return source.toString();
	}

	// Drops headers whose name or value could inject extra header lines
	private static String headersArgument(
			Map<String, String> headers) {
		// Builds one "Name: value" line ending in CRLF for each accepted entry. An empty or fully
		// rejected map yields an empty string, and baseInputCommand then omits -headers.
		StringBuilder result = new StringBuilder();
		headers.forEach((name, value) -> {
			if (isSafeHeader(name)
					&& value.indexOf('\r') < 0
					&& value.indexOf('\n') < 0) {
				result.append(name)
						.append(": ")
						.append(value)
						.append("\r\n");
			}
		});
		return result.toString();
	}

	/**
	 * Accepts only non-blank names made up entirely of letters, digits or hyphens.
	 * Character.isLetterOrDigit counts Unicode letters and digits.
	 */
	private static boolean isSafeHeader(String name) {
		if (name.isBlank()) {
			return false;
		}
		for (int index = 0;
				index < name.length();
				index++) {
			char character = name.charAt(index);
			if (!Character.isLetterOrDigit(character)
					&& character != '-') {
				return false;
			}
		}
		return true;
	}

	private void stopPipeline() {
		// Invalidates all worker threads of the previous pipeline
		generation.incrementAndGet();
		// Wakes workers blocked in waitWhilePaused, so they can see the bumped generation and exit
		// instead of waiting for a resume.
		synchronized (pauseMonitor) {
			paused = false;
			pauseMonitor.notifyAll();
		}
		// The fields are cleared before the processes are closed, so statistics and the restart
		// counter in submitRestart see no pipeline.
		ManagedProcess oldVideo = videoProcess;
		ManagedProcess oldAudio = audioProcess;
		videoProcess = null;
		audioProcess = null;
		if (oldVideo != null) {
			oldVideo.close();
		}
		if (oldAudio != null) {
			oldAudio.close();
		}
		AudioScheduler oldScheduler = audioScheduler;
		audioScheduler = null;
		audioBackend = null;
		if (oldScheduler != null) {
			oldScheduler.close();
		}
		// The current video scheduler is emptied and the clock no longer follows a closed audio
		// scheduler.
		videoScheduler.clear();
		clock.clearAudioMaster();
	}

	/**
	 * Blocks the calling worker only while paused is set and the decoder is open.
	 */
	private void waitWhilePaused()
			throws InterruptedException {
		synchronized (pauseMonitor) {
			while (paused && !closed.get()) {
				pauseMonitor.wait();
			}
		}
	}

	/**
	 * True only while the decoder is open and no restart, stop or failure has bumped the
	 * generation since the worker started.
	 */
	private boolean isCurrent(long expectedGeneration) {
		return !closed.get()
				&& generation.get() == expectedGeneration;
	}

	private void transitionIfGeneration(
			long expectedGeneration,
			DecoderState next) {
		if (isCurrent(expectedGeneration)) {
			transition(next);
		}
	}

	/**
	 * The listener is notified on every call, even when the state is unchanged.
	 */
	private void transition(DecoderState next) {
		state.set(next);
		// Reaching PLAYING ends the buffering episode and resets the watchdog's recovery count.
		if (next == DecoderState.PLAYING) {
			bufferingReason = BufferingReason.NONE;
			stats.endBuffering();
			watchdogRecoveries.set(0L);
		}
		listener.onStateChanged(next);
	}

	/**
	 * Records why buffering began, without changing the decoder state.
	 */
	private void beginBuffering(
			BufferingReason reason) {
		bufferingReason = reason;
		stats.beginBuffering(reason);
	}

	// Restarts the pipeline when buffering makes no progress, failing after two attempts
	private void startWatchdog(long expectedGeneration) {
		Thread watchdog = daemonThread(
				() -> {
					while (isCurrent(expectedGeneration)) {
						try {
							TimeUnit.SECONDS.sleep(1L);
						} catch (InterruptedException interrupted) {
							Thread.currentThread().interrupt();
							return;
						}
						// Checks once a second and considers only the BUFFERING state.
						if (state.get()
								!= DecoderState.BUFFERING) {
							continue;
						}
						long relevantProgress;
						// The clock is measured against the stream the buffering reason names.
						// Initial buffering with audio uses the older of the two progress times.
						// Other reasons, such as SEEKING or FFMPEG_STALLED, use progress on either
						// stream.
						relevantProgress =
								switch (bufferingReason) {
									case VIDEO_QUEUE_EMPTY,
											VIDEO_DECODER_STARVATION ->
											lastVideoProgressNanos;
									case AUDIO_QUEUE_EMPTY,
											AUDIO_DECODER_STARVATION ->
											lastAudioProgressNanos;
									case INITIAL_BUFFERING ->
											audioScheduler == null
													? lastVideoProgressNanos
													: Math.min(
													lastVideoProgressNanos,
													lastAudioProgressNanos);
									default ->
											lastPipelineProgressNanos;
								};
						long stalledNanos =
								System.nanoTime() - relevantProgress;
						// Below the watchdog threshold the loop keeps waiting.
						if (stalledNanos
								< BufferPolicy.WATCHDOG_NANOS) {
							continue;
						}
						// Example: the first and second stalls with no PLAYING in between restart
						// the pipeline, and the third fails playback.
						long recovery = watchdogRecoveries.incrementAndGet();
						beginBuffering(
								BufferingReason.FFMPEG_STALLED);
						if (recovery <= 2L) {
							stats.ffmpegRestart();
							Duration resumeAt = clock.position();
							controlExecutor.execute(() -> {
								if (isCurrent(
										expectedGeneration)) {
									restart(resumeAt);
								}
							});
						} else {
							fail(new MediaException(
									MediaErrorCode.DECODER_FAILED,
									"FFmpeg stalled after two controlled recovery attempts"));
						}
						// The loop exits after one recovery, because a restart starts its own
						// watchdog for the new generation.
						break;
					}
				},
				"velrivo-buffer-watchdog");
		watchdog.start();
	}

	/**
	 * Ignored after close. Otherwise ERROR is reported before the listener receives the exception.
	 */
	private void fail(MediaException failure) {
		if (closed.get()) {
			return;
		}
		// Retires the failed pipeline, so a later callback of it (audio starting) cannot report
		// PLAYING over the error.
		generation.incrementAndGet();
		transition(DecoderState.ERROR);
		listener.onError(failure);
	}

	/**
	 * Copies through the scratch array at most 64 KiB at a time. For example, 100,000 expected
	 * bytes arrive as 65,536 bytes and then 34,464. On end of stream it returns the short total,
	 * which is 0 if nothing was read.
	 */
	private static int readFrame(
			InputStream stream,
			ByteBuffer target,
			int expectedBytes,
			byte[] copyBuffer)
			throws IOException {
		int total = 0;
		while (total < expectedBytes) {
			int wanted = Math.min(
					copyBuffer.length,
					expectedBytes - total);
			int read = stream.read(copyBuffer, 0, wanted);
			if (read < 0) {
				return total;
			}
			target.put(copyBuffer, 0, read);
			total += read;
		}
		return total;
	}

	/**
	 * Fills the whole array unless the stream ends, and then returns the bytes read so far.
	 */
	private static int readChunk(
			InputStream stream,
			byte[] target)
			throws IOException {
		int total = 0;
		while (total < target.length) {
			int read = stream.read(
					target,
					total,
					target.length - total);
			if (read < 0) {
				return total;
			}
			total += read;
		}
		return total;
	}

	/**
	 * Worker threads are daemons, so they do not keep the JVM alive, and any uncaught failure is
	 * logged instead of being lost silently.
	 */
	private static Thread daemonThread(
			Runnable runnable,
			String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.setUncaughtExceptionHandler(
				(ignored, failure) -> VelriVoMod.LOGGER.error(
						"Uncaught VelriVo worker failure",
						failure));
		return thread;
	}

	/**
	 * Caps the sum at Long.MAX_VALUE. For example, (Long.MAX_VALUE - 10) + 20 returns
	 * Long.MAX_VALUE.
	 */
	private static long saturatingAdd(
			long left,
			long right) {
		if (right > Long.MAX_VALUE - left) {
			return Long.MAX_VALUE;
		}
		return left + right;
	}

	/**
	 * Collapses whitespace runs to single spaces and trims. Anything longer than 500 characters is
	 * cut to 500 and followed by an ellipsis.
	 */
	private static String compactDiagnostic(String value) {
		String compact = value.replaceAll("\\s+", " ").trim();
		return compact.length() <= 500
				? compact
				: compact.substring(0, 500) + "…";
	}

	// Keeps an earlier access or expiry error over later generic lines
	private static String preferredDiagnostic(
			String current,
			String candidate) {
		String lower = candidate.toLowerCase(Locale.ROOT);
		boolean actionable = lower.contains("403")
				|| lower.contains("forbidden")
				|| lower.contains("expired");
		String currentLower = current.toLowerCase(Locale.ROOT);
		boolean currentActionable = currentLower.contains("403")
				|| currentLower.contains("forbidden")
				|| currentLower.contains("expired");
		// A candidate that mentions 403, forbidden or expired always replaces the current line.
		// For example, a current "HTTP error 403 Forbidden" survives a later generic line.
		return !actionable && currentActionable
				? current
				: candidate;
	}
}
