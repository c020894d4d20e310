package com.github.torrozo.chess_master

/**
 * Pairs an x/y coordinate with an integer score.
 */
data class CoordScore(val x: Float, val y: Float, val score: Int)
