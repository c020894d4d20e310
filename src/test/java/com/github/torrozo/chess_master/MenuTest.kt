/*
 * Drives the analyzer, the layout chooser, renaming, sharing, PGN import, the purchase flow, the
 * info dialog and the back key through the real MainActivity. State without a public accessor is
 * read by reflection: drawer() reads fields of the Drawer kept in MainActivity.canvas, and the
 * purchase test wraps the BillingClient's listener to capture its response code. Tests that switch
 * on a mode held in a companion object end by stopping the analysis or confirming the layout, so
 * the next test starts clean. Engine output arrives on background threads, so it is awaited with
 * waitFor and then asserted again, which turns a timeout into a failure.
 */
package com.github.torrozo.chess_master

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import com.github.torrozo.chess_master.utility.ADmob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 7: the analyzer and the remaining menu items, driven as a user does. */
class MenuTest : AppDriver() {

    /**
     * Reads a private Drawer field by name from the shared canvas; the cast to T is unchecked, so
     * a wrong type fails only where the value is used.
     */
    private fun <T> drawer(field: String): T = Drawer::class.java.getDeclaredField(field).let {
        it.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        it.get(MainActivity.canvas) as T
    }

    private fun drawable(name: String) = activity.resources.getIdentifier(name, "drawable", activity.packageName)
    /**
     * The main content's background must be a ColorDrawable; colorOf gives the colour a background
     * resource should produce.
     */
    private fun background() = (activity.findViewById<View>(R.id.content_main).background as ColorDrawable).color
    private fun colorOf(name: String) = (activity.getDrawable(drawable(name)) as ColorDrawable).color
    /**
     * Looks up the view whose id is the piece name and compares the two bitmaps pixel for pixel
     * with sameAs.
     */
    private fun shows(square: String, piece: String) =
        (square(square).background as BitmapDrawable).bitmap.sameAs((square(piece).background as BitmapDrawable).bitmap)
    private fun dialogTitle() = shadowOf(latestDialog()).title.toString()
    /**
     * The item comes from the toolbar's menu, whose visibility is refreshed only after
     * invalidateOptionsMenu.
     */
    private fun menuItem(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar_menu).menu.findItem(id)

    private fun back() {
        // A full press, key down then key up, is sent to the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun startAnalyzer() {
        start()
        menu(R.id.action_analyzer)
        // The analyzer asks for confirmation first; the setup title shows it was accepted.
        pressDialog()
        assertEquals(activity.getString(R.string.setup_board), title())
    }

