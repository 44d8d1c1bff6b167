/*
 * Produces the exact ToolArtifact for a platform, fetching metadata through the supplied HTTP
 * client.
 */
package dev.velrivo.client.media.bootstrap;

import java.io.IOException;

public interface ToolReleaseProvider {
    ToolArtifact resolve(NativePlatform platform, ToolHttpClient httpClient)
            throws IOException, InterruptedException;
}
