/*
 * Tests the setup board that New Game opens: dragging pieces from the palette and between squares,
 * clearing, castling boxes, side and player choices, Chess960 numbers, typed FENs, saved
 * favourites and the puzzle generator. Square names follow the app's scheme of file plus rank
 * minus one, so "e0" is e1 and "a7" is a8. Utility.boardArray holds codes such as "qw", with "-"
 * for an empty square. A drag is simulated as a touch on the piece followed by the three drag
 * events, all sent to the activity's onDrag.
 */
package com.github.torrozo.chess_master

import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import com.github.torrozo.chess_master.engines.CinnamonEngine
import com.github.torrozo.chess_master.model.Chess960
import com.github.torrozo.chess_master.utility.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowToast

class SetupTest : AppDriver() {

    private fun view(id: Int): View = activity.findViewById(id)
    private fun checked(id: Int) = activity.findViewById<CheckBox>(id).isChecked
    /**
     * Reads the shared Utility.boardArray at the index that decodePos gives for the app name.
     */
    private fun at(name: String) = Utility.boardArray[Utility.decodePos(name)]
    private fun placement() = fen().substringBefore(' ')
    /**
     * The castling field is the third space-separated FEN field, for example "KQkq".
     */
    private fun castle() = fen().split(" ")[2]

    /** Menu "new game", confirmed: the setup board. */
    private fun newGame() {
        start()
        menu(R.id.action_new_game)
        pressDialog()
    }

