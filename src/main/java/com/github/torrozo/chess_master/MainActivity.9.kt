package com.github.torrozo.chess_master

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.torrozo.chess_master.engines.CinnamonEngine
import com.github.torrozo.chess_master.model.FenPositionDB
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.sql.DbManager
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.Utility
import java.util.UUID

/**
 * Main chess screen. It handles the menu, PGN navigation, layout changes and the engine settings.
 * Shared state lives in the companion object.
 */
class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnDragListener {
    private var show_annotation = false
    private lateinit var theMenu: Menu
    private val analyzerList = ArrayList<IconHintObject.FromToText>() // return from engine in analyze mode
    private lateinit var gameBean: GameBean
    private var currenPiecestLayout = 0
    private var show_graph = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                val name = getString(R.string.app_name)
                val s = "\n" +
                        "Cinnamon chess engine v.${cinnamonVersion}.\n" +
                        "\n" +
                        "Pieces by lichess: https://github.com/lichess-org/lila"
                showAlert("$name v.1.20", s, false, { })
                return true
            }
            R.id.action_share_fen -> {
                shareFen()
                return true
            }
            R.id.action_save_fen -> {
                MainActivity.askFenName(this)
                return true
            }
            R.id.delete_saved_pos -> {
                currentSavedPos?.let {
                    // currentSavedPos is cleared only when the database reports a successful
                    // delete.
                    if (MainActivity.fenPositionDB.delete(it)) {
                        currentSavedPos = null
                        doToastShort(getString(R.string.removed))
                    }
                }
                return true
            }
            R.id.action_rename_game -> {
                // An unnamed game shows the "enter name" prompt as the dialog's initial text
                // instead of an empty field.
                val name = if (gameBean.name.isEmpty()) getString(R.string.enter_name) else gameBean.name
                showEnterDialog(getString(R.string.rename_game), name) {
                    gameBean.name = it
                    saveGame()
                }
                return true
            }
            R.id.action_analyzer -> {
                go_analyzer()
                return true
            }
            R.id.action_new_game -> {
                newGame()
                return true
            }
            R.id.action_my_games -> {
                openPgn()
                return true
            }
            R.id.action_settings -> {
                goSettings()
                return true
            }
            R.id.action_enter_fen -> {
                showEnterDialog(getString(R.string.enter_fen), "<FEN>") {
                    val fen = it.trim()
                    if (fen.isNotEmpty()) {
                        // Invalid FEN leaves the board and gameBean.fen unchanged. Blank input
                        // does nothing at all.
                        if (Utility.isValidFen(fen)) {
                            gameBean.fen = fen
                            fenToBoard()
                            setAllPieces()
                            // The side to move is read from the FEN text. Black to move makes the
                            // human play black and turns off human-vs-human.
                            if (fen.contains(" b ")) {
                                findViewById<CheckBox>(R.id.human_black).isChecked = true
                                findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked = false
                            } else
                                findViewById<CheckBox>(R.id.human_black).isChecked = false
                        } else {
                            doToast(getString(R.string.wrong_string))
                        }
                    }
                }
                return true
            }
            R.id.action_gen_puzzle -> {
                genPuzzle()
                return true
            }
            R.id.action_remove_ads -> {

                openBuy()

                return true
            }
            R.id.action_layout -> {
                clickChangeLayout()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun shareFen() {
        // FEN export is offered only when ads are disabled. Otherwise the purchase prompt is
        // shown.
        if (ADmob.adMobEnable) {
            showBuy(getString(R.string.buy_app_export_fen))
        } else
            share(gameBean.fen)
    }

    fun clickChangeLayout() {
        // Layout-edit mode hides the menu, buttons and PGN bar, and shows the piece chooser and
        // the OK button.
        changeLayoutMode = true
        showMenu(theMenu, false)
        goneAllButtons()
        findViewById<LinearLayout>(R.id.scroll_pgn_bar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.graphic_pieces).visibility = View.VISIBLE
        findViewById<View>(R.id.button_ok).visibility = View.VISIBLE
        // canvas is set elsewhere and must be non-null here, or !! throws.
        canvas!!.setViewHistogram(false)
    }

    fun do_change_piece(view: View) {
        // The view tag must hold an integer layout index, or toInt() throws.
        currenPiecestLayout = view.tag.toString().toInt()
        fenToBoard()
        Settings.updateSettings(this, "pieces_layout2", currenPiecestLayout)
    }

    fun clickNextBoard(view: View) {
        // Cycles through 14 board images, so index 13 wraps back to 0.
        currentBoardLayout = (currentBoardLayout + 1) % 14
        setBoardImage(currentBoardLayout)
    }

    fun clickNextBackground(view: View) {

        // Cycles through 13 backgrounds, so index 12 wraps back to 0.
        currentBackgroundLayout = (currentBackgroundLayout + 1) % 13
        setBackGround(currentBackgroundLayout)
    }

    fun clickLast(view: View) {
        // Per-move scoring is stopped before jumping, so it does not keep running against the old
        // position.
        if (show_annotation) IconHintObject.scorePerMovesStop(this)
        currentPgnMove = gameBean.movesStack.size - 1
        clickPgnButton(currentPgnMove, AnimationType.NONE)
        val scrollView = findViewById<HorizontalScrollView>(R.id.scroll_pgn)
        // The scroll is posted so it runs after the PGN bar has been laid out for the new move.
        scrollView.post { scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT) }
        // The hint is recomputed only when the side to move is not the human's colour. For
        // example, with humanBlack true it runs when white is to move.
        if (show_annotation && ((sideToMove() == 'w') == gameBean.humanBlack)) IconHintObject.calculateIconHintThreadSafe(this)
    }

    fun clickFirst(view: View) {
        clickFirst()
    }

    private fun clickFirst() {
        canvas?.clear()
        IconHintObject.scorePerMovesStop(this)
        currentPgnMove = 0
        clickPgnButton(0, AnimationType.NONE)
        val scrollView = findViewById<HorizontalScrollView>(R.id.scroll_pgn)
        scrollView.post { scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT) }
        if (show_annotation && ((sideToMove() == 'w') == gameBean.humanBlack)) IconHintObject.calculateIconHintThreadSafe(this)
    }

    fun clickRetry(view: View) {
        findViewById<View>(R.id.button_retry).visibility = View.GONE
    }

    fun setShowAnnotation(a: Boolean) {
        show_annotation = a
        // Turning annotations off also hides any hint icon that is currently shown.
        if (!a) findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
    }

    fun do_stop(view: View) {
        do_stop()
    }

    /**
     * analyze_stopping is raised before engine_stop() so analysis code polling
     * getAnalyzeStopping() sees the stop. The ponder setting saved in old_use_ponder is then put
     * back.
     */
    fun do_stop() {
        analyze_stopping = true
        engine_stop()
        findViewById<View>(R.id.button_stop).visibility = View.GONE
        gameBean.ponder = old_use_ponder
        isAnalyzerFlag = false
        showMenu(theMenu, true)
        canvas!!.clear()
        showAnalyzer()
        do_ok()
    }

    fun clearAnalyzerList() {
        analyzerList.clear()
    }

    fun setShowGraph(b: Boolean) {
        show_graph = b
        canvas!!.setViewHistogram(b)
        canvas!!.invalidate()
    }

    /**
     * engine_name is not used. The hash size always goes to the Cinnamon engine.
     */
    fun setHashSize(i: Int, engine_name: String) {
        cinnamonEngine.seHashTable(i)
    }

    fun setCpu(i: Int) {
        cinnamonEngine.cpu = i
    }

    fun setPonder(i: Boolean) {
        cinnamonEngine.ponder = i
    }

    fun getPonder(): Boolean {
        return cinnamonEngine.ponder
    }

    fun getCpu(): Int {
        return cinnamonEngine.cpu
    }

    fun getHashSize(): Int {
        return cinnamonEngine.hashTableSize
    }

    override fun onSupportNavigateUp(): Boolean {
        return true
    }

    /**
     * Property initializers run in declaration order, so the engine must be created here before
     * cinnamonVersion reads its version below.
     */
    private val cinnamonEngine = CinnamonEngine(this)
    private val cinnamonVersion = cinnamonEngine.version

    private enum class AnimationType { NORMAL, REVERSE, NONE }
    private enum class Color1 { RED, YELLOW, GREEN, PINK }
    private enum class TheResult { WIN, LOSE, DRAW }

    private var currentBoardLayout = 0
    private var currentBackgroundLayout = 0

    companion object {
        /**
         * Holds the ponder value in effect before analysis, restored by do_stop().
         */
        var old_use_ponder = false// save gameBean.ponder
        var generatingPuzzle = false
        var pieces_layout_default = 4

        var iconHnt = IconHintBean("","")
        var canvas: Drawer? = null
        val viewByIdMap = HashMap<String, View>()
        val TOT_CPU = Runtime.getRuntime().availableProcessors() // cpu number

        var show_coordinates = true// show coordinates in chessboard 'a - h', '1 - 8'

        lateinit var db: DbManager

        lateinit var fenPositionDB: FenPositionDB

        // compute  getSize of graphics objects
        var SIZE_CELL = -1f
        var KY = -1
        var KX = -1
        var KX_board = -1
        var KY_board = -1


        /**
         * Volatile because the analyzer flags are read and written from threads other than the UI
         * thread.
         */
        @Volatile
        private var analyze_stopping = false

        var changeLayoutMode = false
        @Volatile
        private var isAnalyzerFlag = false

        var currentPgnMove = 0
        var currentSavedPos: UUID? = null

        fun getAnalyzeStopping(): Boolean {
            return analyze_stopping
        }

        fun setIsAnalyzer(b: Boolean) {
            isAnalyzerFlag = b
        }

        fun isAnalyzer(): Boolean {
            return isAnalyzerFlag
        }

        fun setAnalyzeStopping(analyze_stopping: Boolean) {
            this.analyze_stopping = analyze_stopping
        }

        // asks again while the entered name is empty
        private fun askFenName(activity: MainActivity) {
            activity.showEnterDialog(activity.getString(R.string.enter_a_name), activity.getString(R.string.name)) {
                val name = it
                if (name.isEmpty()) askFenName(activity)
                activity.saveFen(activity.gameBean.fen, name)
            }
        }
    }
}
