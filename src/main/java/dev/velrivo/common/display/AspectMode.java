/*
 * Panel fitting modes; DisplayGeometry gives STRETCH and ORIGINAL the same result.
 */
package dev.velrivo.common.display;

public enum AspectMode {
    FIT,
    FILL,
    STRETCH,
    ORIGINAL
}
