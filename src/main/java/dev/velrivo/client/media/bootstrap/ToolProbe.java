/*
 * Checks a tool executable at a given path and reports the outcome as a ProbeResult.
 */
package dev.velrivo.client.media.bootstrap;

import java.nio.file.Path;

@FunctionalInterface
public interface ToolProbe {
    ProbeResult probe(ToolId id, Path executable);
}
