/*
 * Names the two board sides, each paired with an integer s.
 */
package com.github.torrozo.chess_master.model

enum class SIDE(val s: Int) {
    WHITE_ENUM(1), BLACK_ENUM(0)
}
