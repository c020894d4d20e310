/*
 * Checks that a GameBean survives toBlob and blob2PgnBean with its fields and moves, and that it
 * can be written by Java serialization. Also checks that each castling edit changes only its own
 * letter in the FEN's castling field.
 */
package com.github.torrozo.chess_master.model

import com.github.torrozo.chess_master.MoveStack
import com.github.torrozo.chess_master.StackMoves
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.UUID

class GameBeanTest {
    private val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    private fun bean(fen: String, stack: StackMoves = StackMoves()) =
        GameBean(start, UUID.randomUUID(), "my game", 1234L, true, false, true, false, "1-0", 180f, fen, "", stack)

    @Test
    fun blobReadsBackTheSameGame() {
        val after = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1"
        val stack = StackMoves().apply {
            push(MoveStack(start, "", "", Int.MAX_VALUE))
            push(MoveStack(after, "e4", "e1e3", 30))
        }
        val game = bean(after, stack)

        val back = GameBean.blob2PgnBean(game.toBlob())

        // pgn and movesStack are copied from the read-back bean, so this equality covers every
        // other field. The stack is then checked separately by size and by entry.
        assertEquals(game.copy(pgn = back.pgn, movesStack = back.movesStack), back)
        // writeObject throws if any reachable field is not Serializable, so this line fails if the
        // bean or its stack cannot be written.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(game) // a Serializable game with its moves
        assertEquals(2, back.movesStack.size())
        with(back.movesStack.getAt(1)) {
            assertEquals(listOf(after, "e4", "e1e3", 30), listOf(fen, movePgn, move, score))
        }
    }

    @Test
    fun castleEditsTouchOnlyTheirOwnRight() {
        val game = bean("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        fun castle() = game.fen.split(" ")[2]

        // Worked through from "KQkq": removing white's Q gives "Kkq", removing black's K gives
        // "Kq", adding white's Q puts it back after K as "KQq", and removing all of black's rights
        // gives "KQ".
        game.removeQCastle1(SIDE.WHITE_ENUM)
        assertEquals("Kkq", castle())
        game.removeKCastle1(SIDE.BLACK_ENUM)
        assertEquals("Kq", castle())
        game.addQCastle1(SIDE.WHITE_ENUM)
        assertEquals("KQq", castle())
        game.removeAllCastle1(SIDE.BLACK_ENUM)
        assertEquals("KQ", castle())
    }
}
