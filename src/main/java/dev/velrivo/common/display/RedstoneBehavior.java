/*
 * The ways a display can react to redstone power; the enum holds no logic of its own.
 */
package dev.velrivo.common.display;

public enum RedstoneBehavior {
    IGNORE,
    POWER_TO_PLAY,
    POWER_TO_PAUSE,
    POWER_TO_TOGGLE,
    POWER_TO_ENABLE,
    POWER_TO_NEXT
}
