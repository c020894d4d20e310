package com.github.torrozo.chess_master

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.github.torrozo.chess_master.engines.CinnamonEngine
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.model.SIDE
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.Utility
import java.util.UUID

class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnDragListener {

    private var currentPgnButton = 0
    var gameBean = GameBean()
    private var currentBoardLayout = 0
    private var firstClicked: View? = null
    private var show_graph = false

    private var in_edit = false
    private var oldBoard = ""

    /**
     * The OK button's meaning depends on the current mode, so the branch order matters: layout
     * change is checked first, then a stopping analysis, then analyzer start, and only otherwise
     * does a setup board become a new game.
     */
    private fun do_ok() {
        generatingPuzzle = false
        findViewById<View>(R.id.get_puzzle_pieces).visibility = View.GONE
        findViewById<View>(R.id.button_gen_puzzle).visibility = View.GONE

        // Each mode flag must be cleared or overridden before another mode is entered, or a later
        // OK press would take the wrong branch.
        when {
            changeLayoutMode -> {
                findViewById<View>(R.id.scroll_pgn_bar).visibility = View.VISIBLE
                setButtons1()
                Settings.updateSettings(this, "board_image_layout", currentBoardLayout)
                Settings.updateSettings(this, "background_layout2", currentBackgroundLayout)
                showMenu(theMenu, true)
                changeLayoutMode = false
                writeSideToMove()
                canvas!!.setViewHistogram(show_graph)
            }

            analyze_stopping -> {
                goneAllButtons()
                findViewById<View>(R.id.button_right).visibility = View.VISIBLE
                findViewById<View>(R.id.button_left).visibility = View.VISIBLE
                findViewById<View>(R.id.button_first).visibility = View.VISIBLE
                findViewById<View>(R.id.button_last).visibility = View.VISIBLE
                findViewById<Button>(R.id.scores_bar_white).visibility = View.VISIBLE
                findViewById<Button>(R.id.scores_bar_black).visibility = View.VISIBLE
                findViewById<View>(R.id.scroll_pgn_bar).visibility = View.VISIBLE
                saveGame()
                writeHeader(getString(R.string.browse_analyze))
            }

            isAnalyzerFlag -> {
                showMenu(theMenu, false)
                // The analyzer starts only when the ad call returns true. Otherwise the user is
                // told there is no connection and the board stays in setup.
                if (ADmob.showADvideo()) {
                    in_edit = false
                    goneAllButtons()
                    findViewById<View>(R.id.button_stop).visibility = View.VISIBLE
                    analyzer.startAnalyzer()
                } else {
                    showNoConnection()
                }
            }

            else -> {

                if (in_edit) {
                    // The checkbox rights are applied before fixCastle, so fixCastle can drop any
                    // right the placed pieces cannot support.
                    if (findViewById<CheckBox>(R.id.castle_wq_check).isChecked) addQCastleW()
                    if (findViewById<CheckBox>(R.id.castle_wk_check).isChecked) addKCastleW()
                    if (findViewById<CheckBox>(R.id.castle_bq_check).isChecked) addQCastleB()
                    if (findViewById<CheckBox>(R.id.castle_bk_check).isChecked) addKCastleB()

                    fixCastle()

                    findViewById<View>(R.id.content_main).background = getDrawable(R.drawable.background2)
                    // The FEN is rebuilt only after castling rights have been settled, so it
                    // carries the final rights.
                    updateFen(xside, "-")
                    canvas!!.setViewHistogram(show_graph)
                    writeSideToMove()
                }
                findViewById<Button>(R.id.score_white_engine).text = ""

                // This forces white to move whatever the FEN said.
                setSide('w')

                hideKeyboard()

                currentPgnButton = -1
                gameBean.id = UUID.randomUUID()
                gameBean.name = ""

                findViewById<View>(R.id.scroll_pgn_bar).visibility = View.VISIBLE
                supportActionBar?.show()
                // The repetition history is reset to two empty entries, so moves from an earlier
                // game are not counted.
                forbidden3repetitions = arrayOf("", "")

                setBackGround(currentBackgroundLayout)

                setButtons1()

                writeScores()

                if (gameBean.humanVShuman) writeSideToMove()

                clearStack()

                // The Chess960 flag is read from the checkbox before the first stack entry is
                // pushed and before the engine is told, so perft and later moves use the same
                // rules.
                gameBean.chess960 = findViewById<CheckBox>(R.id.chess_960_check).isChecked

                pushStack(MoveStack(gameBean.fen, "", "", Int.MAX_VALUE))
                cinnamonEngine.chess960 = gameBean.chess960

                doPerft()

                in_edit = false

                writeSideToMove()

                gameBean.humanVShuman = findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked

                gameBean.humanBlack = findViewById<CheckBox>(R.id.human_black).isChecked
                // gameBean is replaced by a new data-class copy, so code still holding the old
                // instance will not see later changes.
                gameBean = gameBean.copy(fen = gameBean.fen)

                draw(!gameBean.humanBlack)

                saveGame()

                    // When the human plays black the engine opens; otherwise only the hint icon is
                    // computed for the human's first move.
                    if (gameBean.humanBlack) {
                        writeThinking()
                        // the engine moves first when the human plays black
                        Handler(Looper.getMainLooper()).post {
                            Thread.sleep(1000)
                            doGoEngine()
                        }
                    } else {
                        IconHintObject.calculateIconHintThreadSafe(this)
                    }

            }
        }
    }

