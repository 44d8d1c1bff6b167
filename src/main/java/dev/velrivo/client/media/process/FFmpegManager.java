/*
 * Creates media decoders that run the ffmpeg executable supplied by the bootstrap manager. The
 * three-argument createDecoder sends still images to the image decoder and everything else to the
 * two-argument overload, which builds the FFmpeg video decoder with the audio backend factory and
 * the current hardware-decoding flag. The executable is resolved again on every call.
 */
package dev.velrivo.client.media.process;

import dev.velrivo.api.MediaException;
import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.client.audio.AudioBackend;
import dev.velrivo.client.media.bootstrap.MediaBootstrapManager;
import dev.velrivo.client.media.bootstrap.ToolId;
import dev.velrivo.client.media.decoder.DecoderListener;
import dev.velrivo.client.media.decoder.FFmpegMediaDecoder;
import dev.velrivo.client.media.decoder.MediaDecoder;
import dev.velrivo.client.media.image.ImageMediaDecoder;
import dev.velrivo.client.media.time.PlaybackClock;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class FFmpegManager {
    private final MediaBootstrapManager tools;
    private final Supplier<AudioBackend> audioBackendFactory;
    /**
     * Read at each decoder creation, so a change in its value affects only decoders created
     * afterwards.
     */
    private final BooleanSupplier hardwareDecoding;

    public FFmpegManager(MediaBootstrapManager tools, Supplier<AudioBackend> audioBackendFactory) {
        // With this constructor, hardware decoding is always off.
        this(tools, audioBackendFactory, () -> false);
    }

    public FFmpegManager(
            MediaBootstrapManager tools,
            Supplier<AudioBackend> audioBackendFactory,
            BooleanSupplier hardwareDecoding) {
        // All three dependencies are required; a null fails at once with the parameter name.
        this.hardwareDecoding = Objects.requireNonNull(hardwareDecoding, "hardwareDecoding");
        this.tools = Objects.requireNonNull(tools, "tools");
        this.audioBackendFactory = Objects.requireNonNull(audioBackendFactory, "audioBackendFactory");
    }

    /** Selects the still-image pipeline when the metadata marks an image; otherwise uses the video decoder. */
    public MediaDecoder createDecoder(ResolvedMedia media, PlaybackClock clock, DecoderListener listener) throws MediaException {
        // The image decoder receives neither the audio backend factory nor the hardware-decoding
        // flag.
        if (ImageMediaDecoder.isImage(media.metadata())) {
            return new ImageMediaDecoder(tools.require(ToolId.FFMPEG), clock, listener);
        }
        return createDecoder(clock, listener);
    }

    public MediaDecoder createDecoder(PlaybackClock clock, DecoderListener listener) throws MediaException {
        // A MediaException from require propagates before any decoder is built.
        Path executable = tools.require(ToolId.FFMPEG);
        return new FFmpegMediaDecoder(executable, audioBackendFactory, clock, listener, hardwareDecoding.getAsBoolean());
    }
}
