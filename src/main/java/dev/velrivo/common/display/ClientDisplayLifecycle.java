package dev.velrivo.common.display;

/** Lifecycle stage of a display's client-side resources. */
public enum ClientDisplayLifecycle {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering the constants changes both.
     */
    FULL_ACTIVE,
    VIDEO_ONLY,
    SUSPENDED,
    UNLOADED
}
