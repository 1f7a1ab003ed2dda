package com.selririx.ringtonesmobilelegends;

/**
 * How a screen plays its tracks. STREAM is first, because the PLAYER_TYPE extras send 0.
 */
public enum PlayerType {
    STREAM
}
