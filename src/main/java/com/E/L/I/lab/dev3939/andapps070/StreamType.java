package com.E.L.I.lab.dev3939.andapps070;

/**
 * How the player gets its audio.
 */
public enum StreamType {
    STREAM
}
