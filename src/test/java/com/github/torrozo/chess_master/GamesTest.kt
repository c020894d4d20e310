/*
 * Exercises the saved-games screen end to end: each test seeds MainActivity.db, opens PgnActivity
 * from the main menu, acts on its list and buttons, then hands the closing screen's result back to
 * MainActivity. The two activities are built separately, so the result must be passed over by
 * hand. openGames fills the shared fields pgn and request, and handBack and reopened read them, so
 * openGames must come first. Exports are read from the chooser intent MainActivity starts, and
 * ADmob.adMobEnable switches between the unpaid and paid paths.
 */
package com.github.torrozo.chess_master

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

/** My games: PgnActivity started from MainActivity's menu, its result handed back. */
class GamesTest : AppDriver() {
    /**
     * The screen built from the captured intent; each openGames replaces it, so a test that
     * reopens works on the new instance.
     */
    lateinit var pgn: PgnActivity
    /**
     * Kept so receiveResult can match the answer to the request MainActivity made.
     */
    lateinit var request: Intent

    /** Plays 1.e4 (the engine answers) and stores the game as `old` (older) and `new` (newer). */
    private fun twoGames(): Pair<GameBean, GameBean> {
        start()
        move("e1", "e3")
        val played = activity.gameBean
        // The move flow has already saved the game, so the copies below start from what is stored.
        assertEquals(played.id, MainActivity.db.readLastGame()!!.id) // saved after the moves
        // Fresh ids make both rows new records; the dates 1_000_000 and 2_000_000 ms fix the
        // order, so "new" is listed first.
        val old = played.copy(id = UUID.randomUUID(), name = "old", date = 1_000_000L)
        val new = played.copy(id = UUID.randomUUID(), name = "new", date = 2_000_000L, result = "1-0")
        // Clearing first leaves exactly these two rows, so counts and names() compare exactly; the
        // played game itself is gone.
        MainActivity.db.deleteAllGame()
        MainActivity.db.upsert(old, false)
        MainActivity.db.upsert(new, false)
        return Pair(old, new)
    }

