/*
 * Three rendering mode choices with no behaviour attached here.
 */
package dev.velrivo.common.display;

public enum ShaderCompatibilityMode {
    AUTO,
    NORMAL,
    SHADER_COMPAT
}
