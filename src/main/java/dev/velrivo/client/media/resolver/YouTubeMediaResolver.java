/*
 * Turns a YouTube link into playable stream URLs. supports accepts youtube.com, youtu.be and their
 * subdomains. resolve checks the URI with the URL policy, gets yt-dlp's JSON through YtDlpManager
 * and hands it to parse. parse picks the video and audio formats and builds the metadata and
 * request headers; the static helpers below read JSON fields leniently, using fallbacks.
 */
package dev.velrivo.client.media.resolver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.api.MediaResolver;
import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.client.media.bootstrap.MediaBootstrapManager;
import dev.velrivo.client.media.process.YtDlpManager;
import dev.velrivo.common.security.UrlPolicy;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * yt-dlp adapter for YouTube sources. Fails with STREAM_UNAVAILABLE when yt-dlp
 * returns no playable video stream.
 */
public final class YouTubeMediaResolver implements MediaResolver {
	private static final Set<String> HOSTS = Set.of("youtube.com", "youtu.be");
	private final YtDlpManager ytDlp;
	private final UrlPolicy urlPolicy;

	public YouTubeMediaResolver(MediaBootstrapManager tools, UrlPolicy urlPolicy) {
		this.ytDlp = new YtDlpManager(tools);
		this.urlPolicy = urlPolicy;
	}

	@Override
	public boolean supports(URI uri) {
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		String normalized = host.toLowerCase(Locale.ROOT);
		// Requiring a leading dot lets m.youtube.com match while notyoutube.com does not.
		return HOSTS.stream().anyMatch(domain -> normalized.equals(domain) || normalized.endsWith("." + domain));
	}

	@Override
	public ResolvedMedia resolve(MediaRequest request) throws MediaException, InterruptedException {
		// yt-dlp receives the URI returned by the policy, not the raw request URI.
		URI validated = urlPolicy.validateRemote(request.source().uri().toString());
		VelriVoMod.LOGGER.info(
				"Resolving canonical YouTube source locally on this client (sourceHost={}, maximumHeight={})",
				validated.getHost(), request.maximumHeight());
		ResolvedMedia resolved = parse(request, ytDlp.resolveJson(validated, request));
		VelriVoMod.LOGGER.info(
				"Local YouTube resolution ready (videoHost={}, separateAudio={}, temporaryUrls=client-only)",
				resolved.videoStream().getHost(), resolved.hasSeparateAudio());
		return resolved;
	}

