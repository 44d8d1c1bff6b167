/*
 * Decoder callbacks for state changes and errors, which default to no-ops; NO_OP overrides
 * neither.
 */
package dev.velrivo.client.media.decoder;

import dev.velrivo.api.MediaException;

public interface DecoderListener {
    DecoderListener NO_OP = new DecoderListener() {
    };

    default void onStateChanged(DecoderState state) {
    }

    default void onError(MediaException error) {
    }
}
