/*
 * Overall result of tool setup as carried by BootstrapSnapshot.
 */
package dev.velrivo.client.media.bootstrap;

public enum BootstrapState {
    STARTING,
    READY,
    DEGRADED,
    FAILED
}
