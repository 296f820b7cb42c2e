package com.LanmeVel;

/**
 * How the player gets an item's audio. The stations play everything as a stream.
 */
public enum PlayerType {
    STREAM
}
