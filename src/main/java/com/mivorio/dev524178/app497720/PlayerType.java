/*
 * Names the ways screens play tracks; only streaming exists.
 */
package com.mivorio.dev524178.app497720;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
