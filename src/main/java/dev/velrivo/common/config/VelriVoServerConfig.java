/*
 * Builds the server-side ModConfigSpec, grouped into limits, permissions and sources sections, and
 * exposes a typed handle per setting. limits() gathers the current limit values into a new
 * DisplayLimits on each call, so a changed setting is picked up on the next call.
 */
package dev.velrivo.common.config;

import dev.velrivo.common.display.DisplayLimits;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class VelriVoServerConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.DoubleValue MAX_WIDTH;
	public static final ModConfigSpec.DoubleValue MAX_HEIGHT;
	public static final ModConfigSpec.DoubleValue MAX_RENDER_DISTANCE;
	public static final ModConfigSpec.DoubleValue MAX_AUDIO_DISTANCE;
	public static final ModConfigSpec.DoubleValue MAX_DISPLAY_OFFSET;
	public static final ModConfigSpec.IntValue MAX_VOLUME_PERCENT;
	public static final ModConfigSpec.BooleanValue ALLOW_YOUTUBE;
	public static final ModConfigSpec.BooleanValue ALLOW_IMGUR;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> URL_HOST_ALLOWLIST;
	public static final ModConfigSpec.EnumValue<PermissionMode> EDIT_PERMISSION;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
		// push and pop nest the keys, so maxWidth sits under limits, editPermission under
		// permissions and the allowlist under sources. Each push needs its matching pop before the
		// next section starts.
		builder.comment("Authoritative limits applied to display changes and incoming packets.").push("limits");
		MAX_WIDTH = builder.defineInRange("maxWidth", 32.0d, 0.1d, 256.0d);
		MAX_HEIGHT = builder.defineInRange("maxHeight", 32.0d, 0.1d, 256.0d);
		MAX_RENDER_DISTANCE = builder.defineInRange("maxRenderDistance", 512.0d, 8.0d, 2048.0d);
		MAX_AUDIO_DISTANCE = builder.defineInRange("maxAudioDistance", 512.0d, 1.0d, 2048.0d);
		MAX_DISPLAY_OFFSET = builder.defineInRange("maxDisplayOffset", 64.0d, 0.0d, 256.0d);
		MAX_VOLUME_PERCENT = builder.defineInRange("maxVolumePercent", 100, 0, 200);
		builder.pop();
		builder.push("permissions");
		EDIT_PERMISSION = builder.defineEnum("editPermission", PermissionMode.OWNER_ONLY);
		builder.pop();
		builder.push("sources");
		ALLOW_YOUTUBE = builder.define("allowYouTube", true);
		ALLOW_IMGUR = builder.comment("Allow images and GIFs hosted on imgur.com (i.imgur.com included), in addition to urlHostAllowlist.")
			.define("allowImgur", true);
		// Each allowlist entry must be a non-blank string. The list may be empty, and it defaults
		// to the two YouTube hosts.
		URL_HOST_ALLOWLIST = builder.defineListAllowEmpty(List.of("urlHostAllowlist"), () -> List.of("youtube.com", "youtu.be"),
			value -> value instanceof String string && !string.isBlank());
		builder.pop();
		SPEC = builder.build();
	}

	private VelriVoServerConfig() {
	}

	/**
	 * Volume is stored as a whole percentage and turned into a fraction, e.g. 150 becomes 1.5. The
	 * playlist entry cap has no setting here and is taken from DisplayLimits.safeDefaults().
	 */
	public static DisplayLimits limits() {
		return new DisplayLimits(
			MAX_WIDTH.get().floatValue(),
			MAX_HEIGHT.get().floatValue(),
			MAX_RENDER_DISTANCE.get().floatValue(),
			MAX_AUDIO_DISTANCE.get().floatValue(),
			MAX_DISPLAY_OFFSET.get().floatValue(),
			MAX_VOLUME_PERCENT.get() / 100f,
			DisplayLimits.safeDefaults().maximumPlaylistEntries()
		);
	}

	public enum PermissionMode {
		ANY_PLAYER,
		OWNER_ONLY,
		CREATIVE_ONLY,
		OPERATOR_ONLY
	}
}
