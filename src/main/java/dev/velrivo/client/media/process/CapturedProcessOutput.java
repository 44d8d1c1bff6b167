/*
 * Exit code and captured text of a finished process, with a truncation flag.
 */
package dev.velrivo.client.media.process;

public record CapturedProcessOutput(int exitCode, String stdout, String stderr, boolean truncated) {
}
