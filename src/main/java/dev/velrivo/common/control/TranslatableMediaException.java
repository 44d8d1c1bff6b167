/*
 * Passes a translation key on as the exception message and builds a translatable chat component
 * from it, so the text shown is resolved through the game's language files.
 */
package dev.velrivo.common.control;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

import net.minecraft.network.chat.Component;

public final class TranslatableMediaException extends MediaException {
    private final String translationKey;

    public TranslatableMediaException(MediaErrorCode code, String translationKey) {
        super(code, translationKey);
        this.translationKey = translationKey;
    }

    public Component component() {
        return Component.translatable(translationKey);
    }
}
