/*
 * Holds one saved chess game and converts it to and from two text forms: PGN text imported through
 * the engine, and a line-based key=value blob. pgntext2PgnBean reads the PGN tag pairs and asks
 * mainActivity.cinnamonEngine to turn the text into comma-separated moves that fill a StackMoves.
 * toBlob writes every field plus the stack, and blob2PgnBean splits that text back into a
 * GameBean. The castling and en-passant methods edit the mutable fen in place by rebuilding its
 * space-separated fields, so fen must hold at least four fields before they are called.
 */
package com.github.torrozo.chess_master.model

import com.github.torrozo.chess_master.MainActivity
import com.github.torrozo.chess_master.MoveStack
import com.github.torrozo.chess_master.StackMoves
import java.io.Serializable
import java.util.Locale
import java.util.UUID

data class GameBean(
    val startFen: String,
    var id: UUID,
    var name: String,
    val date: Long,
    var humanVShuman: Boolean,
    var chess960: Boolean,
    var humanBlack: Boolean,
    var ponder: Boolean,
    var result: String = "*",
    var rotate: Float = 0f,
    var fen: String = MainActivity.START_POS,
     val pgn: String,
     var movesStack: StackMoves = StackMoves()
) : Serializable {

    companion object {

        /**
         * Returns an error text with a null bean on failure, or an empty first element with the
         * bean on success. Each header tag is cut out by splitting on its opening text, ignoring
         * case, and taking what lies before the next quote. A missing tag throws an index error
         * that is caught, so the default stays.
         */
        fun pgntext2PgnBean(mainActivity: MainActivity, pgnText: String): Pair<String, GameBean?> {

            var fen = MainActivity.START_POS
            try {
                fen = pgnText.split("[FEN \"", ignoreCase = true)[1].split("\"")[0]
            } catch (t: Exception) {
            }

            var result = "*"
            try {
                result = pgnText.split("[Result \"", ignoreCase = true)[1].split("\"")[0]
            } catch (t: Exception) {
            }

            var name = "no_name"
            try {
                name = pgnText.split("[Event \"", ignoreCase = true)[1].split("\"")[0]
            } catch (t: Exception) {
            }

            var isChess960 = false
            try {
                val variant = pgnText.split("[Variant \"", ignoreCase = true)[1].split("\"")[0]

                val chess960Name = listOf("chess 960", "chess960", "random")
                // The Event name counts only when a Variant tag is present, because a missing tag
                // throws before this line. With any Variant value, an event named "Chess960 Open"
                // sets the flag.
                isChess960 = variant.lowercase(Locale.ROOT) in chess960Name || chess960Name.filter { name.lowercase(Locale.ROOT).contains(it) }.isNotEmpty()


            } catch (t: Exception) {
            }


            // The engine answer is a comma-separated list, and each entry is split on dashes
            // below. An empty answer, or one starting with "error #3", ends the import with a null
            // bean.
            val moveText = mainActivity.cinnamonEngine.parse_pgn(pgnText)

            if (moveText.isEmpty())  return Pair("error #2", null)

            if (moveText.startsWith("error #3"))  return Pair(moveText, null)

            val uuid = UUID.randomUUID()

            // The player takes black when the start position has black to move.
            val humanBlack = fen.contains(" b ")

            val pgn: String = pgnText.trim()
            val movesStack = StackMoves()

            // Entries with fewer than three dash parts are dropped. Parts are passed in the order
            // 0, 2, 1, which are the slots blob2PgnBean fills with fen, movePgn and move. Every
            // imported move gets NO_SCORE.
            moveText.split(",").forEach {

                it.split("-").let { move ->
                    if (move.size > 2) {
                        movesStack.push(
                            MoveStack(
                                move[0],
                                move[2],
                                move[1],
                                MainActivity.NO_SCORE
                            )
                        )
                    }
                }
            }

            // The import starts with date 0, no pondering, an engine opponent and no rotation, and
            // the current fen equals the start fen.
            val blob = GameBean(
                startFen = fen,
                id = uuid,
                name = name,
                date = 0L,
                humanVShuman = false,
                chess960 = isChess960,
                humanBlack = humanBlack,
                ponder = false,
                result = result,
                rotate = 0f,
                fen = fen,
                pgn = pgn,
                movesStack = movesStack
            )

            return Pair("", blob)
        }



        /**
         * Reads each value as the text between its "key=" and the next newline. Every key except
         * ponder and startFen must be present, or the index error is thrown to the caller; those
         * two fall back to false and START_POS. date must parse as a Long and rotate as a Float.
         */
        fun blob2PgnBean(blob: String): GameBean {
            val uuid = UUID.fromString(blob.split("id=")[1].split("\n")[0])

            val name = blob.split("name=")[1].split("\n")[0]

            val date = blob.split("date=")[1].split("\n")[0].toLong()

            val humanVShuman = blob.split("humanVShuman=")[1].split("\n")[0] == "true"
            val humanBlack = blob.split("humanBlack=")[1].split("\n")[0] == "true"
            val chess960 = blob.split("chess960=")[1].split("\n")[0] == "true"

            val ponder =
                try {
                    blob.split("ponder=")[1].split("\n")[0] == "true"
                } catch (t: Exception) {
                    false
                }

            val result = blob.split("result=")[1].split("\n")[0]

            val rotate = blob.split("rotate=")[1].split("\n")[0].toFloat()
            val fen = blob.split("fen=")[1].split("\n")[0]

            val startFen =
                try {
                    blob.split("startFen=")[1].split("\n")[0]
                } catch (t: Exception) {
                    MainActivity.START_POS
                }

            val pgn = blob.split("pgn=")[1].split("\n")[0]
            val moveStack = StackMoves()
            // Each stack entry is "fen,movePgn,move,score;". The loop skips empty pieces such as
            // the one after the trailing ";", and skips any entry with fewer than three fields. A
            // missing or non-numeric score becomes NO_SCORE.
            blob.split("stack=")[1].let {
                if (it.contains(";"))
                    it.split(";").forEach {
                        if (it.isNotEmpty()) {
                            it.split(",").run {
                                if (size > 2) moveStack.push(
                                    MoveStack(
                                        get(0),
                                        get(1),
                                        get(2),
                                        try {
                                            get(3).toInt()
                                        } catch (t: Exception) {
                                            MainActivity.NO_SCORE
                                        }
                                    )
                                )
                            }
                        }
                    }
            }
            return GameBean(
                startFen,
                uuid,
                name,
                date,
                humanVShuman,
                chess960,
                humanBlack,
                ponder,
                result,
                rotate,
                fen,
                pgn,
                moveStack
            )
        }

    }

    /**
     * Rewriting the FEN always resets the halfmove clock to 0 and the fullmove number to 1. With no
     * right left the castle field is "-".
     */
    private fun removeKQCastle(castle: String) {
        // Example: castle field "KQkq" with castle "K" becomes "Qkq", and field "K" becomes empty
        // and so "-".
        val enPassant = fen.split(" ").let {
            it[3]
        }

        fen.split(" ").let {
            val c = it[2].replace(castle, "").ifEmpty { "-" }
            fen = "${it[0]} ${it[1]} $c $enPassant 0 1"
        }
    }

    /**
     * Rebuilds the castle field in the fixed order KQkq, keeping the rights already present and
     * adding castle. A "-" field holds none of the letters, so adding "q" to it gives "q", and
     * adding "K" to "kQ" gives "KQk". The clocks reset to 0 and 1 here too.
     */
    private fun addKQCastle(castle: String) {
        val enPassant = fen.split(" ").let {
            it[3]
        }

        fen.split(" ").let {
            var c = ""
            if (it[2].contains("K") || castle == "K") c += "K"
            if (it[2].contains("Q") || castle == "Q") c += "Q"
            if (it[2].contains("k") || castle == "k") c += "k"
            if (it[2].contains("q") || castle == "q") c += "q"

            fen = "${it[0]} ${it[1]} $c $enPassant 0 1"
        }
    }

    fun addQCastle1(side: SIDE) {
        addKQCastle(if (side == SIDE.WHITE_ENUM) "Q" else "q")
    }

    fun addKCastle1(side: SIDE) {
        addKQCastle(if (side == SIDE.WHITE_ENUM) "K" else "k")
    }

    fun removeKCastle1(side: SIDE) {
        removeKQCastle(if (side == SIDE.WHITE_ENUM) "K" else "k")
    }

    fun removeQCastle1(side: SIDE) {
        removeKQCastle(if (side == SIDE.WHITE_ENUM) "Q" else "q")
    }

    /**
     * Makes two separate rewrites: for white, "KQk" becomes "Qk" and then "k".
     */
    fun removeAllCastle1(side: SIDE) {
        removeKCastle1(side)
        removeQCastle1(side)
    }

    /**
     * Builds movetext from each stack entry's movePgn. ply is tested and then incremented, so the
     * first entry gets no number, the second is preceded by "1." (ply 3 / 2) and the fourth by
     * "2.". Every entry is followed by a space.
     */
    private fun getPgn_2(): StringBuffer {
        var ply = 1
        var pgn = StringBuffer()

        for (row in 0 until movesStack.size()) {
            val s = movesStack.getAt(row)
            if (ply++ % 2 == 0) pgn.append("${ply / 2}.")
            pgn.append(s.movePgn + " ")
        }
        return pgn
    }

    /**
     * Writes one key=value line per field, in the form blob2PgnBean reads back. The pgn line is
     * rebuilt from the stack rather than taken from the pgn field. The stack line ends with a
     * newline after the last ";"-terminated entry.
     */
    fun toBlob(): String {
        val h = StringBuffer()
        h.append("id=$id\n")
        h.append("name=$name\n")
        h.append("date=$date\n")
        h.append("humanVShuman=$humanVShuman\n")
        h.append("humanBlack=$humanBlack\n")
        h.append("ponder=$ponder\n")
        h.append("chess960=$chess960\n")
        h.append("result=$result\n")
        h.append("rotate=$rotate\n")
        h.append("fen=$fen\n")
        h.append("startFen=$startFen\n")
        h.append("pgn=${getPgn_2()}\n")
        h.append("stack=")
        for (row in 0 until movesStack.size()) {
            val s = movesStack.getAt(row)
            // Each entry is written as fen,movePgn,move,score; so that blob2PgnBean can split it
            // on ";" and ",".
            h.append("${s.fen},${s.movePgn},${s.move},${s.score};")
        }
        return h.append("\n").toString()
    }

    /**
     * Returns field 3 of the space-separated fen.
     */
    fun getEnpassant(): String {
        return fen.split(" ").let {
            it[3]
        }
    }

    /**
     * Replaces field 3 and, like the castling edits, resets the halfmove clock to 0 and the
     * fullmove number to 1.
     */
    fun setEnpassant(en: String) {
        fen.split(" ").let {
            fen = "${it[0]} ${it[1]} ${it[2]} $en 0 1"
        }
    }
}
