package com.E.L.I.lab.dev3939.andapps070;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and sent with
 * its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant leaves older saved names that no longer
     * match any value.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
