package dev.velrivo.client.media.image;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.client.media.process.CapturedProcessOutput;
import dev.velrivo.client.media.process.ManagedProcess;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Lê a largura, a altura e se a imagem é animada, via ImageIO quando possível
 * e, senão, via FFmpeg. As dimensões podem ser reduzidas a {@link #MAX_SIDE}
 * com {@link #fitToLimit(int, int)}.
 */
final class ImageProbe {
    /** Maior lado aceito. */
    static final int MAX_SIDE = 2048;

    record Info(int width, int height, boolean animated) {}

    private ImageProbe() {
    }

    /** Sonda uma imagem, preferencialmente via ImageIO e, em último caso, FFmpeg. */
    static Info probe(Path file, ImageFormat format, Path ffmpeg)
        throws MediaException, InterruptedException {
        // ImageIO is tried only for these formats. WebP and MP4 go straight to FFmpeg.
        if (format == ImageFormat.PNG
            || format == ImageFormat.JPEG
            || format == ImageFormat.GIF
            || format == ImageFormat.BMP) {
            Info viaImageIo = viaImageIo(file, format);
            if (viaImageIo != null) {
                return viaImageIo;
            }
        }
        // A PNG, JPEG, GIF or BMP file that ImageIO cannot read fails here when FFmpeg was not
        // located.
        if (ffmpeg == null) {
            throw new MediaException(
                MediaErrorCode.FFMPEG_NOT_FOUND,
                "FFmpeg is required to read this image format"
            );
        }
        int[] size = viaFfmpeg(file, ffmpeg);
        // Via FFmpeg, animation follows the format alone: GIF and MP4 count as animated and WebP
        // never does.
        return new Info(size[0], size[1], format.mayAnimate());
    }

    private static Info viaImageIo(Path file, ImageFormat format) {
        try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
            if (input == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return null; // sem leitor: cai no FFmpeg
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false, false);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                boolean animated = false;
                if (format == ImageFormat.GIF) {
                    try {
                        // getNumImages(true) scans the whole file, and more than one frame means
                        // animated.
                        animated = reader.getNumImages(true) > 1;
                    } catch (IOException | RuntimeException unreadable) {
                        // GIF cuja contagem de quadros falhou é tratado como animado.
                        animated = true;
                    }
                }
                // Non-positive sizes return null so FFmpeg is tried instead.
                return width > 0 && height > 0 ? new Info(width, height, animated) : null;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException unreadable) {
            // Arquivo ilegível pelo ImageIO: tenta o FFmpeg.
            return null;
        }
    }

    /** {@code ffmpeg -i} solta a linha {@code Stream #0:0: Video: ..., 1920x1080,}. */
    private static final Pattern FFMPEG_SIZE =
        Pattern.compile("Video:.*?(?<![0-9A-Za-z])(\\d{1,5})x(\\d{1,5})(?=[\\s,\\[])", Pattern.DOTALL);

    private static int[] viaFfmpeg(Path file, Path ffmpeg)
        throws MediaException, InterruptedException {
        try (ManagedProcess process = ManagedProcess.start(List.of(
            ffmpeg.toAbsolutePath().toString(),
            "-hide_banner",
            "-nostdin",
            "-i",
            file.toAbsolutePath().toString()
        ))) {
            // Without an output file FFmpeg prints the input info to stderr and exits. The exit
            // status is not checked, and capture stops after 15 s or 64 KiB.
            CapturedProcessOutput output = process.capture(Duration.ofSeconds(15), 64 * 1024);
            int[] size = parseFfmpegSize(output.stderr());
            if (size == null) {
                throw new MediaException(
                    MediaErrorCode.DECODER_FAILED, "Unable to read the image dimensions"
                );
            }
            return size;
        } catch (IOException failure) {
            throw new MediaException(
                MediaErrorCode.DECODER_FAILED, "Unable to run FFmpeg on the image", failure
            );
        }
    }

    /** Extrai largura/altura do diagnóstico do FFmpeg, ou {@code null} se ausente. */
    static int[] parseFfmpegSize(String stderr) {
        Matcher matcher = FFMPEG_SIZE.matcher(stderr);
        if (!matcher.find()) {
            return null;
        }
        // Five digits at most, so parseInt cannot overflow.
        return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
    }

    /**
     * Reduz proporcionalmente para que nenhum lado exceda {@link #MAX_SIDE},
     * mantendo a proporção original. Imagens dentro do limite não são tocadas.
     */
    static int[] fitToLimit(int width, int height) {
        int largest = Math.max(width, height);
        // Sizes within the limit, including zero or negative ones, pass through unchanged.
        if (largest <= MAX_SIDE) {
            return new int[]{width, height};
        }
        // For example, 4000x3000 gives a scale of 0.512 and a result of 2048x1536. For 10000x1 the
        // Math.max keeps the short side at 1, giving 2048x1.
        double scale = (double) MAX_SIDE / largest;
        return new int[]{
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale))
        };
    }
}