    @Test
    fun analyzerShowsDepthAndArrowsThenStopsAndBrowsesTheLine() {
        startAnalyzer()
        click(R.id.button_ok)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_stop).visibility)
        val header = activity.getString(R.string.analyze_depth) + " "
        val depths = LinkedHashSet<Int>()
        var arrows = listOf<IconHintObject.FromToText>()
        // Records each depth shown in the title in arrival order, and copies the arrows because
        // the engine thread keeps changing PRINTLINE; it stops once both reach three.
        waitFor {
            if (title().startsWith(header)) depths.add(title().removePrefix(header).toInt())
            arrows = ArrayList(drawer<List<IconHintObject.FromToText>>("PRINTLINE"))
            depths.size >= 3 && arrows.size >= 3
        }
        // The LinkedHashSet keeps arrival order, so equal to sorted means the depths only rose.
        assertTrue(depths.toString(), depths.size >= 3 && depths.toList() == depths.sorted())
        // The first arrow starts on app rank 1, white's second rank, so it is a white move from
        // the start position.
        assertTrue(arrows.toString(), arrows.size >= 3 && arrows[0].from.endsWith("1"))

        click(R.id.button_stop)
        // Gives the stop time to finish before browsing is checked.
        idle(1500)
        assertEquals(activity.getString(R.string.browse_analyze), title())
        assertFalse(MainActivity.isAnalyzer())
        val stack = activity.gameBean.movesStack
        assertTrue(stack.size > 2)
        // Browsing starts at the first stack entry, the start position, and steps with the arrow
        // buttons.
        assertEquals(MainActivity.START_POS, fen())
        click(R.id.button_right)
        assertEquals(stack.getAt(1).fen, fen())
        click(R.id.button_right)
        assertEquals(stack.getAt(2).fen, fen())
        click(R.id.button_left)
        assertEquals(stack.getAt(1).fen, fen())
    }

    @Test
    fun analyzerOfASetUpPositionFindsTheMate() {
        startAnalyzer()
        menu(R.id.action_enter_fen)
        answer("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1")
        click(R.id.button_ok)
        // Waits until the engine reports the mate; the next line fails if the wait ran out.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.found_mate) }
        assertEquals(activity.getString(R.string.found_mate), ShadowToast.getTextOfLatestToast())
        val arrows = drawer<List<IconHintObject.FromToText>>("PRINTLINE")
        // In app names a0 to a7 is a1 to a8, the mating rook move.
        assertEquals("a0a7", arrows[0].from + arrows[0].to) // Ra8#
        click(R.id.button_stop)
        click(R.id.button_right) // a line with a move from the first rank can be browsed
        // One step right plays Ra8: the rook stands on a8 and black is to move.
        assertTrue(fen(), fen().startsWith("R5k1/5ppp/8/8/8/8/8/6K1 b "))
    }

    @Test
    fun analyzerWithoutALoadedAdSaysNoConnectionAndStaysInSetup() {
        startAnalyzer()
        // With no rewarded ad loaded, OK must not start the analysis.
        ADmob.mRewardedAdVideo = null
        click(R.id.button_ok)
        assertEquals(activity.getString(R.string.connection_error), dialogTitle())
        assertFalse(activity.findViewById<View>(R.id.button_stop).visibility == View.VISIBLE)
        // the stand-in has loaded an ad meanwhile: OK now starts the analysis
        pressDialog()
        click(R.id.button_ok)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_stop).visibility)
        // Stopping leaves the analyzer flag off for the next test.
        click(R.id.button_stop)
    }

    @Test
    fun changeLayoutKeepsPiecesBoardAndBackgroundForTheNextStart() {
        start()
        // The defaults are board1, background0 and the piece set shown on kw16.
        assertEquals(drawable("board1"), drawer<Int>("image"))
        assertEquals(colorOf("background0"), background())
        assertTrue(shows("e0", "kw16"))
        menu(R.id.action_layout)
        val chooser = activity.findViewById<ViewGroup>(R.id.graphic_pieces)
        assertEquals(View.VISIBLE, chooser.visibility)
        // The tag "4" picks piece set 4; children 2 and 3 step the board and the background one
        // place forward.
        chooser.findViewWithTag<View>("4").performClick()
        chooser.getChildAt(2).performClick() // next board
        chooser.getChildAt(3).performClick() // next background
        // e0 and d7 are e1 and d8: the white king and the black queen.
        assertTrue(shows("e0", "kw4") && shows("d7", "qb4"))
        assertEquals(drawable("board2"), drawer<Int>("image"))
        assertEquals(colorOf("background1"), background())
        click(R.id.button_ok)
        assertEquals(View.GONE, chooser.visibility)

        // A fresh activity, so the values must come from what was stored.
        start() // the next start
        assertTrue(shows("e0", "kw4"))
        assertEquals(drawable("board2"), drawer<Int>("image"))
        assertEquals(colorOf("background1"), background())
        menu(R.id.action_layout)
        activity.findViewById<ViewGroup>(R.id.graphic_pieces).getChildAt(2).performClick()
        assertEquals(drawable("board3"), drawer<Int>("image"))
        click(R.id.button_ok) // layout mode lives in the companion object: leave it
    }

    @Test
    fun nextBoardAndBackgroundWrapAround() {
        // Seeded so that one step of each chooser wraps back to index 0, as the asserts below
        // check.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putInt("board_image_layout", 13).putInt("background_layout2", 12).commit()
        start()
        assertEquals(drawable("board13"), drawer<Int>("image"))
        menu(R.id.action_layout)
        val chooser = activity.findViewById<ViewGroup>(R.id.graphic_pieces)
        chooser.getChildAt(2).performClick()
        chooser.getChildAt(3).performClick()
        assertEquals(drawable("board0"), drawer<Int>("image"))
        assertEquals(colorOf("background0"), background())
        click(R.id.button_ok)
    }

    @Test
    fun renameGameIsSavedWithTheGame() {
        start()
        move("e1", "e3")
        menu(R.id.action_rename_game)
        answer("My game")
        // The new name is already in the database, without any other save step.
        assertEquals("My game", MainActivity.db.readGame(activity.gameBean.id).name)
    }

    @Test
    fun unpaidShareFenAsksToBuyAndRemoveAdsIsCancelled() {
        start()
        menu(R.id.action_share_fen)
        // Unpaid: the buy prompt appears and no share is started.
        assertEquals(activity.getString(R.string.buy_app_export_fen), dialogTitle())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        pressDialog()

        // listen to the billing stand-in's answer to the purchase flow
        val client = MainActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.get(activity)
        val field = BillingClient::class.java.getDeclaredField("purchasesUpdatedListener").apply { isAccessible = true }
        val app = field.get(client) as PurchasesUpdatedListener
        var answer = -1
        // The wrapper records the response code and then calls the app's own listener, so its
        // handling still runs.
        field.set(client, PurchasesUpdatedListener { r, p -> answer = r.responseCode; app.onPurchasesUpdated(r, p) })
        menu(R.id.action_remove_ads)
        // A cancelled purchase leaves ads on, and the remove-ads item stays visible after the menu
        // is rebuilt.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, answer)
        assertTrue(ADmob.adMobEnable)
        activity.invalidateOptionsMenu()
        idle()
        assertTrue(menuItem(R.id.action_remove_ads).isVisible)
    }

    @Test
    fun paidShareFenSendsTheFen() {
        start()
        ADmob.adMobEnable = false
        menu(R.id.action_share_fen)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is exactly the current FEN.
        assertEquals(fen(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun importPgnAsksToBuyWhileUnpaidAndLoadsTheGameWhenPaid() {
        start()
        menu(R.id.action_import_pgn)
        assertEquals(activity.getString(R.string.buy_app_import_pgn), dialogTitle())
        pressDialog()

        ADmob.adMobEnable = false
        menu(R.id.action_import_pgn)
        assertEquals(activity.getString(R.string.import_pgn), dialogTitle())
        // Three full moves are six plies; with the start position the stack holds 7 entries.
        answer("[Event \"Imported\"]\n1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 *")
        assertEquals("Imported", activity.gameBean.name)
        assertEquals(7, activity.gameBean.movesStack.size)
        // After 3...a6 it is white's move, in the position the PGN leads to.
        assertTrue(fen().startsWith("r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R w "))
        // e0 to g0 is e1 to g1; the rook lands on f1, hence RNBQ1RK1.
        move("e0", "g0") // the imported game goes on: white castles
        assertTrue(fen().contains("RNBQ1RK1"))
    }

    @Test
    fun importPgnThatIsNotReadShowsItsErrorAndKeepsTheGame() {
        start()
        ADmob.adMobEnable = false
        menu(R.id.action_import_pgn)
        // The king cannot reach e3 from e1, so the move is rejected; the toast names the error and
        // the move.
        answer("1. e4 e5 2. Ke3")
        assertEquals("error #3 illegal move Ke3", ShadowToast.getTextOfLatestToast())
        menu(R.id.action_import_pgn)
        answer("hello")
        assertEquals("error #2", ShadowToast.getTextOfLatestToast())
        // Neither failure touched the game: start position and a one-entry stack.
        assertEquals(MainActivity.START_POS, fen())
        assertEquals(1, activity.gameBean.movesStack.size)
    }

    @Test
    fun infoShowsAppNameAndEngineVersion() {
        start()
        menu(R.id.action_info)
        val info = shadowOf(latestDialog())
        assertTrue(info.title.startsWith(activity.getString(R.string.app_name)))
        // The message must contain the engine's version as reported by cinnamonEngine.
        assertTrue(info.message.toString(), info.message.contains("v.${activity.cinnamonEngine.version}"))
    }

    @Test
    fun backOnceWarnsTwiceWithinASecondLeaves() {
        start()
        back()
        assertEquals(activity.getString(R.string.click_back), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // After 1.5 s the window has passed, so the next back only warns again.
        idle(1500)
        back()
        assertFalse(activity.isFinishing)
        idle(500)
        // A back within 0.5 s of the warning finishes the activity.
        back()
        assertTrue(activity.isFinishing)
    }
}
