/*
 * Turns an http or https address into a downloaded local image for ImageMediaDecoder. An Imgur
 * page address is first replaced by the media URL found in its HTML; the target is then
 * downloaded, probed for size and animation, capped by ImageProbe.fitToLimit and wrapped in
 * metadata whose codec string selects the still or animated decoder path.
 */
package dev.velrivo.client.media.image;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.api.MediaResolver;
import dev.velrivo.api.ResolvedMedia;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

/**
 * Resolvedor de mídias de imagem: baixa, sonda e devolve o arquivo local em
 * um {@link ResolvedMedia}. O FFmpeg só é localizado depois do download e
 * apenas para WebP/MP4.
 */
public final class ImageMediaResolver implements MediaResolver {
    private final ImageDownloader downloader;
    private final FfmpegLocator ffmpeg;

    public ImageMediaResolver(ImageDownloader downloader, FfmpegLocator ffmpeg) {
        this.downloader = downloader;
        this.ffmpeg = ffmpeg;
    }

    /** Localiza o executável sob demanda; lança se ele não existir. */
    @FunctionalInterface
    public interface FfmpegLocator {
        Path locate() throws MediaException;
    }

    @Override
    public boolean supports(URI uri) {
        // Accepts only http or https URIs with a host, in any letter case; an ftp address or one
        // without a host is refused.
        String scheme = uri.getScheme();
        return uri.getHost() != null
            && scheme != null
            && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"));
    }

    @Override
    public ResolvedMedia resolve(MediaRequest request) throws MediaException, InterruptedException {
        URI source = request.source().uri();
        URI target = source;

        // Uma página do Imgur não é mídia: o arquivo real é extraído do HTML.
        ImageUrls.ImgurRef ref = ImageUrls.parseImgur(source);
        if (ref != null) {
            // A direct Imgur link is used as is; any other Imgur reference needs its page fetched.
            if (ref.kind() == ImageUrls.ImgurKind.DIRECT) {
                target = ref.directUri();
            } else {
                String html = downloader.fetchText(ref.pageUri());
                target = ImageUrls.extractPageMedia(html);
                if (target == null) {
                    throw new MediaException(
                        MediaErrorCode.STREAM_UNAVAILABLE,
                        "The Imgur page does not expose an image (removed or private?)"
                    );
                }
            }
        }

        ImageDownloader.Downloaded downloaded = downloader.download(target);
        // FFmpeg is located only after a download and only for WebP and MP4, so a missing FFmpeg
        // does not block other formats; a PNG that ImageIO cannot read then fails with
        // FFMPEG_NOT_FOUND.
        Path ffmpegPath = needsFfmpeg(downloaded.format()) ? ffmpeg.locate() : null;
        ImageProbe.Info info = ImageProbe.probe(downloaded.file(), downloaded.format(), ffmpegPath);
        // Example: a 4096x1024 image gives a scale of 0.5 and is reported as 2048x512.
        int[] fitted = ImageProbe.fitToLimit(info.width(), info.height());

        MediaMetadata metadata = new MediaMetadata(
            ImageUrls.titleFor(target),
            Duration.ZERO,
            fitted[0],
            fitted[1],
            0, // Imagens não possuem fps
            info.animated() ? ImageMediaDecoder.ANIMATED_IMAGE_CODEC : ImageMediaDecoder.IMAGE_CODEC,
            "",
            null,
            false
        );
        VelriVoMod.LOGGER.info(
            "VELRIVO_IMAGE_RESOLVED host={} format={} width={} height={} animated={} cached={}",
            target.getHost(),
            downloaded.format().extension().toUpperCase(Locale.ROOT),
            metadata.width(),
            metadata.height(),
            info.animated(),
            downloaded.cacheHit()
        );
        // The downloaded file's URI is handed on, not the web address, with a label such as "gif
        // (animated)".
        return new ResolvedMedia(
            request.source(),
            downloaded.file().toUri(),
            null,
            metadata,
            downloaded.format().extension() + (info.animated() ? " (animated)" : ""),
            Map.of()
        );
    }

    private static boolean needsFfmpeg(ImageFormat format) {
        // PNG/JPEG/GIF/BMP são lidos primeiro pelo ImageIO; WebP e MP4 exigem o FFmpeg.
        return format == ImageFormat.WEBP || format == ImageFormat.MP4;
    }
}
