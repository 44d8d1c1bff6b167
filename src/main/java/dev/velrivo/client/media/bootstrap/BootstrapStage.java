/*
 * Steps a single tool's setup reports through BootstrapProgress.
 */
package dev.velrivo.client.media.bootstrap;

public enum BootstrapStage {
    WAITING, CHECKING, DOWNLOADING, VERIFYING, INSTALLING, READY, FAILED
}
