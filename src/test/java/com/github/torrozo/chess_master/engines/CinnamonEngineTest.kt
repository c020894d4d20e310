/*
 * Calls the engine directly without Android. perft(fen) lists the moves of both sides in app
 * names, using "-" for a move and "*" for a capture. go(fen, time, depth) returns search output
 * ending in "bestmove" with real square names, or "DRAW". parse_pgn returns comma-separated items,
 * each "fen-move-san". Because the items are split on "-", every dash inside a FEN or a SAN
 * disappears. chess960 is a field of the engine, and since JUnit builds a new instance for each
 * test, setting it stays within that test.
 */
package com.github.torrozo.chess_master.engines

import io.github.wolfraam.chessgame.ChessGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CinnamonEngineTest {
    private val engine = CinnamonEngine(null)
    private val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    @Test
    fun perftListsBothSidesInAppNames() {
        val moves = engine.perft(start)
        // 20 white moves and black's 20
        assertEquals(40, moves.size)
        assertTrue(moves.containsAll(listOf("e1-e3", "g0-f2", "e6-e4", "b7-c5")))

        // black in check from the rook: the rook's capture of the king is listed, e7-e6 is not legal
        val check = engine.perft("4k3/8/8/8/8/8/8/4R1K1 b - - 0 1")
        // "e0*e7" is the rook's capture of the king on e8. It is listed although black is to move,
        // because perft lists both sides. "e7-e6", the king to e7, is absent because that square
        // is still on the rook's file.
        assertTrue(check.contains("e0*e7"))
        assertTrue(check.containsAll(listOf("e7-d7", "e7-f6")))
        assertFalse(check.contains("e7-e6"))
    }

    @Test
    fun goFindsMateAndDrawsOnStalemate() {
        val mate = engine.go("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", 0, 3)
        assertTrue(mate, mate.endsWith("bestmove a1a8"))
        // A search with depth 3 and no time finds the back-rank mate. Mate scores lie in the
        // 30000s, as the 31999 further down also shows.
        assertTrue(mate, Regex("score cp 3\\d{4} ").containsMatchIn(mate))
        // In both positions black, the side to move, has no legal move, and go answers "DRAW" for
        // each.
        assertEquals("DRAW", engine.go("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1", 0, 3))
        assertEquals("DRAW", engine.go("R6k/6pp/8/8/8/8/8/6K1 b - - 0 1", 500, 0))
    }

    @Test
    fun timedAndStoppedSearchesReturnPromptly() {
        var t = System.currentTimeMillis()
        val timed = engine.go(start, 500, 0)
        assertTrue(timed, timed.contains("info depth 2 ") && timed.contains("\nbestmove "))
        // A 500 ms search must reach at least depth 2 and come back in under 1500 ms.
        assertTrue(System.currentTimeMillis() - t < 1500)

        t = System.currentTimeMillis()
        // stop is called from another thread 300 ms in. It ends a depth-40 search, and the output
        // still ends with a well-formed bestmove.
        Thread { Thread.sleep(300); engine.stop() }.start()
        val stopped = engine.go(start, 0, 40)
        assertTrue(stopped, Regex("bestmove [a-h][1-8][a-h][1-8]$").containsMatchIn(stopped))
        assertTrue(System.currentTimeMillis() - t < 1500)
    }

    @Test
    fun parsePgnGivesTheItemsGameBeanSplits() {
        val pgn = "[Event \"t\"]\n[FEN \"r3k3/1P6/8/8/8/8/8/4K2R w K - 0 1\"]\n\n1. O-O {castle} Kd7 2. b8=Q Rxb8 *"
        val items = engine.parse_pgn(pgn).split(",").map { it.split("-") }
        // Five items: the header position, then one item for each of the four plies. The {castle}
        // comment adds nothing.
        assertEquals(5, items.size)
        assertTrue(items.all { it.size == 3 })
        // The FEN's en passant "-" is lost in the split, leaving two spaces between "K" and "0 1".
        // The first item also has no move and no SAN.
        assertEquals(listOf("r3k3/1P6/8/8/8/8/8/4K2R w K  0 1", "", ""), items[0])
        // Castling becomes "e0g0" in app names, and "O-O" loses its dash, becoming "OO".
        assertEquals(listOf("e0g0", "OO"), items[1].drop(1))
        assertEquals(listOf("b6b7q", "b8=Q"), items[3].drop(1))
        // After Rxb8 both dashes of the FEN are gone, giving "w   0 3". The rook's move is a7b7 in
        // app names.
        assertEquals(listOf("1r6/3k4/8/8/8/8/8/5RK1 w   0 3", "a7b7", "Rxb8"), items[4])

        // An illegal move gives an error string, while text with no moves gives the empty string.
        assertTrue(engine.parse_pgn("1. e4 e5 2. Ke3 Nc6").startsWith("error #3"))
        assertEquals("", engine.parse_pgn("not a game"))
    }

    @Test
    fun generatePuzzleGivesTheAskedPieces() {
        repeat(20) {
            // Letters up to the second K are white and the rest black, so "KRPPKQBN" gives white
            // K, R, P, P and black k, q, b, n. Sorted with capitals first, that is "KPPRbknq".
            val fen = engine.generatePuzzle("KRPPKQBN")
            val board = fen.split(" ")[0]
            assertEquals("KPPRbknq", board.filter { it.isLetter() }.toList().sorted().joinToString(""))
            assertFalse(board.split("/").let { it[0] + it[7] }.contains(Regex("[pP]")))
            // white to move, and neither king attacked
            assertTrue(fen.contains(" w "))
            assertFalse(ChessGame(fen).isKingAttacked)
            // The same placement is asked about with white to move and again with black, so each
            // king's attack state is checked.
            assertFalse(ChessGame(fen.replace(" w ", " b ")).isKingAttacked)
        }
        // For this piece list the generator answers the empty string instead of a FEN.
        assertEquals("", engine.generatePuzzle("KPPPPPPPPPK"))
    }

    @Test
    fun chess960CastlesKingOntoRook() {
        // O-O is the only mate: the king goes to g1 and the rook to f1
        val fen = "4rkr1/4p1p1/8/8/8/8/8/1R3K1R w KQ - 0 1"
        // Without the flag, moving the king from f1 onto the rook on h1 is not a move. With it,
        // both castlings are listed as the king moving onto its rook.
        assertFalse(engine.perft(fen).contains("f0-h0"))
        engine.chess960 = true
        assertTrue(engine.perft(fen).containsAll(listOf("f0-h0", "f0-b0")))
        val go = engine.go(fen, 0, 2)
        assertTrue(go, go.endsWith("bestmove f1h1") && go.contains("score cp 31999 "))
        val items = engine.parse_pgn("[FEN \"$fen\"]\n1. O-O *").split(",")
        // After O-O the king is on g1 and the rook on f1, castling rights are gone, the FEN dashes
        // are dropped, and the item is "f0h0" with SAN "OO".
        assertEquals("4rkr1/4p1p1/8/8/8/8/8/1R3RK1 b   1 1-f0h0-OO", items[1])
    }
}
