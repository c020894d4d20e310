/*
 * Gives the sound slots for SoundHelper; ERROR_NO_POPUP shares slot 3, so it plays ERROR's sound.
 */
package com.github.torrozo.chess_master.utility

enum class SoundEnum(val value: Int) {
    MOVE(0),
    CAPTURE(1),
    GONG(2),
    ERROR(3),
    ERROR_NO_POPUP(3),
    CHECK(4),
    CHECK_MATE(5),
    SOLVED(7),
    SCORE_WIN(8),
    SCORE_LOSE(9),
    DRAW(10)
}
