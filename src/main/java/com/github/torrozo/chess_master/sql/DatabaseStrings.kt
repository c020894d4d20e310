/*
 * Holds the table and column names that DbManager uses in its SQL.
 */
package com.github.torrozo.chess_master.sql

object DatabaseStrings {
    const val GAME_TABLE = "game_table"
    const val FEN_TABLE = "fen_table"
    const val ID = "id"
    const val BLOB = "blob"
    const val DATE = "date"
}