    /**
     * The touch comes first, then drag started, drop and ended, in the order the platform sends
     * them, each carrying the piece view as local state. The target passed to onDrag decides where
     * the piece lands.
     */
    private fun drag(piece: View, target: View) {
        piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        for (action in intArrayOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED))
            activity.onDrag(target, DragEventBuilder.newBuilder().setAction(action).setLocalState(piece).build())
        idle()
    }

    private fun drag(from: String, to: String) = drag(square(from), square(to))
    /**
     * A drop on content_main falls outside the board, which takes the piece off.
     */
    private fun dragOff(from: String) = drag(square(from), view(R.id.content_main))

    private fun enterFen(f: String) {
        menu(R.id.action_enter_fen)
        answer(f)
    }

    @Test
    fun newGameDragsPalettePiecesAndBoardPieces() {
        newGame()
        assertEquals(activity.getString(R.string.setup_board), title())
        // The palette queen goes to d4 and then to h4. Taking h4 and a7 off leaves one change, the
        // missing pawn on a7, which is "1ppppppp" in the second FEN rank.
        drag(view(R.id.wq), square("d3"))
        assertEquals("qw", at("d3"))
        drag("d3", "h3")
        assertEquals("-", at("d3"))
        assertEquals("qw", at("h3"))
        dragOff("h3")
        dragOff("a6")
        click(R.id.button_ok)
        assertEquals("rnbqkbnr/1ppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", fen())
        assertEquals(activity.getString(R.string.side_to_move) + " " + activity.getString(R.string.white), title())
    }

    @Test
    fun kingStaysAndNoPawnOnFirstOrLastRank() {
        newGame()
        dragOff("e0")
        drag(view(R.id.wq), square("e7"))
        drag(view(R.id.wp), square("a7"))
        drag(view(R.id.bp), square("a3"))
        drag("a3", "a0")
        // Only the black pawn dropped on a4 stays. The drop on the black king's square, the white
        // pawn on the eighth rank and the pawn moved onto the first rank are all refused, and the
        // white king remains after being dragged off.
        assertEquals("rnbqkbnr/pppppppp/8/8/p7/8/PPPPPPPP/RNBQKBNR", placement())
        assertEquals("kw", at("e0"))
    }

    @Test
    fun clearLeavesTheKingsAndUnclearPutsTheBoardBack() {
        newGame()
        // Removing the a2 pawn makes the position differ from the start, so the restore can be
        // told apart from a reset.
        dragOff("a1")
        val edited = fen()
        click(R.id.button_clear)
        assertEquals("4k3/8/8/8/8/8/8/4K3", placement())
        assertEquals(View.VISIBLE, view(R.id.button_unclear).visibility)
        click(R.id.button_unclear)
        // The whole FEN edited before the clear comes back, and the clear and unclear buttons take
        // turns being visible.
        assertEquals(edited, fen())
        assertEquals(View.VISIBLE, view(R.id.button_clear).visibility)
    }

    @Test
    fun startPositionAndCastlingBoxesFollowThePieces() {
        newGame()
        click(R.id.button_clear)
        click(R.id.button_fen_start)
        assertEquals(MainActivity.START_POS, fen())
        assertTrue(checked(R.id.castle_wk_check) && checked(R.id.castle_wq_check) && checked(R.id.castle_bk_check))
        // Removing the h1 rook clears the white kingside box, giving "KQkq" minus K, which is
        // "Qkq". Moving the black king from e8 to e6 then clears both black boxes and leaves "Q".
        dragOff("h0")
        assertFalse(checked(R.id.castle_wk_check))
        assertEquals("Qkq", castle())
        drag("e7", "e5")
        assertFalse(checked(R.id.castle_bk_check) || checked(R.id.castle_bq_check))
        assertEquals("Q", castle())
        // A click cannot tick the kingside box while h1 has no rook.
        click(R.id.castle_wk_check)
        assertFalse(checked(R.id.castle_wk_check))
    }

    @Test
    fun playBlackTheEngineMovesFirst() {
        newGame()
        click(R.id.human_black)
        click(R.id.button_ok)
        idle(3000)
        assertEquals('b', fen().split(" ")[1][0])
        // The stack holds an entry for the start and one per move. Here that is 2: the start and
        // the engine's first move. After the human replies and the engine answers, it is 4.
        assertEquals(2, activity.gameBean.movesStack.size())
        move("e6", "e4")
        assertEquals("pb", at("e4"))
        assertEquals(4, activity.gameBean.movesStack.size())
    }

    @Test
    fun twoPlayersMoveBothSides() {
        newGame()
        click(R.id.human_vs_human_checkBox)
        click(R.id.button_ok)
        move("e1", "e3")
        assertEquals(activity.getString(R.string.side_to_move) + " " + activity.getString(R.string.black), title())
        move("e6", "e4")
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", placement())
        // Three entries: the start plus the two moves.
        assertEquals(3, activity.gameBean.movesStack.size())
    }

    @Test
    fun chess960RandomAndTypedNumbers() {
        newGame()
        click(R.id.chess_960_check)
        val input = activity.findViewById<EditText>(R.id.pos_text_input)
        assertEquals(View.VISIBLE, view(R.id.button_fen_960_random).visibility)
        // typed key by key: a refused text puts back the text before it
        input.text.append("0")
        assertEquals("", input.text.toString())
        assertEquals(activity.getString(R.string.wrong_pos), ShadowToast.getTextOfLatestToast())
        for (c in "961") input.text.append(c)
        assertEquals("96", input.text.toString())
        // Position numbers start at 1, so number n is positions[n - 1]; 96 is index 95.
        assertEquals(Chess960.positions[95], fen())
        input.text.clear()
        for (c in "518") input.text.append(c)
        assertEquals(MainActivity.START_POS, fen())
        click(R.id.button_fen_960_random)
        val n = input.text.toString().toInt()
        assertEquals(Chess960.positions[n - 1], fen())
    }

    @Test
    fun chess960CastlingByTheHuman() {
        newGame()
        click(R.id.chess_960_check)
        enterFen("rk5r/pppppppp/8/8/8/8/PPPPPPPP/RK5R w KQkq - 0 1")
        click(R.id.button_ok)
        // Dragging the king from b1 onto its own rook on a1 is long castling in Chess960. The king
        // ends on c1, the rook on d1, and white loses both castling letters.
        move("b0", "a0")
        assertEquals("rw", at("d0"))
        assertEquals("kw", at("c0"))
        assertFalse(castle().contains('K') || castle().contains('Q'))
    }

    @Test
    fun chess960CastlingByTheEngine() {
        newGame()
        click(R.id.chess_960_check)
        // long castling puts the rook on d1: mate
        enterFen("2rkr3/2p1p3/8/8/8/8/8/RK6 w Q - 0 1")
        click(R.id.human_black)
        click(R.id.button_ok)
        idle(3000)
        assertEquals("2rkr3/2p1p3/8/8/8/8/8/2KR4", placement())
        assertEquals("0-1", activity.gameBean.result)
    }

    /**
     * A valid FEN sets the board, and its "b" side ticks human_black. A FEN with the side letter
     * "x" is refused with a toast and leaves the earlier board in place.
     */
    @Test
    fun enterFenSetsUpAValidFenAndRefusesAWrongOne() {
        newGame()
        enterFen("4k3/8/8/8/8/8/4P3/4K3 b - - 0 1")
        assertEquals("4k3/8/8/8/8/8/4P3/4K3", placement())
        assertTrue(checked(R.id.human_black))
        enterFen("4k3/8/8/8/8/8/8/4K3 x - - 0 1")
        assertEquals(activity.getString(R.string.wrong_string), ShadowToast.getTextOfLatestToast())
        assertEquals("4k3/8/8/8/8/8/4P3/4K3", placement())
    }

    @Test
    fun favouritesSaveCycleAndDelete() {
        start()
        menu(R.id.action_save_fen)
        // An empty name is refused and the dialog stays open for another answer.
        answer("")
        assertTrue(latestDialog().isShowing)
        answer("Start")
        move("e1", "e3")
        menu(R.id.action_save_fen)
        answer("After e4")
        val second = fen()
        menu(R.id.action_new_game)
        pressDialog()
        // Each press shows the next saved position in saving order: Start, After e4, and then a
        // no_favourites_found toast, after which the cycle starts again from Start.
        click(R.id.button_saved_pos)
        assertEquals("Start", title())
        assertEquals(MainActivity.START_POS, fen())
        click(R.id.button_saved_pos)
        assertEquals("After e4", title())
        assertEquals(second.substringBefore(' '), placement())
        click(R.id.button_saved_pos)
        assertEquals(activity.getString(R.string.no_favourites_found), ShadowToast.getTextOfLatestToast())
        click(R.id.button_saved_pos)
        // Deletes the position last shown, Start. From then on the cycle is just After e4, the
        // toast, After e4.
        menu(R.id.delete_saved_pos)
        click(R.id.button_saved_pos)
        assertEquals("After e4", title())
        click(R.id.button_saved_pos)
        click(R.id.button_saved_pos)
        assertEquals("After e4", title())
    }

    @Test
    fun puzzleGeneratorPlacesThePiecesAndOkPlaysIt() {
        start()
        menu(R.id.action_gen_puzzle)
        // One white rook and two black pawns, plus the two kings, give the sorted letters KRkpp.
        activity.findViewById<NumberPicker>(R.id.gen_puzze_num_rw).value = 1
        activity.findViewById<NumberPicker>(R.id.gen_puzze_num_pb).value = 2
        click(R.id.button_gen_puzzle)
        assertEquals("KRkpp", placement().filter { it.isLetter() }.toList().sorted().joinToString(""))
        assertTrue(Utility.isValidFen(fen()))
        click(R.id.button_ok)
        // perft lists moves for both sides in the form "e1-e3", so the first move whose
        // from-square holds a white piece is taken, and it is split into the from-square and the
        // to-square.
        val m = CinnamonEngine(null).perft(fen()).first { at(it.substring(0, 2)).endsWith("w") }
        move(m.substring(0, 2), m.substring(3, 5))
        assertTrue(activity.gameBean.movesStack.size() > 1)
    }
}