    private fun openGames() {
        menu(R.id.action_my_games)
        // Takes the queued start off the shadow's list, so reopened() later sees only the next
        // start.
        request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PgnActivity::class.java.name, request.component!!.className)
        // setup() runs create, start and resume, so the adapter is filled before the assertions.
        pgn = Robolectric.buildActivity(PgnActivity::class.java, request).setup().get()
        idle()
    }

    private fun list() = pgn.findViewById<ListView>(R.id.pgnListView)

    private fun button(id: Int) = pgn.findViewById<Button>(id)

    private fun select(row: Int) {
        // Passes the row view, position and id as a user tap would; getChildAt only reaches rows
        // already laid out, which both rows are here.
        list().performItemClick(list().getChildAt(row), row, row.toLong())
        idle()
    }

    /** Presses button `id` of My games and, when `confirm`, OK in the dialog it opens. */
    private fun press(id: Int, confirm: Boolean = false) {
        button(id).performClick()
        idle()
        // pressDialog acts on the latest dialog, which is the confirmation this button opened.
        if (confirm) pressDialog()
    }

    /** PgnActivity has finished: its result goes back to MainActivity as the framework does. */
    private fun handBack() {
        // If the button did not close the screen, the delivered result would mean nothing.
        assertTrue(pgn.isFinishing)
        // Delivers the code and intent PgnActivity set with setResult to MainActivity's result
        // handler.
        shadowOf(activity).receiveResult(request, shadowOf(pgn).resultCode, shadowOf(pgn).resultIntent)
        idle()
    }

    /**
     * Some results make MainActivity open My games again; this returns the class of that new
     * start.
     */
    private fun reopened() = shadowOf(activity).nextStartedActivityForResult.intent.component!!.className

    private fun sharedText(): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The text lives in the ACTION_SEND intent wrapped inside the chooser.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Sorted, so comparisons do not depend on database order.
     */
    private fun names() = MainActivity.db.readAllGame().map { it.name }.sorted()

    @Test
    fun listShowsTheGamesNewestFirstAndASelectionEnablesTheButtons() {
        val (old, new) = twoGames()
        openGames()
        assertEquals(2, list().count)
        val row = list().getChildAt(0)
        // Row 0 is "new" because its date of 2_000_000 is later than 1_000_000.
        assertEquals("new", row.findViewById<TextView>(R.id.line_0).text)
        assertEquals(Utility.formatDateTime(Date(new.date)), row.findViewById<TextView>(R.id.line_a).text)
        assertEquals("Result: 1-0", row.findViewById<TextView>(R.id.line_b).text)
        assertEquals(new.fen, row.findViewById<TextView>(R.id.line_c).text)
        assertEquals("old", list().getChildAt(1).findViewById<TextView>(R.id.line_0).text)
        assertEquals(old.fen, list().getChildAt(1).findViewById<TextView>(R.id.line_c).text)
        // These four need a selected row; export all and delete all need only a non-empty list.
        val perGame = listOf(R.id.btn_pgn_show, R.id.btn_pgn_export, R.id.rename, R.id.btn_pgn_delete)
        assertTrue(button(R.id.btn_pgn_export_all).isEnabled && button(R.id.delete_all).isEnabled)
        assertFalse(perGame.any { button(it).isEnabled })
        select(1)
        assertTrue(perGame.all { button(it).isEnabled })
        // The screen is closed and reopened, so the selection kept in PgnActivity.lv must hold
        // only the new screen's row.
        pgn.finish()
        openGames()
        select(0)
        assertEquals(setOf(list().getChildAt(0)), PgnActivity.lv) // no row of the closed screen is kept
    }

    @Test
    fun anEmptyListKeepsEveryButtonOff() {
        start()
        MainActivity.db.deleteAllGame()
        openGames()
        assertEquals(0, list().count)
        // With no rows, even the list-wide buttons stay off.
        assertFalse(button(R.id.btn_pgn_export_all).isEnabled || button(R.id.delete_all).isEnabled)
    }

    @Test
    fun showLoadsACopyWithItsMoves() {
        val (old, _) = twoGames()
        // Read before opening, so the stored moves can be compared with what Show loads.
        val stored = MainActivity.db.readGame(old.id)
        openGames()
        select(1)
        press(R.id.btn_pgn_show)
        handBack()
        // The loaded game carries " copy" and a new id, so the stored one is left as it was, as
        // names() confirms.
        assertEquals("old copy", activity.gameBean.name)
        assertNotEquals(old.id, activity.gameBean.id)
        // Three entries: the start position, 1.e4 and the engine's reply.
        assertEquals(3, stored.movesStack.size)
        assertEquals((0..2).map { stored.movesStack.getAt(it).fen }, (0..2).map { activity.gameBean.movesStack.getAt(it).fen })
        assertEquals(stored.fen, fen())
        assertEquals(listOf("new", "old"), names())
    }

    @Test
    fun renameSavesTheNameAndKeepsTheDate() {
        val (old, _) = twoGames()
        openGames()
        select(1)
        press(R.id.rename)
        // The spaces around the name are dropped: "mine" is stored.
        answer(" mine ")
        handBack()
        assertEquals(listOf("mine", "new"), names())
        assertEquals(old.date, MainActivity.db.readGame(old.id).date)
        assertEquals(PgnActivity::class.java.name, reopened())
    }

    @Test
    fun renameWithAnEmptyNameClosesWithoutRenaming() {
        twoGames()
        openGames()
        select(1)
        press(R.id.rename)
        // Spaces alone count as an empty name, so the screen closes and both names stay.
        answer("  ")
        handBack()
        assertEquals(listOf("new", "old"), names())
    }

    @Test
    fun deleteRemovesTheSelectedGameOnlyWhenConfirmed() {
        val (_, new) = twoGames()
        openGames()
        select(0)
        press(R.id.btn_pgn_delete)
        // Cancelling leaves the screen open; the confirmed delete follows.
        pressDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(pgn.isFinishing)
        press(R.id.btn_pgn_delete, confirm = true)
        handBack()
        assertEquals(listOf("old"), names())
        assertFalse(MainActivity.db.exists(new.id))
        assertEquals(PgnActivity::class.java.name, reopened())
    }

    @Test
    fun deleteAllRemovesEveryGame() {
        twoGames()
        openGames()
        // Delete all needs no selection.
        press(R.id.delete_all, confirm = true)
        handBack()
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun exportWhileUnpaidShowsTheBuyPrompt() {
        twoGames()
        // Each pass reopens the screen because the previous press closed it.
        for (export in listOf(R.id.btn_pgn_export, R.id.btn_pgn_export_all)) {
            openGames()
            select(0)
            press(export)
            handBack()
            // While adMobEnable is true, the returned result makes MainActivity show the buy
            // dialog.
            assertEquals(activity.getString(R.string.buy_app_export_pgn), shadowOf(latestDialog()).title)
            // Drains every start until null; none may be a chooser, so nothing was shared.
            assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
        }
    }

    @Test
    fun exportSharesThePgnOfTheSelectedGame() {
        val (old, _) = twoGames()
        // Same id, so the stored game is overwritten with the chess960 flag set.
        MainActivity.db.upsert(old.copy(chess960 = true), false)
        ADmob.adMobEnable = false
        openGames()
        // Row 1 is "old", the older game.
        select(1)
        press(R.id.btn_pgn_export)
        handBack()
        val text = sharedText()
        assertTrue(text, text.startsWith("[Event \"old\"]"))
        // The SAN of the first move, from the stored stack, must appear in the move text.
        assertTrue(text, text.contains("[Result \"*\"]") && text.contains(old.movesStack.getAt(1).movePgn))
        assertTrue(text, text.contains("[Variant \"Chess 960\"]"))
        assertFalse(text, text.contains("[Event \"new\"]"))
    }

    @Test
    fun anExportedTwoPlayerGameNamesItsSquaresAndReadsBack() {
        start()
        setup(MainActivity.START_POS, R.id.human_vs_human_checkBox)
        // App names b0 to c2 are b1 to c3, the export must name them Nc3.
        move("b0", "c2")
        move("g7", "f5")
        // Only piece placement and side to move are compared; the move counters are left out.
        val played = fen().split(" ").take(2)
        ADmob.adMobEnable = false
        openGames()
        select(0)
        press(R.id.btn_pgn_export)
        handBack()
        val text = sharedText()
        assertTrue(text, text.contains("Nc3") && text.contains("Nf6"))
        // Still paid, so the import dialog opens instead of the buy prompt.
        menu(R.id.action_import_pgn)
        answer(text)
        assertEquals(played, fen().split(" ").take(2))
    }

    @Test
    fun exportAllSharesEveryGame() {
        twoGames()
        ADmob.adMobEnable = false
        openGames()
        // Export all works without a selection.
        press(R.id.btn_pgn_export_all)
        handBack()
        val text = sharedText()
        assertTrue(text, text.contains("[Event \"old\"]") && text.contains("[Event \"new\"]"))
    }
}
