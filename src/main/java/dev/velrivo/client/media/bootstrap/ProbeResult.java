/*
 * Outcome of one tool probe, with a null version or detail turned into an empty string.
 */
package dev.velrivo.client.media.bootstrap;

public record ProbeResult(boolean usable, String version, String detail) {
    public ProbeResult { version = version == null ? "" : version; detail = detail == null ? "" : detail; }
}
