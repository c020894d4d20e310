package com.github.torrozo.chess_master

import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.view.Menu
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.SoundEnum
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import java.util.Date

// This file shows one part of the MainActivity class: the board setup and mapping,
// the castling and chess 960 controls, the PGN and move navigation, the hint and
// analyzer actions, and the enter dialog. The other parts hold the remaining members.
// Used here, declared in other parts:
//   private val cinnamonEngine: CinnamonEngine
//   fun moveToPgn(move1: String): String
//   fun updateFen(side: Char, enpassant: String)
//   fun sideToMove(): Char
//   private fun getEnpassant(from: String, to: String): String
//   private fun getEnpassant(from: Int, to: Int): String
//   fun pushStack(moveStack: MoveStack)
//   fun setAllPieces()
//   private fun setColor(pos: String, colorx: Color1)
//   fun getXside(): Char
//   fun engine_get_score(fen: String): Int
//   fun engine_go(depth: Int, levelTime: Int, fen: String): String
//   fun showAlert(s: String, s1: String, z: Boolean, function: () -> Unit, view: ImageView?)
//   fun removeKCastleW()
//   fun removeQCastleW()
//   fun removeKCastleB()
//   fun removeQCastleB()
//   fun addQCastleW()
//   fun addQCastleB()
//   fun addKCastleW()
//   fun addKCastleB()
//   private fun fixCastle()
//   private fun clearStack()
//   private fun clickPgnButton(tag: Int, anim: AnimationType)
//   private fun map2(id: Int, s: String)
//   private fun map3(id: Int, s: String): View
//   fun clickFirst(view: View)
//   private fun clickFirst()
class MainActivity : AppCompatActivity(), View.OnDragListener, View.OnTouchListener {

    private enum class AnimationType {
        NORMAL, REVERSE, NONE
    }

    private val cinnamonVersion = cinnamonEngine.version

    companion object {
        private var canvas: Drawer? = null
        private var currentPgnMove = 0
        private var generatingPuzzle = false
        private var iconHnt = IconHintBean("", "")
    }

    private var currentPgnButton = 0
    private lateinit var gameBean: GameBean
    private var firstClicked: View? = null
    private var in_edit = false
    private var show_annotation = false

    private fun map() {
        findViewById<View>(R.id.content_main).setOnDragListener(this)
        findViewById<View>(R.id.content_main).setOnTouchListener { _, _ ->
            setAllPieces();true
        }
        // Each board square view is bound to its name; the files run a to i and the ranks 7 down
        // to 0.
        map2(R.id.a7, "a7");map2(R.id.b7, "b7");map2(R.id.c7, "c7");map2(R.id.d7, "d7");map2(R.id.e7, "e7");map2(R.id.f7, "f7");map2(R.id.g7, "g7");map2(R.id.h7, "h7");map2(R.id.i7, "i7");map2(R.id.a6, "a6");map2(R.id.b6, "b6");map2(R.id.c6, "c6");map2(R.id.d6, "d6");map2(R.id.e6, "e6");map2(R.id.f6, "f6");map2(R.id.g6, "g6");map2(R.id.h6, "h6");map2(R.id.i6, "i6");map2(R.id.a5, "a5");map2(R.id.b5, "b5");map2(R.id.c5, "c5");map2(R.id.d5, "d5");map2(R.id.e5, "e5");map2(R.id.f5, "f5");map2(R.id.g5, "g5");map2(R.id.h5, "h5");map2(R.id.i5, "i5");map2(R.id.a4, "a4");map2(R.id.b4, "b4");map2(R.id.c4, "c4");map2(R.id.d4, "d4");map2(R.id.e4, "e4");map2(R.id.f4, "f4");map2(R.id.g4, "g4");map2(R.id.h4, "h4");map2(R.id.i4, "i4");map2(R.id.a3, "a3");map2(R.id.b3, "b3");map2(R.id.c3, "c3");map2(R.id.d3, "d3");map2(R.id.e3, "e3");map2(R.id.f3, "f3");map2(R.id.g3, "g3");map2(R.id.h3, "h3");map2(R.id.i3, "i3");map2(R.id.a2, "a2");map2(R.id.b2, "b2");map2(R.id.c2, "c2");map2(R.id.d2, "d2");map2(R.id.e2, "e2");map2(R.id.f2, "f2");map2(R.id.g2, "g2");map2(R.id.h2, "h2");map2(R.id.i2, "i2");map2(R.id.a1, "a1");map2(R.id.b1, "b1");map2(R.id.c1, "c1");map2(R.id.d1, "d1");map2(R.id.e1, "e1");map2(R.id.f1, "f1");map2(R.id.g1, "g1");map2(R.id.h1, "h1");map2(R.id.i1, "i1");map2(R.id.a0, "a0");map2(R.id.b0, "b0");map2(R.id.c0, "c0");map2(R.id.d0, "d0");map2(R.id.e0, "e0");map2(R.id.f0, "f0");map2(R.id.g0, "g0");map2(R.id.h0, "h0");map2(R.id.i0, "i0")

        map3(R.id.wr,"wr");map3(R.id.wn,"wn");map3(R.id.wq,"wq");map3(R.id.wb,"wb");map3(R.id.wp,"wp");
        map3(R.id.br,"br");map3(R.id.bn,"bn");map3(R.id.bq,"bq");map3(R.id.bb,"bb"); map3(R.id.bp,"bp")
    }

