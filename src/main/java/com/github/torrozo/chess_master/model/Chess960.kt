package com.github.torrozo.chess_master.model

import kotlin.random.Random

/**
 * The 960 Chess 960 start positions in Scharnagl's standard numbering. The app numbers them 1..960:
 * number n is positions[n - 1] = standard position n, and 960 stands for standard position 0, so
 * 518 is the classical start.
 */
object Chess960 {

    // The six squares left after the bishops and the queen, in Scharnagl's order of the ten
    // knight placements; rook, king, rook fill the last three.
    private val knights = arrayOf(
        intArrayOf(0, 1), intArrayOf(0, 2), intArrayOf(0, 3), intArrayOf(0, 4), intArrayOf(1, 2),
        intArrayOf(1, 3), intArrayOf(1, 4), intArrayOf(2, 3), intArrayOf(2, 4), intArrayOf(3, 4)
    )

    /**
     * Index it holds standard position it + 1, so index 959 holds standard 0.
     */
    val positions: Array<String> = Array(960) { fen((it + 1) % 960) }

    /**
     * A random position as (number 1..960, FEN).
     */
    fun random(): Pair<Int, String> {
        // The upper bound is exclusive, so n is 1..960.
        val n = Random.nextInt(1, 961)
        return Pair(n, positions[n - 1])
    }

    /**
     * White's back rank of standard position n (0..959): n mod 4 puts the light-square bishop on
     * b/d/f/h, the next base-4 digit the dark-square bishop on a/c/e/g, then a base-6 digit the
     * queen on the free squares, and the rest (0..9) the knights.
     */
    private fun fen(n: Int): String {
        val rank = CharArray(8) { ' ' }
        // For 518: bishops go on f (518 % 4 = 2) and c (129 % 4 = 1), the queen on d, the knights
        // on b and g, giving RNBQKBNR.
        rank[n % 4 * 2 + 1] = 'B'
        rank[n / 4 % 4 * 2] = 'B'
        var free = (0..7).filter { rank[it] == ' ' }
        rank[free[n / 16 % 6]] = 'Q'
        free = (0..7).filter { rank[it] == ' ' }
        knights[n / 96].forEach { rank[free[it]] = 'N' }
        free = (0..7).filter { rank[it] == ' ' }
        // The last three free squares take R, K, R, so the king always stands between the rooks.
        rank[free[0]] = 'R'
        rank[free[1]] = 'K'
        rank[free[2]] = 'R'
        val white = String(rank)
        return "${white.lowercase()}/pppppppp/8/8/8/8/PPPPPPPP/$white w KQkq - 0 1"
    }
}
