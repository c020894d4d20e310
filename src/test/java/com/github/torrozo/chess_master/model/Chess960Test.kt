/*
 * Checks the table of 960 Chess960 start FENs and the random pick from it. Number n is stored at
 * positions[n - 1], with number 518 the classical position. Every entry must be distinct, with its
 * bishops on opposite colours and its king between the rooks.
 */
package com.github.torrozo.chess_master.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random probes android.os.Build on first use, and outside the sandbox
// that probe breaks every later Robolectric test of the same JVM.
@RunWith(RobolectricTestRunner::class)
class Chess960Test {
    /**
     * The eighth FEN rank is white's first rank, cut at the space that begins the side to move.
     */
    private fun backRank(number: Int) = Chess960.positions[number - 1].split("/")[7].split(" ")[0]

    @Test
    fun numbersFollowTheStandardScheme() {
        // Index 517 is number 518.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", Chess960.positions[517])
        assertEquals("BQNBNRKR", backRank(1))
        assertEquals("BBQNNRKR", backRank(960)) // standard position 0
    }

    @Test
    fun everyPositionIsADistinctLegalStart() {
        assertEquals(960, Chess960.positions.toSet().size)
        Chess960.positions.map { it.split("/")[7].split(" ")[0] }.forEach { rank ->
            val bishops = rank.indices.filter { rank[it] == 'B' }
            val rooks = rank.indices.filter { rank[it] == 'R' }
            // Bishop indices whose sum is odd mean one is on an even file and one on an odd file,
            // which puts them on opposite colours.
            assertEquals(1, (bishops[0] + bishops[1]) % 2)
            assertTrue(rank.indexOf('K') in rooks[0]..rooks[1])
        }
    }

    @Test
    fun randomGivesTheNumberOfItsPosition() {
        val (number, fen) = Chess960.random()
        // random returns the number together with its FEN, and the two must agree under the n - 1
        // indexing.
        assertTrue(number in 1..960)
        assertEquals(Chess960.positions[number - 1], fen)
    }
}
