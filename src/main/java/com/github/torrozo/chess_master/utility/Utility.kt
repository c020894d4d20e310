package com.github.torrozo.chess_master.utility

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Board state and conversions shared by the screens.
 *
 * Squares are indexed 0..63 from a8 (0) to h1 (63). The app names a square by its file and its
 * rank minus one ("a7" is a8, "h0" is h1), as the square views do; FEN, en passant and engine
 * text use the real names ("e2").
 */
class Utility {
    companion object {

        /**
         * The position, one piece code per square: letter plus side ("kw", "pb"), "-" when empty.
         */
        var boardArray: Array<String> = Array(64) { "-" }

        /**
         * Screen position of each square view, keyed by its app name.
         */
        val pos2Coord = HashMap<String, Pair<Float, Float>>()

        /**
         * App name of each board index: 0 is "a7" (a8), 63 is "h0" (h1).
         */
        @JvmField
        val idxTOcoord: Array<String> = squareNames(7)

        private val idxTOcoord2: Array<String> = squareNames(8)

        private val pieceValues = mapOf('p' to 1, 'n' to 3, 'b' to 3, 'r' to 5, 'q' to 9)

        private val uuidRegex = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        fun getIdxTOcoord(): Array<String> = idxTOcoord

        // Names from a8 to h1 whose top rank is written topRank: 7 for app names, 8 for real ones.
        private fun squareNames(topRank: Int): Array<String> = Array(64) { "${'a' + it % 8}${topRank - it / 8}" }

        /**
         * Real name of each board index: 0 is "a8", 63 is "h1".
         */
        fun getIdxTOcoord2(): Array<String> = idxTOcoord2

        /**
         * Board index of an app square name, -1 when it names no board square (e.g. "i0").
         */
        fun decodePos(pos: String): Int = index(pos, 0)

        /**
         * Board index of a real square name, -1 when it names no board square.
         */
        fun decodePos2(pos: String): Int = index(pos, 1)

        private fun index(pos: String, firstRank: Int): Int {
            // The length check keeps pos[1] in range.
            if (pos.length != 2) return -1
            val file = pos[0] - 'a'
            // App "e1" and real "e2" both give rank 1, hence row 6, index 52.
            val rank = pos[1] - '0' - firstRank
            if (file !in 0..7 || rank !in 0..7) return -1
            return (7 - rank) * 8 + file
        }

        /**
         * One square from real to app name: "e2" gives "e1".
         */
        fun minus2(pos: String): String = shiftRank(pos, -1)

        /**
         * One square from app to real name: "e1" gives "e2".
         */
        fun plus2(pos: String): String = shiftRank(pos, 1)

        /**
         * Only the first two characters are kept. A string shorter than two throws.
         */
        private fun shiftRank(pos: String, delta: Int): String = "${pos[0]}${pos[1] + delta}"

        /**
         * A move from real to app names, keeping any promotion letter: "e7e8q" gives "e6e7q".
         */
        fun minus4(move: String): String = minus2(move.substring(0, 2)) + minus2(move.substring(2, 4)) + move.substring(4)

        /**
         * A move from app to real names, keeping any promotion letter: "e1e3" gives "e2e4".
         */
        fun add1(move: String): String = plus2(move.substring(0, 2)) + plus2(move.substring(2, 4)) + move.substring(4)

        /**
         * Index of the pawn taken en passant on the given real target square: "d3" gives 35 (d4),
         * "d6" gives 27 (d5); -1 for any other square.
         */
        fun decodeEnpassant(enpassant: String): Int {
            val target = decodePos2(enpassant)
            if (target < 0) return -1
            // A rank-3 target means a white pawn one rank up, 8 indices less. Rank 6 means a black
            // pawn, 8 more.
            return when (enpassant.getOrNull(1)) {
                '3' -> target - 8
                '6' -> target + 8
                else -> -1
            }
        }

        /**
         * FEN letter to piece code: 'K' gives "kw", 'p' gives "pb"; any other character "-".
         */
        fun decodePiece(c: Char): String {
            if (c.lowercaseChar() !in "kqrbnp") return "-"
            // Black keeps the lower-case letter.
            return if (c.isUpperCase()) "${c.lowercaseChar()}w" else "${c}b"
        }

        /**
         * Piece code to FEN letter: "kw" gives 'K', "pb" gives 'p'.
         */
        fun decodePiece(piece: String): Char = if (piece[1] == 'w') piece[0].uppercaseChar() else piece[0]

        /**
         * Piece letter on an app square ("k", "p"...), "-" when empty.
         */
        fun getPieceAt(cell: String): String = boardArray[decodePos(cell)].substring(0, 1)

        /**
         * Piece code on an app square ("kw", "pb"...), "-" when empty.
         */
        fun getPieceColorAt(cell: String): String = boardArray[decodePos(cell)]

        /**
         * Material of one side on the board (pawn 1, knight and bishop 3, rook 5, queen 9).
         */
        fun getScore(side: Char): Int = boardArray.filter { it.length == 2 && it[1] == side }.sumOf { pieceValues[it[0]] ?: 0 }

        fun countCharInString(c: Char, s: String): Int = s.count { it == c }

        /**
         * The character repeated n times: ('R', 2) gives "RR".
         */
        fun lpad(c: Char, n: Int): String = c.toString().repeat(n)

        /**
         * Empties the board before a position is loaded.
         */
        fun supply() {
            // A new array is assigned, so a reference taken earlier still holds the old position.
            boardArray = Array(64) { "-" }
        }

        /**
         * nextInt(3) is 0, 1 or 2; two of the three are below 2.
         */
        fun isRandom_2_of_3(): Boolean = Random.nextInt(3) < 2

        /**
         * True for a UUID in its canonical 8-4-4-4-12 hex form.
         */
        fun isUUID(s: String?): Boolean = s != null && uuidRegex.matches(s)

        /**
         * Checks the FEN's form: 8 ranks of 8 squares, one king a side, no pawn on the first or
         * last rank, side "w" or "b", castling "-" (or empty, as the app writes it) or KQkq letters,
         * en passant "-" or a third/sixth rank square, then optional clocks.
         */
        fun isValidFen(fen: String): Boolean {
            val fields = fen.trim().split(" ")
            // Clocks are optional: the FEN has 4 to 6 fields.
            if (fields.size !in 4..6) return false
            val ranks = fields[0].split("/")
            if (ranks.size != 8) return false
            for ((i, rank) in ranks.withIndex()) {
                var squares = 0
                for (c in rank) {
                    when {
                        // Digits count empty squares. '0' and '9' fall to the else branch and
                        // fail.
                        c in '1'..'8' -> squares += c - '0'
                        c.lowercaseChar() in "kqrbnp" -> {
                            // Index 0 is rank 8 and index 7 is rank 1.
                            if (c.lowercaseChar() == 'p' && (i == 0 || i == 7)) return false
                            squares++
                        }
                        else -> return false
                    }
                }
                // Each rank must add up to exactly 8, e.g. "3p4".
                if (squares != 8) return false
            }
            if (fields[0].count { it == 'K' } != 1 || fields[0].count { it == 'k' } != 1) return false
            if (fields[1] != "w" && fields[1] != "b") return false
            val castle = fields[2]
            // An empty field passes, since all() is true for an empty string.
            if (castle != "-" && !castle.all { it in "KQkq" }) return false
            // No letter may repeat, so "KK" is refused.
            if (castle.toSet().size != castle.length) return false
            if (fields[3] != "-" && !Regex("[a-h][36]").matches(fields[3])) return false
            // Clocks must be non-negative integers.
            return fields.drop(4).all { it.toIntOrNull()?.let { n -> n >= 0 } == true }
        }

        /**
         * Date and time as "yyyy.MM.dd HH:mm".
         */
        fun formatDateTime(date: Date): String = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US).format(date)

        fun getCurrentDateTime(): String = formatDateTime(Date())

        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

        /**
         * Reads an int kept as a string (ListPreference values) or as an int (the layouts
         * Settings.updateSettings stores); default when absent or not a number.
         */
        fun get_int(sharedPreferences: SharedPreferences, key: String, default: Int): Int =
            when (val v = sharedPreferences.all[key]) {
                is String -> v.trim().toIntOrNull() ?: default
                is Int -> v
                is Long -> v.toInt()
                else -> default
            }

        /**
         * As get_int, for longs.
         */
        fun get_long(sharedPreferences: SharedPreferences, key: String, default: Long): Long =
            when (val v = sharedPreferences.all[key]) {
                is String -> v.trim().toLongOrNull() ?: default
                is Int -> v.toLong()
                is Long -> v
                else -> default
            }

        /**
         * Unlike get_int, a value kept under another type is not converted.
         */
        fun get_boolean(sharedPreferences: SharedPreferences, key: String, default: Boolean): Boolean =
            sharedPreferences.getBoolean(key, default)
    }
}
