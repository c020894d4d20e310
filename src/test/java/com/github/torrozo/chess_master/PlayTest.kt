/*
 * Plays whole games by tapping square views and checks Utility.boardArray, the FEN, the action bar
 * title, the move buttons and the sounds. Preferences are written before start(), so the new
 * activity reads them on creation. setup() then swaps in a given position, with the two-player box
 * ticked when it is passed. boardArray is indexed row by row from the eighth rank: app "e3" (e4)
 * is row 4, file 4, so 4*8+4 = 36, and g1 is 7*8+6 = 62.
 */
package com.github.torrozo.chess_master

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.media.SoundPool
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import com.github.torrozo.chess_master.utility.Utility.Companion.boardArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Issue 5: playing a game end to end. Squares in app names ("e1" is e2). */
class PlayTest : AppDriver() {
    /**
     * Booleans are stored as booleans and anything else as its string form, so "0" and "20" stay
     * strings; commit writes them before the activity starts.
     */
    private fun prefs(vararg kv: Pair<String, Any>) = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().apply {
        kv.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
    }.commit()

    private fun text(id: Int) = activity.findViewById<Button>(id).text.toString()
    private fun pgnButtons() = activity.findViewById<LinearLayout>(R.id.scroll_pgn_buttons)
    private fun str(id: Int) = activity.getString(id)
    /**
     * Reads SoundHelper's private sound pool and asks its shadow whether the raw resource was
     * played.
     */
    private fun played(resId: Int) = shadowOf(SoundHelper::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundHelper) as SoundPool).wasResourcePlayed(resId)

    @Test
    fun playAgainstTheEngine() {
        start() // level by time
        tap("e6") // a black pawn: not the human's
        tap("e4")
        // Tapping a black piece while white is to move selects nothing, so no move follows.
        assertEquals(MainActivity.START_POS, fen())
        tap("e1")
        // A legal target gets a layered background: the square plus a marker.
        assertTrue(square("e3").background is LayerDrawable) // a legal target is marked
        tap("e5") // not reachable: nothing moves
        assertEquals(MainActivity.START_POS, fen())
        move("e1", "e3")
        assertEquals("pw", boardArray[36])
        assertTrue(fen().contains(" w ")) // the engine answered
        assertEquals(str(R.string.side_to_move) + " " + str(R.string.white), title())
        // Children 1 and 2 are white's move and the engine's reply.
        assertEquals(3, pgnButtons().childCount)
        assertEquals("1. e4", (pgnButtons().getChildAt(1) as Button).text.toString()) // real square names
        val reply = (pgnButtons().getChildAt(2) as Button).text.toString().takeLast(2)
        // The reply's last two characters are its target square in real names; decodePos2 turns
        // them into a boardArray index that must hold a black piece.
        assertTrue(reply, boardArray[Utility.decodePos2(reply)].endsWith("b"))
        assertTrue(text(R.id.score_white_engine).startsWith(str(R.string.white_engine) + " "))
        assertEquals(str(R.string.white) + " 39", text(R.id.scores_bar_white))
        assertEquals(str(R.string.black) + " 40.5", text(R.id.scores_bar_black))
        val after = fen()
        // A full teardown, so the next start must rebuild the game from storage.
        controller.pause().stop().destroy()
        start() // the saved game comes back
        assertEquals(after, fen())
        assertEquals(3, pgnButtons().childCount)
        move("d1", "d3") // play goes on
        // The move and the engine's reply add two buttons.
        assertEquals(5, pgnButtons().childCount)
    }

    @Test
    fun castlingEnPassantAndPromotion() {
        prefs("level" to "0")
        start()
        setup("r3k2r/pppppppp/8/8/3p4/8/PPPPPPPP/R3K2R w KQkq - 0 1", R.id.human_vs_human_checkBox)
        move("a0", "b0") // the a1 rook leaves: white keeps the king side
        move("e7", "c7")
        move("e0", "g0")
        // White castled short, g1 = 62 and f1 = 61, and black castled long, c8 = 2 and d8 = 3.
        assertEquals(listOf("kw", "rw", "kb", "rb"), listOf(boardArray[62], boardArray[61], boardArray[2], boardArray[3]))
        // White lost the queen side when the a-rook moved, and both sides have castled, so no
        // right remains.
        assertEquals("-", fen().split(" ")[2]) // no castling right left
        // A black move that lets white push the e-pawn two squares next.
        move("a6", "a5")
        move("e1", "e3")
        move("d3", "e2") // en passant
        // e3 = 44 holds the black pawn and the white pawn on e4 = 36 is gone.
        assertEquals(listOf("pb", "-"), listOf(boardArray[44], boardArray[36]))
        setup("4k3/8/8/5n2/8/8/4P3/4K3 w - - 0 1", R.id.human_vs_human_checkBox)
        move("e1", "e3")
        move("f4", "e2") // a knight on the en passant square takes no pawn
        assertEquals(listOf("nb", "pw"), listOf(boardArray[44], boardArray[36]))
        for ((button, piece) in listOf(R.id.prom_queen to "qw", R.id.prom_rook to "rw", R.id.prom_bishop to "bw", R.id.prom_knight to "nw")) {
            setup("7k/P7/8/8/8/8/8/K7 w - - 0 1")
            move("a6", "a7")
            // Each promotion button must put its piece on a8, index 0.
            latestDialog().findViewById<Button>(button).performClick()
            idle(3000)
            assertEquals(piece, boardArray[0])
            // The engine has replied, so white is to move again.
            assertTrue(fen().contains(" w "))
        }
    }

    @Test
    fun engineCastlesAndPromotes() {
        prefs("level" to "1")
        start()
        setup("2B1k2r/8/8/8/8/8/P7/5K2 w k - 0 1") // O-O with check wins the bishop
        move("a1", "a2")
        // Black castled short: king on g8 = 6, rook on f8 = 5, e8 = 4 and h8 = 7 empty.
        assertEquals(listOf("kb", "rb", "-", "-"), listOf(boardArray[6], boardArray[5], boardArray[4], boardArray[7]))
        setup("k7/8/8/8/8/8/1p5P/7K w - - 0 1")
        move("h1", "h2")
        // The b2 pawn (49) promoted to a queen on b1 (57).
        assertEquals(listOf("qb", "-"), listOf(boardArray[57], boardArray[49]))
        setup("4k3/8/8/5n2/8/8/4P1Q1/3K4 w - - 0 1")
        move("e1", "e3") // the fork Ne3+ lands on the en passant square: e4 stays
        assertEquals(listOf("nb", "pw"), listOf(boardArray[44], boardArray[36]))
    }

    @Test
    fun endOfGame() {
        prefs("level" to "0")
        start()
        setup("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1")
        // a0 to a7 is a1 to a8: the rook mates on the back rank.
        move("a0", "a7") // back rank mate
        assertEquals("1-0", activity.gameBean.result)
        assertEquals(str(R.string.you_win), title())
        assertTrue(played(R.raw.checkmate_voice))
        move("g0", "f1") // the game is over: no more moves
        // The refused move leaves the placement as it was after the mate.
        assertEquals("R5k1/5ppp/8/8/8/8/8/6K1", fen().split(" ")[0])
        setup("7k/5K2/8/6Q1/8/8/8/8 w - - 0 1")
        // Qg6 leaves the black king no move and no check; a draw is stored as "1-1".
        move("g4", "g5") // the engine is stalemated
        assertEquals("1-1", activity.gameBean.result)
        assertEquals(str(R.string.draw), shadowOf(latestDialog()).title)
        setup(MainActivity.START_POS, R.id.human_vs_human_checkBox)
        move("e1", "e3")
        click(R.id.button_left) // taken back: the knights repeat from the start
        repeat(2) { move("g0", "f2"); move("g7", "f5"); move("f2", "g0"); move("f5", "g7") } // drawn at the 7th
        assertEquals("1-1", activity.gameBean.result)
        val end = fen()
        // The final position is shown again and a further move is refused, so result and FEN stay.
        click(R.id.button_last) // the last position keeps the result
        move("f5", "g7")
        assertEquals("1-1" to end, activity.gameBean.result to fen())
        prefs("level" to "1")
        // A fresh activity picks up the new level.
        start()
        setup("2r3k1/8/8/8/8/3P4/1r6/7K w - - 0 1")
        // d3 to d4 lets the engine mate, giving "0-1" and the losing dialog.
        move("d2", "d3") // the engine mates: Rc1
        assertEquals("0-1", activity.gameBean.result)
        assertEquals(str(R.string.you_lose_score), shadowOf(latestDialog()).title)
    }

    @Test
    fun twoPlayersWithRotation() {
        start()
        setup(MainActivity.START_POS, R.id.human_vs_human_checkBox)
        move("e1", "e3")
        // After white's move in a two-player game the board is turned to face black.
        assertEquals(180f, square("a0").rotation)
        move("e6", "e4")
        assertEquals(listOf("pw", "pb"), listOf(boardArray[36], boardArray[28]))
        // After black's move it turns back, near 0.
        assertTrue(square("a0").rotation < 1f)
        assertTrue(fen().contains(" w "))
    }

    @Test
    fun browseAndBranch() {
        start()
        setup(MainActivity.START_POS, R.id.human_vs_human_checkBox)
        move("e1", "e3")
        move("e6", "e4")
        val stack = activity.gameBean.movesStack
        // Each navigation button shows a stack entry; index 0 is the start position.
        click(R.id.button_first); assertEquals(stack.getAt(0).fen, fen())
        click(R.id.button_right); assertEquals(stack.getAt(1).fen, fen())
        click(R.id.button_last); assertEquals(stack.getAt(2).fen, fen())
        click(R.id.button_left); assertEquals(stack.getAt(1).fen, fen())
        // The move buttons jump too: child 2 shows the position after e5.
        pgnButtons().getChildAt(2).performClick(); idle(); assertEquals(stack.getAt(2).fen, fen())
        pgnButtons().getChildAt(1).performClick(); idle()
        // Playing from entry 1 replaces the later entries, so the stack and buttons stay at 3.
        move("d6", "d4") // branch: e5 is dropped
        assertEquals(3, stack.size)
        assertEquals(3, pgnButtons().childCount)
        // d5 = 27 holds the new black pawn and e5 = 28 is empty.
        assertEquals(listOf("pb", "-"), listOf(boardArray[27], boardArray[28]))
    }

    @Test
    fun hintShowsTheEngineMoveInPink() {
        start()
        // Both ads are kept, so they can be put back after the no-ad case.
        val ads = ADmob.mRewardedAdVideo to ADmob.mRewardedAdBannFullScr
        ADmob.mRewardedAdVideo = null
        ADmob.mRewardedAdBannFullScr = null
        click(R.id.button_hint) // no ad loaded: no hint
        assertEquals(str(R.string.connection_error), shadowOf(latestDialog()).title)
        ADmob.mRewardedAdVideo = ads.first
        ADmob.mRewardedAdBannFullScr = ads.second
        click(R.id.button_hint)
        idle(3000)
        val hint = MainActivity.iconHnt.targetHint
        // Four characters: the from and to squares, two each.
        assertEquals(4, hint.length)
        listOf(hint.substring(0, 2), hint.substring(2)).forEach {
            val bg = square(it).background as LayerDrawable
            // Both squares' topmost layer must come from the pink square drawable.
            assertEquals(R.drawable.pink_square, shadowOf(bg.getDrawable(bg.numberOfLayers - 1)).createdFromResId)
        }
    }

    @Test
    fun annotationsGraphAndCoordinates() {
        // Annotation and coordinates on, graph off, for the first drawing.
        prefs("level" to "0", "show_annotation" to true, "show_graph" to false, "show_coordinates" to true)
        start()
        waitFor { MainActivity.iconHnt.iconHintList.contains("|") } // the moves scored in the background
        assertTrue(MainActivity.iconHnt.iconHintList.contains("|"))
        move("e1", "e3")
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.iconHint).visibility)
        controller.pause() // stops the scoring thread
        val (texts, rects) = drawBoard()
        assertEquals(16, texts) // a-h, 1-8
        prefs("show_annotation" to false, "show_graph" to true, "show_coordinates" to false)
        start()
        // No coordinate text, and rects still holds the first drawing's count.
        assertEquals(0 to rects + 2, drawBoard()) // the graph's frame
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDarkSquaresLetTheBoardImageThrough() {
        start()
        // Centre of the second column and the third row below the KY offset, that is b6.
        val b6 = drawnBoard().first.getPixel((1.5f * MainActivity.SIZE_CELL).toInt(), (MainActivity.KY + 2.5f * MainActivity.SIZE_CELL).toInt())
        assertNotEquals(Color.GRAY, b6) // translucent: not plain grey
    }

    private fun drawnBoard(): Pair<Bitmap, Canvas> {
        val board = activity.findViewById<View>(R.id.viewBoard)
        val bitmap = Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)
        // The board view draws into a new ARGB bitmap; callers read either its pixels or the
        // shadow canvas history.
        return bitmap to Canvas(bitmap).also { board.draw(it) }
    }

    private fun drawBoard(): Pair<Int, Int> {
        val canvas = drawnBoard().second
        // The shadow canvas counts drawText and drawRect calls.
        return shadowOf(canvas).textHistoryCount to shadowOf(canvas).rectPaintHistoryCount
    }

    @Test
    fun anAdEveryTwentyMoves() {
        prefs("count_n_played" to "20")
        start()
        // Kept, so after the move its callback shows whether it was shown.
        val ad = ADmob.mRewardedAdVideo!!
        move("e1", "e3") // against the engine the 20th move plays the ad first
        assertNotNull(ad.fullScreenContentCallback) // set right after show
        assertEquals("pw", boardArray[36])
        start()
        setup(MainActivity.START_POS, R.id.human_vs_human_checkBox)
        val ad2 = ADmob.mRewardedAdVideo!!
        move("e1", "e3") // two players: none at 20
        assertNull(ad2.fullScreenContentCallback)
        // The knights go out and back; 8 + 8 + 3 = 19 more moves bring the count to the one
        // checked next.
        val cycle = listOf("g7" to "f5", "g0" to "f2", "b7" to "c5", "b0" to "c2", "f5" to "g7", "f2" to "g0", "c5" to "b7", "c2" to "b0")
        (cycle + cycle + cycle.take(3)).forEach { (f, t) -> move(f, t) }
        ADmob.mRewardedAdVideo = null // not loaded: the 40th is refused
        // Tapping the knight with no ad loaded is refused at once with the connection error.
        tap("b0")
        assertEquals(str(R.string.connection_error), shadowOf(latestDialog()).title)
        val ad3 = ADmob.mRewardedAdVideo!! // loaded meanwhile
        move("b0", "c2")
        assertNotNull(ad3.fullScreenContentCallback)
        // The move then goes through: a white knight on c3, index 42.
        assertEquals("nw", boardArray[42])
        assertEquals(true to false, ADmob.showADvideo() to ADmob.showADvideo()) // a shown ad is not shown again
    }
}