    fun removeAllCastleW() {
        gameBean.removeAllCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wk_check).isChecked = false
        findViewById<CheckBox>(R.id.castle_wq_check).isChecked = false
    }

    fun removeAllCastleB() {
        gameBean.removeAllCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bk_check).isChecked = false
        findViewById<CheckBox>(R.id.castle_bq_check).isChecked = false
    }

    fun removeKCastleW() {
        gameBean.removeKCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wk_check).isChecked = false
    }

    fun removeQCastleW() {
        gameBean.removeKCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wq_check).isChecked = false
    }

    fun removeKCastleB() {
        gameBean.removeKCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bk_check).isChecked = false
    }

    fun removeQCastleB() {
        gameBean.removeKCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bq_check).isChecked = false
    }

    fun addAllCastle() {
        addQCastleW()
        addQCastleB()
        addKCastleW()
        addKCastleB()
    }

    fun addQCastleW() {
        gameBean.addQCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wq_check).isChecked = true
    }

    fun addQCastleB() {
        gameBean.addQCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bq_check).isChecked = true
    }

    fun addKCastleW() {
        gameBean.addKCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wk_check).isChecked = true
    }

    fun addKCastleB() {
        gameBean.addKCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bk_check).isChecked = true
    }

    /**
     * boardArray index 0 is a8 and index 63 is h1. Standard chess needs the king on e1/e8 (60/4)
     * and the rooks on their corners: a1=56, h1=63, a8=0, h8=7.
     */
    private fun fixCastle() {
        if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            fixCastleWhite()
            fixCastleBlack()
            return
        }

        // A missing king removes both of that side's rights, whatever the rook squares hold.
        if (Utility.boardArray[60] != "kw") removeAllCastleW()

        if (Utility.boardArray[4] != "kb") removeAllCastleB()

        if (Utility.boardArray[56] != "rw") removeQCastleW()

        if (Utility.boardArray[0] != "rb") removeQCastleB()

        if (Utility.boardArray[63] != "rw") removeKCastleW()

        if (Utility.boardArray[7] != "rb") removeKCastleB()
    }

    // Chess960: castling rights need the king on the back rank with a rook on each side
    private fun fixCastleWhite() {
        var r = -1
        for (i in 56..63) {
            if (Utility.boardArray[i] == "kw")
                r = i
        }
        if (r == -1) {
            removeAllCastleW()
            return
        }

        var s = -1
        // When r is 56 this range is empty, so the queenside right is removed.
        for (i in 56..<r) {
            if (Utility.boardArray[i] == "rw")
                s = i
        }
        if (s == -1) removeQCastleW()

        s = -1
        // When r is 63 this range is empty, so the kingside right is removed.
        for (i in r + 1..63) {
            if (Utility.boardArray[i] == "rw")
                s = i
        }
        if (s == -1) removeKCastleW()
    }

    /**
     * Mirrors fixCastleWhite on rank 8, squares 0..7.
     */
    private fun fixCastleBlack() {
        var r = -1
        for (i in 0..7) {
            if (Utility.boardArray[i] == "kb")
                r = i
        }
        if (r == -1) {
            removeAllCastleB()
            return
        }

        var s = -1
        for (i in 0..<r) {
            if (Utility.boardArray[i] == "rb")
                s = i
        }
        if (s == -1) removeQCastleB()

        s = -1
        for (i in r + 1..7) {
            if (Utility.boardArray[i] == "rb")
                s = i
        }
        if (s == -1) removeKCastleB()
    }

    /**
     * Both replacements run, so the side field always ends up as c. For example, "... b KQkq - 0
     * 1" with c='w' becomes "... w KQkq - 0 1". Any other " w " or " b " in the string would be
     * replaced too.
     */
    private fun setSide(c: Char) {
        gameBean.fen = gameBean.fen.replace(" w ", " $c ")
        gameBean.fen = gameBean.fen.replace(" b ", " $c ")
    }

    /**
     * Ignored while the board is already being edited. It reuses the new-game setup and then swaps
     * the edit buttons for the puzzle controls. generatingPuzzle is cleared again in do_ok.
     */
    private fun genPuzzle() {
        if (in_edit) return
        analyze_stopping = false
        canvas!!.setViewHistogram(false)
        generatingPuzzle = true
        setNewGame()
        findViewById<View>(R.id.button_fen_960_random).visibility = View.GONE
        findViewById<View>(R.id.pos_text_input).visibility = View.GONE
        findViewById<View>(R.id.get_puzzle_pieces).visibility = View.VISIBLE
        findViewById<View>(R.id.toolbar_new_param).visibility = View.VISIBLE
        findViewById<View>(R.id.toolbar_castle).visibility = View.VISIBLE
        findViewById<View>(R.id.button_retry).visibility = View.GONE
        findViewById<View>(R.id.add_pieces).visibility = View.GONE
        canvas!!.setViewHistogram(false)
        findViewById<View>(R.id.button_clear).visibility = View.GONE
        findViewById<View>(R.id.button_fen_start).visibility = View.GONE
        findViewById<View>(R.id.button_saved_pos).visibility = View.GONE
        findViewById<View>(R.id.button_gen_puzzle).visibility = View.VISIBLE
    }

    /**
     * Ignored during editing. The board is reset only after the user confirms.
     */
    private fun newGame() {
        if (in_edit) return

        analyze_stopping = false
        showAlert(getString(R.string.start_new_game),
            getString(R.string.are_you_sure), true, {
                canvas!!.setViewHistogram(false)
                setNewGame()
                findViewById<View>(R.id.toolbar_new_param).visibility = View.VISIBLE
                findViewById<View>(R.id.toolbar_castle).visibility = View.VISIBLE
                findViewById<View>(R.id.button_retry).visibility = View.GONE
                // This brings the castle checkboxes in line with the pieces placed by setNewGame.
                fixCastle()
            }
        )
    }

    /**
     * The engine and hint calculation are stopped before the board is touched, so neither can act
     * on the cleared position.
     */
    private fun setNewGame() {
        cinnamonEngine.stop()
        findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
        IconHintObject.scorePerMovesStop(this)
        iconHnt.iconHintList = ""
        canvas?.clear()

        setPiece("wr", "rw")
        setPiece("wn", "nw")
        setPiece("wb", "bw")
        setPiece("wp", "pw")
        setPiece("wq", "qw")

        setPiece("br", "rb")
        setPiece("bn", "nb")
        setPiece("bb", "bb")
        setPiece("bp", "pb")
        setPiece("bq", "qb")

        // A tiny non-zero rotation is applied before the pieces are redrawn while the board is
        // rotated.
        if (isRotate) {
            gameBean.rotate = -0.001f
            setAllPieces()
        }
        draw(true)
        // From here on, OK (do_ok) treats the board as a setup position, and the other menu
        // actions return early.
        in_edit = true
        firstClicked = null
        clearStack()
        pushStack(MoveStack(gameBean.fen, "CC", "xx", Int.MAX_VALUE))
        gameBean.result = "*"

        boardCleared = true
        oldBoard = gameBean.fen
        findViewById<View>(R.id.scroll_pgn_bar).visibility = View.GONE
        findViewById<CheckBox>(R.id.human_black).isChecked = false
        findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked = false

        writeHeader(getString(R.string.setup_board))

        goneAllButtons()
        findViewById<View>(R.id.button_ok).visibility = View.VISIBLE
        findViewById<View>(R.id.button_clear).visibility = View.VISIBLE
        findViewById<View>(R.id.button_saved_pos).visibility = View.VISIBLE
        findViewById<View>(R.id.add_pieces).visibility = View.VISIBLE

        if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            findViewById<View>(R.id.button_fen_960_random).visibility = View.VISIBLE
            findViewById<View>(R.id.pos_text_input).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.button_fen_start).visibility = View.VISIBLE
    }

    /**
     * isAnalyzerFlag is set before setNewGame, so the next OK takes the analyzer branch of do_ok
     * instead of starting a game.
     */
    private fun go_analyzer() {
        if (in_edit) return
        showAlert(getString(R.string.analyze_position), getString(R.string.are_you_sure_analyze), true, {
                analyze_stopping = false
                findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
                canvas!!.setViewHistogram(false)
                isAnalyzerFlag = true
                setNewGame()
            })
    }

    private fun openBuy() {
        // Nothing happens if billingClient is null. A disconnect is ignored, and any non-OK setup
        // result is only shown as a toast with its code.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) processPurchases()
                else doToast("code: $responseCode")
            }
        })
    }

    private fun showBuy(s: String) {
        AlertDialog.Builder(this)
            .apply {
                setTitle(s)
                setPositiveButton("OK") { _, _ -> }
                show()
            }
    }


    private val cinnamonEngine = CinnamonEngine(this)

    /**
     * This is volatile because it can be read off the UI thread.
     */
    @Volatile
    private var boardCleared = true

    private lateinit var forbidden3repetitions: Array<String>
    private lateinit var theMenu: Menu
    private lateinit var analyzer: Analyzer
    private var currentBackgroundLayout = 0
    private var billingClient: BillingClient? = null

    /**
     * These fields live in the companion object, so they are shared by every MainActivity instance
     * and outlive a recreated activity.
     */
    companion object {
        /**
         * This flag is volatile because it is read and written across threads while analysis runs.
         */
        @Volatile
        private var analyze_stopping = false

        private var canvas: Drawer? = null

        private var changeLayoutMode = false

        private var generatingPuzzle = false

        @Volatile
        private var isAnalyzerFlag = false

        private var iconHnt = IconHintBean("", "")
    }
}
