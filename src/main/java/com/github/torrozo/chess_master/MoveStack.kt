/*
 * Serializable record of one move: its position FEN, PGN text, move string and score.
 */
package com.github.torrozo.chess_master

import java.io.Serializable

class MoveStack(val fen: String, val movePgn: String, val move: String, val score: Int) : Serializable
