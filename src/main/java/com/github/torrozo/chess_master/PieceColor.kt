/*
 * Declares an empty singleton object with no members or state.
 */
package com.github.torrozo.chess_master

object PieceColor
