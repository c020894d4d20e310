package com.github.torrozo.chess_master

import android.graphics.Color

/**
 * Drawing colours as ARGB ints; BLUE marks the arrow with a value label.
 */
enum class TheColor(val color: Int) {
    /**
     * Color.BLUE is Android's opaque blue as an ARGB int.
     */
    BLUE(Color.BLUE)
}