    fun showNoConnection() {
        val line1 = getString(R.string.connection_error)
        val line2 = getString(R.string.free_app_ad)
        showAlert(line1, line2, false) {}
    }

    private enum class Color1 {
        RED, YELLOW, GREEN, PINK
    }

    private fun openPgn() {
        val intent = Intent(this, PgnActivity::class.java)
        intent.putExtra("target", "pgn")
        startActivityForResult(intent, 1)
    }

    fun share(s: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, s)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    fun getPgnShow(pgnBean: GameBean): String {
        val engineName = "Cinnamon v.$cinnamonVersion"
        // In human versus human games both players are named Human; otherwise the engine plays the
        // colour humanBlack does not.
        val (white, black) = if (pgnBean.humanVShuman) {
            Pair("Human", "Human")
        } else {
            if (pgnBean.humanBlack) Pair(engineName, "Human") else Pair("Human", engineName)
        }
        // The variant tag comes from the current gameBean, not from pgnBean, so a saved 960 game
        // loses the tag when another game is loaded.
        val variant = if (gameBean.chess960) "[Variant \"Chess 960\"]" else ""
        return "[Event \"${pgnBean.name}\"]\n[Site \"" +
                getString(R.string.app_name) + " v.1.20\"]\n[Date \"" +
                Utility.formatDateTime(Date(pgnBean.date)) + "\"]\n[Fen \"${pgnBean.startFen}" +
                "\"]\n[White \"$white\"]\n[Black \"$black\"]$variant\n[Result \"${pgnBean.result}" +
                "\"]\n\n${pgnBean.pgn}\n\n"
    }

