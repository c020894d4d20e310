package com.github.torrozo.chess_master

/**
 * Holds an arrow's from and to squares and its value, all as strings.
 */
data class ArrowFromToValue(val from: String, val to: String, val value: String)
