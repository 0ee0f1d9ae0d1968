/*
 * Fourteen states for three kinds of job (loading, expanding, saving), each with running, done and
 * failed outcomes, plus UNKNOWN.
 */
package com.belridor.kpoplengkap;

/**
 * Status of a PlaylistManager's last job. The names are persisted and broadcast, so they must
 * not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