    fun click_castle_wq_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_wq_check).isChecked) {
            addQCastleW()
        } else {
            removeQCastleW()
        }
        fixCastle()
    }

    fun click_castle_wk_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_wk_check).isChecked) {
            addKCastleW()
        } else {
            removeKCastleW()
        }
        fixCastle()
    }

    fun click_castle_bq_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_bq_check).isChecked) {
            addQCastleB()
        } else {
            removeQCastleB()
        }
        fixCastle()
    }

    fun click_castle_bk_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_bk_check).isChecked) {
            addKCastleB()
        } else {
            removeKCastleB()
        }
        fixCastle()
    }

    fun click_chess_960_check(view: View) {

        // Ignored while a puzzle is being generated, so the start and random 960 buttons are not
        // swapped mid-generation.
        if (generatingPuzzle) return

        if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            findViewById<ImageButton>(R.id.button_fen_start).visibility = View.GONE
            findViewById<ImageButton>(R.id.button_fen_960_random).visibility = View.VISIBLE
            findViewById<EditText>(R.id.pos_text_input).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.button_fen_start).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.button_fen_960_random).visibility = View.GONE
            findViewById<EditText>(R.id.pos_text_input).visibility = View.GONE
        }
    }

    fun hum_vs_hum_click(view: View) {
        // Human versus human and human-as-black are kept mutually exclusive: checking one clears
        // the other.
        if (findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked) {
            findViewById<CheckBox>(R.id.human_black).isChecked = false
        }
    }

    fun human_black_click(view: View) {
        if (findViewById<CheckBox>(R.id.human_black).isChecked) {
            findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked = false
        }
    }

    fun clickLeft(view: View) {
        // At index 0 there is no earlier move, so only the error sound plays and the board is left
        // as it is.
        if (currentPgnMove - 1 < 0) {
            SoundHelper.playSound(this, SoundEnum.ERROR_NO_POPUP)
            return
        }
        canvas?.clear()

        if (show_annotation) {
            IconHintObject.scorePerMovesStop(this)
            iconHnt.iconHintList = ""
        }

        // The post-decrement passes the current index to clickPgnButton and only then steps back,
        // so the reverse animation runs on the move being undone.
        clickPgnButton(currentPgnMove--, AnimationType.REVERSE)

        currentPgnButton = currentPgnMove

    }

    fun clickRight(view: View) {
        // Stops at the last entry: with 5 stacked moves, index 3 is the last that may advance,
        // since the move shown becomes currentPgnMove + 1 = 4.
        if (currentPgnMove > gameBean.movesStack.size - 2) {
            SoundHelper.playSound(this, SoundEnum.ERROR_NO_POPUP)
            return
        }

        IconHintObject.scorePerMovesStop(this)

        clickPgnButton(++currentPgnMove, AnimationType.NORMAL)
        // Annotation icons are recomputed only when the side to move after stepping is the one the
        // engine plays: white to move when the human is black, black to move otherwise.
        if (show_annotation && (sideToMove() == 'w') == gameBean.humanBlack) IconHintObject.calculateIconHintThreadSafe(this)

    }

    private fun calculateFen(from: String, to: String): String {
        // A move onto its own square leaves boardArray untouched and returns the current FEN.
        if (from == to) return gameBean.fen
        val fromP = Utility.boardArray[Utility.decodePos(from)]
        // The en passant square is taken before the board is changed, while the moving piece is
        // still on its from square.
        val enpassant = getEnpassant(from, to)
        Utility.boardArray[Utility.decodePos(to)] = fromP
        Utility.boardArray[Utility.decodePos(from)] = "-"
        // The side passed is getXside(), so the FEN is written with the other side to move after
        // this piece moves.
        updateFen(getXside(), enpassant)
        return gameBean.fen
    }

    private val analyzerList = ArrayList<IconHintObject.FromToText>()

    fun setAnalyzerList(analyzerList: ArrayList<IconHintObject.FromToText>) {
        // The entries are copied into this activity's own list, so later changes to the caller's
        // list do not affect showAnalyzer.
        this.analyzerList.clear()
        this.analyzerList.addAll(analyzerList)
    }

    private fun showAnalyzer() {
        clearStack()
        // The stack is cleared before the empty check, so an empty analyzer list still leaves the
        // move stack empty.
        if (analyzerList.isEmpty()) return
        // The first entry holds the position before the analyzed line, with placeholder move text
        // and Int.MAX_VALUE as its score, so navigation can return to the start.
        pushStack(MoveStack(gameBean.fen, "CC", "xx", Int.MAX_VALUE))

        for (m in analyzerList) {
            val move = m
            val pgn = moveToPgn(move.from + move.to)
            // calculateFen is evaluated before engine_get_score, so the score is taken on the
            // position after this move; the order of the arguments matters.
            pushStack(MoveStack(calculateFen(move.from, move.to), pgn, move.from + move.to, engine_get_score(gameBean.fen)))
        }

        currentPgnMove++
        clickFirst()
    }


    private var doHint = false
    private fun clickHintCallBack(activity: MainActivity) {
        // doHint is raised for the length of the search so repeated taps on the hint button are
        // ignored until the squares are coloured.
        activity.doHint = true
        activity.setAllPieces()
        activity.firstClicked = null
        // The engine reply is split on "bestmove" and the text after it is taken, so a reply
        // without that token throws an index error; doHint stays true if that happens.
        val res = activity.engine_go(0, 500, activity.gameBean.fen).split("bestmove")[1].trim()
        val fromTo = Utility.minus4(res)
        // Squares are two characters each: for "e2e4" from is "e2" and to is "e4".
        val to = fromTo.substring(2, 4)
        val from = fromTo.substring(0, 2)
        iconHnt.targetHint = "$from$to"
        activity.setColor(from, Color1.PINK)
        activity.setColor(to, Color1.PINK)
        activity.doHint = false
    }

    fun clickHint(view: View) {
        if (!doHint) {
            // Two thirds of the time a full-screen banner is shown and the rest a video; the hint
            // is computed only in the ad callback, and a failed ad shows the no-connection alert
            // instead.
            if (Utility.isRandom_2_of_3()) {
                if (!ADmob.showADbannerFullScreen { clickHintCallBack(this) }) showNoConnection()
            } else {
                if (!ADmob.showADvideo { clickHintCallBack(this) }) showNoConnection()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        if (!ADmob.adMobEnable) {
            menu.findItem(R.id.action_remove_ads).isVisible = false
        }
        // The puzzle generation item is offered only while the board is in edit mode.
        if (!in_edit) menu.findItem(R.id.action_gen_puzzle).isVisible = false
        return true
    }

    fun showEnterDialog(title: String, hint: String, f: (line1: String) -> Unit) {

        AlertDialog.Builder(this).let {
            it.setTitle(title)

            EditText(this).let {
                it.hint = hint
                it.inputType = InputType.TYPE_CLASS_TEXT
                it
            }.let { input ->
                it.setView(input)
                // The entered text is trimmed before it reaches f; an empty entry is still passed
                // through.
                it.setPositiveButton("OK") { _, _ ->
                    f(input.text.toString().trim())
                }
            }
            it.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }
            it.show()
        }
    }

}
