/*
 * Checks square-name conversions: app names use rank minus one, and board index 0 is a8. The
 * formula is (7 - app rank) * 8 + file, so "a7" is 0 and "h0" is 63. It also checks move-string
 * conversions between app and real names, en passant captures and piece codes.
 */
package com.github.torrozo.chess_master.utility

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilityTest {

    @Test
    fun squareNamesMapToBoardIndices() {
        // app names are file + (rank - 1): "a7" is a8 (0), "h0" is h1 (63)
        assertEquals(0, Utility.decodePos("a7"))
        assertEquals(63, Utility.decodePos("h0"))
        // decodePos2 takes real names: e2 is (8 - 2) * 8 + 4 = 52, and index 52 is "e1" in app
        // names.
        assertEquals(52, Utility.decodePos2("e2"))
        // A file outside a to h gives -1.
        assertEquals(-1, Utility.decodePos("i0"))
        assertEquals("e1", Utility.getIdxTOcoord()[52])
        assertEquals("e2", Utility.getIdxTOcoord2()[52])
    }

    @Test
    fun movesConvertBetweenRealAndAppNames() {
        assertEquals("e1", Utility.minus2("e2"))
        assertEquals("e2", Utility.plus2("e1"))
        assertEquals("e1e3", Utility.minus4("e2e4"))
        // A promotion letter is kept while both squares shift down one rank.
        assertEquals("a6a7q", Utility.minus4("a7a8q"))
        assertEquals("g1f3", Utility.add1("g0f2"))
    }

    @Test
    fun enPassantSquareGivesThePawnTaken() {
        // The en passant square d3 means the pawn taken stands on d4, (8 - 4) * 8 + 3 = 35. d6
        // gives d5, (8 - 5) * 8 + 3 = 27.
        assertEquals(35, Utility.decodeEnpassant("d3")) // d4
        assertEquals(27, Utility.decodeEnpassant("d6")) // d5
        assertEquals(-1, Utility.decodeEnpassant("-"))
    }

    @Test
    fun fenLettersAndPieceCodesConvertBothWays() {
        // A capital FEN letter maps to the "w" code and a lower-case letter to "b", and the
        // conversion works in both directions.
        assertEquals("kw", Utility.decodePiece('K'))
        assertEquals("pb", Utility.decodePiece('p'))
        assertEquals('Q', Utility.decodePiece("qw"))
        assertEquals('n', Utility.decodePiece("nb"))
    }
}
