package com.github.torrozo.chess_master

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StackMovesTest {
    private fun stackOf(vararg fens: String) = StackMoves().apply { fens.forEach { push(MoveStack(it, "", "", 0)) } }

    @Test
    fun threefoldNeedsTheLastFourPositionsRepeated() {
        // knights out and back twice: a b c d a b c d
        assertTrue(stackOf("a", "b", "c", "d", "a", "b", "c", "d").draw3repetitions())
        assertFalse(stackOf("a", "b", "c", "d", "a", "b", "c", "e").draw3repetitions())
        // Seven entries hold only one earlier copy of the last four, so no draw yet.
        assertFalse(stackOf("b", "c", "d", "a", "b", "c", "d").draw3repetitions())
    }
}
