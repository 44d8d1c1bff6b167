/*
 * Lists three attenuation curve shapes; the enum itself carries no behaviour.
 */
package dev.velrivo.common.audio;

public enum AttenuationCurve {
    LINEAR,
    INVERSE,
    SMOOTHSTEP
}
