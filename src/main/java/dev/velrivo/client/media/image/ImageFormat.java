package dev.velrivo.client.media.image;

import java.util.Locale;

/**
 * Formato de uma mídia de imagem, identificado pelos bytes mágicos, pela
 * extensão do caminho ou pelo {@code Content-Type}.
 */
public enum ImageFormat {
    PNG("png", false),
    JPEG("jpg", false),
    GIF("gif", true),
    WEBP("webp", false),
    BMP("bmp", false),
    /** Vídeo curto tratado como animação. */
    MP4("mp4", true);

    private final String extension;
    private final boolean mayAnimate;

    ImageFormat(String extension, boolean mayAnimate) {
        this.extension = extension;
        this.mayAnimate = mayAnimate;
    }

    public String extension() {
        return extension;
    }

    public boolean mayAnimate() {
        return mayAnimate;
    }

    /** Identifica o formato pelos primeiros {@code length} bytes, ou {@code null}. */
    public static ImageFormat sniff(byte[] head, int length) {
        // The length checks keep every index in bounds. PNG needs 8 bytes even though only 4 are
        // compared, so shorter inputs return null.
        if (length >= 8 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return PNG;
        }
        if (length >= 3
            && (head[0] & 0xFF) == 0xFF
            && (head[1] & 0xFF) == 0xD8
            && (head[2] & 0xFF) == 0xFF) {
            return JPEG;
        }
        // Only "GIF8" is compared, but 6 bytes are required, which is the full signature length.
        if (length >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return GIF; // GIF87a e GIF89a
        }
        if (length >= 12
            && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
            && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return WEBP;
        }
        // ISO-BMFF: tamanho de 4 bytes, 'ftyp' e a marca maior em offset 8.
        if (length >= 12 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
            return MP4;
        }
        // 14 bytes is the size of the BMP file header. Only the two 'BM' bytes are checked.
        if (length >= 14 && head[0] == 'B' && head[1] == 'M') {
            return BMP;
        }
        return null;
    }

    /** Formato pela extensão do último segmento do caminho ou URL, ou {@code null}. */
    public static ImageFormat fromPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "png" -> PNG;
            case "jpg", "jpeg" -> JPEG;
            case "gif" -> GIF;
            case "webp" -> WEBP;
            case "bmp" -> BMP;
            case "mp4" -> MP4;
            default -> null;
        };
    }

    /**
     * Formato a partir do {@code Content-Type}, ignorando parâmetros como
     * {@code charset}; {@code null} se desconhecido.
     */
    public static ImageFormat fromContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // For example, "Image/PNG; charset=x" becomes "image/png" before the switch.
        String type = contentType.toLowerCase(Locale.ROOT);
        int parameters = type.indexOf(';');
        if (parameters >= 0) {
            type = type.substring(0, parameters);
        }
        type = type.trim();
        return switch (type) {
            case "image/png" -> PNG;
            case "image/jpeg", "image/jpg", "image/pjpeg" -> JPEG;
            case "image/gif" -> GIF;
            case "image/webp" -> WEBP;
            case "image/bmp" -> BMP;
            case "video/mp4" -> MP4;
            default -> null;
        };
    }
}
