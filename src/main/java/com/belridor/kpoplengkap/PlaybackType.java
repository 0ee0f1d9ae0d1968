/*
 * Declares a single constant, so its ordinal is always 0.
 */
package com.belridor.kpoplengkap;

/**
 * How tracks are played; STREAM (0) is the PLAYER_TYPE the screens send.
 */
public enum PlaybackType {
    STREAM
}