	static ResolvedMedia parse(MediaRequest request, String json) throws MediaException {
		try {
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			JsonObject video = null;
			JsonObject audio = null;
			// When yt-dlp picks separate streams, requested_formats lists them. The first entry
			// with a real vcodec becomes the video and the first with a real acodec becomes the
			// audio, so one muxed entry can fill both.
			JsonArray requestedFormats = array(root, "requested_formats");
			if (requestedFormats != null) {
				for (JsonElement element : requestedFormats) {
					JsonObject format = element.getAsJsonObject();
					if (video == null && hasCodec(format, "vcodec")) {
						video = format;
					}
					if (audio == null && hasCodec(format, "acodec")) {
						audio = format;
					}
				}
			}
			// A single-file result carries its codecs on the root object, which can then serve as
			// the video, the audio or both.
			if (video == null && hasCodec(root, "vcodec")) {
				video = root;
			}
			if (audio == null && hasCodec(root, "acodec")) {
				audio = root;
			}
			if (video == null || string(video, "url").isBlank()) {
				throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE,
						"yt-dlp returned no playable video stream");
			}
			URI videoUri = URI.create(string(video, "url"));
			// A video-only result, or a blank audio URL, gives a null audio URI rather than an
			// error.
			URI audioUri = audio == null || string(audio, "url").isBlank() ? null
					: URI.create(string(audio, "url"));
			// Duration is given in decimal seconds, so 212.5 becomes 212500 ms; a zero, negative
			// or missing value becomes Duration.ZERO.
			double seconds = decimal(root, "duration", 0D);
			// Width and height come from the chosen video format, then from the root, then default
			// to 0, which the check below rejects. fps is looked up in the same order, but a 0 fps
			// passes.
			MediaMetadata metadata = new MediaMetadata(
					string(root, "title"),
					seconds <= 0D ? Duration.ZERO : Duration.ofMillis(Math.round(seconds * 1_000D)),
					integer(video, "width", integer(root, "width", 0)),
					integer(video, "height", integer(root, "height", 0)),
					decimal(video, "fps", decimal(root, "fps", 0D)),
					string(video, "vcodec"),
					audio == null ? "" : string(audio, "acodec"),
					thumbnailUri(root), booleanValue(root, "is_live"));
			if (metadata.width() <= 0 || metadata.height() <= 0) {
				throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE,
						"yt-dlp returned invalid video dimensions");
			}
			VelriVoMod.LOGGER.info(
					"VELRIVO_FORMAT_SELECTED vcodec={} acodec={} width={} height={} fps={} videoTbrKbps={} audioTbrKbps={} formatId={} requestedMaxHeight={} requestedMaxFps={}",
					metadata.videoCodec(), metadata.audioCodec(), metadata.width(), metadata.height(),
					metadata.framesPerSecond(), Math.round(decimal(video, "tbr", 0D)),
					audio == null ? 0L : Math.round(decimal(audio, "tbr", 0D)),
					string(video, "format_id"), request.maximumHeight(), request.maximumFps());
			// When one object supplies both streams, audio == video and only its format label is
			// used; otherwise the two labels are joined as video + audio.
			String format = string(video, "format")
					+ (audio == null || audio == video ? "" : " + " + string(audio, "format"));
			return new ResolvedMedia(request.source(), videoUri, audioUri, metadata, format, headers(root));
		} catch (MediaException expected) {
			throw expected;
		} catch (RuntimeException malformed) {
			throw new MediaException(MediaErrorCode.STREAM_UNAVAILABLE, "Unable to parse yt-dlp output", malformed);
		}
	}

	private static boolean hasCodec(JsonObject object, String key) {
		String codec = string(object, key);
		// The literal none, in any letter case, counts the same as a missing codec.
		return !codec.isBlank() && !codec.equalsIgnoreCase("none");
	}

	/**
	 * Null and missing values become an empty string. A non-primitive value makes getAsString
	 * throw, and parse maps that to STREAM_UNAVAILABLE.
	 */
	private static String string(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element == null || element.isJsonNull() ? "" : element.getAsString();
	}

	private static int integer(JsonObject object, String key, int fallback) {
		JsonElement element = object.get(key);
		return element == null || element.isJsonNull() ? fallback : element.getAsInt();
	}

	private static double decimal(JsonObject object, String key, double fallback) {
		JsonElement element = object.get(key);
		return element == null || element.isJsonNull() ? fallback : element.getAsDouble();
	}

	private static boolean booleanValue(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element != null && !element.isJsonNull() && element.getAsBoolean();
	}

	private static JsonArray array(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
	}

	/**
	 * An unparsable URL becomes null, so a bad thumbnail entry cannot fail the whole parse.
	 */
	private static URI optionalUri(String value) {
		try {
			return value.isBlank() ? null : URI.create(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Picks the largest PNG/JPEG thumbnail, falling back to the top-level thumbnail
	 * when it is one of those formats.
	 */
	private static URI thumbnailUri(JsonObject root) {
		URI best = null;
		long bestArea = -1L;
		JsonArray thumbnails = array(root, "thumbnails");
		if (thumbnails != null) {
			for (JsonElement element : thumbnails) {
				if (element.isJsonObject()) {
					JsonObject candidate = element.getAsJsonObject();
					URI uri = optionalUri(string(candidate, "url"));
					if (!isNativeImage(uri)) {
						continue;
					}
					long width = integer(candidate, "width", 0), height = integer(candidate, "height", 0);
					// Missing dimensions give an area of 0, which still beats the initial -1, so
					// an unsized PNG or JPEG can be chosen. Multiplying as long avoids int
					// overflow for large sizes.
					long area = width * height;
					// Using >= means the last of several equally sized candidates wins.
					if (best == null || area >= bestArea) {
						best = uri;
						bestArea = area;
					}
				}
			}
		}
		URI preferred = optionalUri(string(root, "thumbnail"));
		// The top-level thumbnail is used only when no entry in the array qualified.
		return best != null ? best : isNativeImage(preferred) ? preferred : null;
	}

	private static boolean isNativeImage(URI uri) {
		if (uri == null) {
			return false;
		}
		// Only the path suffix is checked, so query strings are ignored; an opaque URI has a null
		// path and is rejected.
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		String normalized = path.toLowerCase(Locale.ROOT);
		return normalized.endsWith(".png") || normalized.endsWith(".jpg") || normalized.endsWith(".jpeg");
	}

	/**
	 * Header values are read as strings, JSON nulls are skipped and yt-dlp's order is kept. A
	 * missing or non-object field gives an empty immutable map.
	 */
	private static Map<String, String> headers(JsonObject root) {
		JsonElement element = root.get("http_headers");
		if (element == null || !element.isJsonObject()) {
			return Map.of();
		}
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
			if (!entry.getValue().isJsonNull()) {
				result.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		return result;
	}
}
