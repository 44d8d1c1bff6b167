/*
 * A MediaException that also records which tool's setup failed, built with or without an
 * underlying cause.
 */
package dev.velrivo.client.media.bootstrap;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;

public final class BootstrapException extends MediaException {
    private final ToolId tool;

    public BootstrapException(MediaErrorCode code, ToolId tool, String message, Throwable cause) {
        super(code, message, cause);
        this.tool = tool;
    }

    public BootstrapException(MediaErrorCode code, ToolId tool, String message) {
        super(code, message);
        this.tool = tool;
    }

    public ToolId tool() {
        return tool;
    }
}
