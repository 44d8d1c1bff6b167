/*
 * Builds the client-side ModConfigSpec and exposes a typed handle for each setting, so other code
 * reads values through these constants. Every value is defined on one builder in the static block,
 * and SPEC is built only after the last define call.
 */
package dev.velrivo.common.config;

import dev.velrivo.common.display.MediaQuality;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class VelriVoClientConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.EnumValue<MediaQuality> VIDEO_QUALITY;
	public static final ModConfigSpec.EnumValue<FrameRateLimit> FRAME_RATE_LIMIT;
	public static final ModConfigSpec.DoubleValue MASTER_MEDIA_VOLUME;
	public static final ModConfigSpec.BooleanValue HARDWARE_DECODING;
	public static final ModConfigSpec.BooleanValue GLOBAL_DEBUG;
	public static final ModConfigSpec.IntValue YT_DLP_UPDATE_INTERVAL_HOURS;
	public static final ModConfigSpec.BooleanValue DEVELOPER_TOOL_FALLBACK;
	public static final ModConfigSpec.BooleanValue ADVANCED_SCREEN;
	public static final ModConfigSpec.IntValue MAX_ACTIVE_SESSIONS;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
		VIDEO_QUALITY = builder.defineEnum("videoQuality", MediaQuality.AUTO);
		FRAME_RATE_LIMIT = builder.defineEnum("frameRateLimit", FrameRateLimit.AUTO);
		MASTER_MEDIA_VOLUME = builder.defineInRange("masterMediaVolume", 1.0d, 0.0d, 1.0d);
		HARDWARE_DECODING = builder.comment("Let FFmpeg use the GPU video decoder when available; falls back to software on failure")
			.define("hardwareDecoding", true);
		GLOBAL_DEBUG = builder.define("globalDebug", false);
		// Bounded to 1 to 168 hours, so checks are at most a week apart; the default is 24.
		YT_DLP_UPDATE_INTERVAL_HOURS = builder.comment("Interval between background yt-dlp release checks").defineInRange("ytDlpUpdateIntervalHours", 24, 1, 168);
		DEVELOPER_TOOL_FALLBACK = builder.comment("Allow explicit environment/PATH tools if automatic provisioning fails").define("developerToolFallback", false);
		ADVANCED_SCREEN = builder.comment("Open the frame screen in advanced mode (all options) instead of the simple mode")
			.define("advancedScreen", false);
		MAX_ACTIVE_SESSIONS = builder.comment("Maximum number of media sessions decoded at the same time; frames beyond it show a limit message")
			.defineInRange("maxActiveSessions", 8, 1, 32);
		SPEC = builder.build();
	}

	private VelriVoClientConfig() {
	}

	/**
	 * Maps each frame-rate choice to a cap; AUTO and FPS_60 both report 60 from maximumFps().
	 */
	public enum FrameRateLimit {
		AUTO(60),
		FPS_30(30),
		FPS_60(60);

		private final int maximumFps;

		FrameRateLimit(int maximumFps) {
			this.maximumFps = maximumFps;
		}

		public int maximumFps() {
			return maximumFps;
		}
	}
}
