package com.github.torrozo.chess_master

import android.annotation.SuppressLint
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.utility.SoundEnum
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import java.util.Vector
import kotlin.math.abs

class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnDragListener {

    companion object {
        @JvmStatic
        private var canvas: Drawer? = null

        @JvmStatic
        private var currentPgnMove = 0

        @JvmStatic
        private var iconHnt = IconHintBean("", "")

        @JvmStatic
        private val viewByIdMap = HashMap<String, View>()

        @JvmStatic
        private var SIZE_CELL = -1.0f

        @JvmStatic
        private var KY = -1

        @JvmStatic
        private var KX = -1

    }


    private enum class Color1 {
        RED, YELLOW, GREEN, PINK
    }

    private enum class TheResult {
        WIN, LOSE, DRAW
    }

    private var firstClicked: View? = null

    private var holeBackground: Drawable? = null

    private var in_edit = false

    private var draw_on_repetition = true

    private var rotate_pieces_on_2_player = true

    private var doubleBackToExitPressedOnce = false

    private lateinit var gameBean: GameBean
    private lateinit var toYellow: String
    private lateinit var perftMoves: Vector<String>

    private var currenPiecestLayout = 0
    private var size: Point? = null

    private var show_move = false
    private var level_time = 0
    private var doubleBackToExitAlert = false


    private fun isDrawRepetition(): Boolean {
        if (!draw_on_repetition) return false
        if (gameBean.movesStack.draw3repetitions()) {
            gameBean.result = "1/2-1/2"
            show_win_lose_pass(TheResult.DRAW)
            writeHeader(getString(R.string.draw))
            SoundHelper.playSound(this, SoundEnum.DRAW)
            saveGame()
            return true
        }
        return false
    }

    fun pushStack(moveStack: MoveStack) {
        addPgnButton(moveStack.movePgn, gameBean.movesStack.size())
        gameBean.movesStack.push(moveStack)
        // The stack size is read before the push for the button index, and after it for the
        // current move. For example, a third move gets button index 2 and sets currentPgnMove to
        // 2.
        currentPgnMove = gameBean.movesStack.size() - 1
        canvas!!.setScoreList(gameBean.movesStack)
    }

    fun writeSideToMove() {
        writeHeader(getString(R.string.side_to_move) + " " + getString(if (sideToMove() == 'w') R.string.white else R.string.black))
    }

    fun forceRotatePieces() {
        // -0.001f, not 0, serves as the unrotated angle. It stays non-zero, so later rotate checks
        // still animate the views back.
        gameBean.rotate = if (isRotate()) -0.001f else 180f
        setAllPieces()
    }

    fun tryRotatePieces() {
        if (rotate_pieces_on_2_player) {
            gameBean.rotate = if (isRotate()) -0.001f else 180f
        }
        setAllPieces()
    }

    fun setAllPieces() {
        Utility.boardArray.forEachIndexed { index, s ->
            setPiece(Utility.idxTOcoord[index], s)
        }
    }


    private fun doColor(cell: String) {
        if (!in_edit) {
            perftMoves.filter { it.contains(cell) }.forEach {
                val to = it.substring(3, 5)
                val from = it.substring(0, 2)
                val cellFrom = cell.substring(0, 2)
                // The local function lets "return" leave only the mark for this move, without
                // colouring, when a capture-marked move does not start from the clicked cell.
                fun toMark() {
                    setColor(to, if (it.contains("*")) { // mark
                        if (cellFrom == from) {
                            Color1.RED
                        } else {
                            return
                        }
                    } else {
                        Color1.GREEN
                    }
                    )
                }
                toMark()
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        // A second back press within 1000 ms exits. The delayed reset re-arms the first press.
        this.doubleBackToExitPressedOnce = true
        if (doubleBackToExitAlert) {
            doubleBackToExitAlert = false
            Toast.makeText(this, getString(R.string.click_back), Toast.LENGTH_SHORT).show()
        }

        Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
    }

    private fun setColor(pos: String, color: Color1) {
        if (pos.isEmpty()) return
        val view = viewByIdMap[pos]!!
        if (gameBean.rotate != 0.0f) view.animate().rotation(gameBean.rotate).setDuration(1).start()
        val backGroundFirstClicked = if (firstClicked != null) {
            val text = firstClicked!!.tag as String
            val viewByText = viewByIdMap[text]!!
            // The first clicked background is copied through constantState and mutated, so setting
            // alpha to 60 does not change the drawable shared by that view.
            viewByText.background.constantState!!.newDrawable().mutate().apply{ alpha = 60 }
        } else null
        val coloredDrawable = when (color) {
            Color1.RED -> getRed()
            Color1.PINK -> getPink()
            else -> getYellow()
        }
        val originalDrawable = view.background
        val drawables = coloredDrawable.apply { alpha = 100 }
        val isDraw = color == Color1.RED || color == Color1.YELLOW || color == Color1.PINK
        fun getDrawables() : Array<Drawable?> {
            val drwArray = when {
                // The layer count is 1 for the original background, plus 1 for a faded copy of the
                // first clicked square, plus 1 for the overlay on red, yellow or pink. Green gets
                // no overlay layer.
                backGroundFirstClicked != null -> Array(2 + if (isDraw) 1 else 0) { null }
                else -> Array(1 + if (isDraw) 1 else 0) { null }
            }
            drwArray[0] = originalDrawable
            var ix=1
            if (backGroundFirstClicked != null) {
                drwArray[ix++] = backGroundFirstClicked
            }
            if (isDraw) {
                drwArray[ix] = drawables
            }
            return drwArray
        }
        val layerDrawable = LayerDrawable(getDrawables() )
        view.z = 10f
        view.background = layerDrawable
    }

    private fun getRed() = resources.getDrawable(R.drawable.red_square)

    private fun getYellow() = resources.getDrawable(R.drawable.yellow_square)

    private fun getPink() = resources.getDrawable(R.drawable.pink_square)


    private fun setCoord(pos: String, x: Float, y: Float) {
        val viw: View = findViewById(resources.getIdentifier(pos, "id", packageName))
        viw.x = KX + x
        viw.y = y + KY
        viw.layoutParams.width = SIZE_CELL.toInt()
        viw.layoutParams.height = SIZE_CELL.toInt()
        Utility.pos2Coord[pos] = Pair(viw.x, viw.y)
    }

    fun setPiece(pos: String, piece: String) {
        // "-" marks an empty square and shows the shared hole background.
        if (piece == "-") {
            viewByIdMap[pos]!!.background = holeBackground
            return
        }
        val viw = getViewByIdMap(piece + currenPiecestLayout)
        val viwPos = viewByIdMap[pos]!!
        viwPos.z = 10f
        if (gameBean.rotate != 0.0f) {
            viwPos.animate().rotation(gameBean.rotate).setDuration(1000).start()
        }

        // Only the one square stored in toYellow gets the yellow overlay. It is cleared right
        // after, so the highlight is applied once.
        if (toYellow.isNotEmpty() && pos == toYellow) {
            val arDr = arrayOf(
                viw.background,
                resources.getDrawable(R.drawable.yellow)
            )
            viwPos.background = LayerDrawable(arDr)
            toYellow = ""
        } else {
            viwPos.background = viw.background
        }
    }

    /**
     * The view lookup goes through resource identifiers only on the first request. After that the
     * view is cached in viewByIdMap.
     */
    private fun getViewByIdMap(id: String): View {
        var v = viewByIdMap[id]
        if (v == null) {
            v = findViewById(resources.getIdentifier(id, "id", packageName))
            viewByIdMap[id] = v
        }
        return v
    }

    private fun isInCheck(side: Char): Boolean {
        // The side is in check if any generated move targets the square holding "k" plus that
        // side's letter.
        perftMoves.forEach {
            val to = it.substring(3, 5)
            val p = Utility.boardArray[Utility.decodePos(to)]
            if (p == "k$side") return true
        }
        return false
    }

    private fun checkLose(side: Char): Boolean {
        val side1 = if (gameBean.humanBlack) 'b' else 'w'
        val playerPerft: Vector<String> = Vector<String>()
        perftMoves.forEach {
            val from = it.substring(0, 2)
            val p = Utility.boardArray[Utility.decodePos(from)]
            // An empty square "-" keeps the whole string, so it never equals a side character and
            // is skipped.
            val c = if (p == "-") p else p[1] // side
            if (c == side) {
                playerPerft.add(it)
            }
        }
        // This is mate only when the side has no moves and some listed move lands on its king. No
        // moves without check is not reported here.
        return if (playerPerft.isEmpty() && isInCheck(side)) { // CHECK MATE
            // side1 is the human's colour. The result is a win when the mated side is not the
            // human.
            if (side != side1) {
                show_win_lose_pass(TheResult.WIN)
            } else {
                show_win_lose_pass(TheResult.LOSE)
            }
            SoundHelper.playSound(this, SoundEnum.CHECK_MATE)
            true
        } else {
            false
        }
    }

    fun writeHeader(s: String) {
        supportActionBar?.title = s
    }

    fun getXside() = if ( sideToMove() == 'w') 'b' else 'w'

    private fun getSide(): String {
        return getString(if (sideToMove() == 'b') R.string.black else R.string.white)
    }

    private fun writeThinking() {
        writeHeader(getString(R.string.thinking))
    }

    private fun doGoEngine() {
        // "*" is the only result value meaning the game is still in progress. Any other result
        // skips the engine and shows the outcome instead.
        if (gameBean.result != "*") {
            write_win_loss()
            return
        }
        val bestmove: String = when (level_time) {
            0 -> { // random legal move
                doPerft()
                val playerMov: Vector<String> = Vector<String>()
                perftMoves.forEach {
                    // perftMoves holds moves for both sides. Only those whose source square holds
                    // a piece of the side to move are kept, and index 1 of a piece string is its
                    // colour letter.
                    if (Utility.boardArray[Utility.decodePos(it.substring(0, 2))][1] == sideToMove()) playerMov.add(
                        it
                    )
                }

                // If there is no legal move, checkLose decides between mate and stalemate before
                // the turn passes.
                if (playerMov.isEmpty()) {
                    if (checkLose(sideToMove())) show_win_lose_pass(TheResult.WIN) else {
                        show_win_lose_pass(TheResult.LOSE)
                        writeSideToMove()
                    }
                    switchSide()
                    writeScores()
                    return
                }
                // The dashes and the capture mark are stripped so the move matches the engine's
                // bestmove format before Utility.add1 converts it. The reply imitates engine
                // output so getBestMoveScore can parse both paths the same way.
                playerMov.random().replace("-", "").replace("*", "").let { a ->
                    (Utility.add1(a)).let { b ->
                        Thread.sleep(200)
                        "info depth 0 score cp ${-engine_get_score(gameBean.fen)} time 0\nbestmove $b"
                    }
                }
            }
            1 -> engine_go(3, 0, gameBean.fen)
            else -> engine_go(0, level_time, gameBean.fen)
        }
        // The engine returns the literal "DRAW" instead of a move when the position is drawn, so
        // no move is parsed in that case.
        if (bestmove == "DRAW") {
            show_win_lose_pass(TheResult.DRAW)
            return
        }
        // individuo lo score
        val (mov1, score) = getBestMoveScore(bestmove)

        writeScore(score)
        val pgn = moveToPgn(mov1)
        val sf = mov1.substring(0, 2)
        val st = mov1.substring(2, 4)
        // This is computed before the board arrays change, because it depends on the squares as
        // they stood before the move.
        val enpassantTo = getEnpassant(Utility.plus2(sf), Utility.plus2(st))
        var isCapture = true
        if (!tryCastle(Utility.decodePos(sf), Utility.decodePos(st))) {
            // Engine move strings are square-from, square-to and an optional promotion letter, so
            // a length of 5 means the piece letter at index 4 replaces the pawn. It takes the side
            // to move as its colour, because the fen has not been updated yet.
            val movingPiece = if (mov1.length == 5) mov1[4] + sideToMove().toString() // promote
            else Utility.boardArray[Utility.decodePos(sf)]
            // This is true when the target square is empty. The move is only counted as a capture
            // when the square was occupied or an en passant capture removes a pawn from another
            // square.
            val isCapture2 = getPieceAt(st) == "-"
            val enpassantCapture = gameBean.enpassant == Utility.plus2(st)
            if (enpassantCapture) {
                // For en passant the captured pawn is not on the target square, so it must be
                // cleared separately before the mover lands. Otherwise the board keeps a ghost
                // pawn.
                Utility.boardArray[Utility.decodeEnpassant(gameBean.enpassant)] = "-"
            }
            Utility.boardArray[Utility.decodePos(st)] = movingPiece
            Utility.boardArray[Utility.decodePos(sf)] = "-"
            if (isCapture2 && !enpassantCapture) isCapture = false
        } else {
            isCapture = false
        }
        // Board and score updates run in the animation callback, so pieces are redrawn only after
        // the sliding view reaches its target square.
        doAnim(sf, st, viewByIdMap[sf]!!) {
            IconHintObject.scorePerMovesStop(this)
            SoundHelper.playSound(this, if (isCapture) SoundEnum.CAPTURE else SoundEnum.MOVE)
            Utility.boardArray.forEachIndexed { index, s ->
                setPiece(Utility.idxTOcoord[index], s)
            }
            setColor(sf, Color1.YELLOW)
            setColor(st, Color1.YELLOW)
            // The fen is rebuilt with the opposite side as the side to move. It has to happen
            // before checkLose and doPerft, which read sideToMove() and the new position.
            updateFen(getXside(), enpassantTo)
            checkLose(sideToMove())
            // perftMoves is regenerated for the new position. Everything after this, including the
            // red hints, the check test and doColor, reads the fresh list.
            doPerft()
            if (show_move) {
                perftMoves.forEach {
                    if (it.contains("*")) {
                        val to2 = it.substring(3, 5)
                        val from3 = it.substring(0, 2)

                        if (st == from3) if (Utility.boardArray[Utility.decodePos(to2)].contains("w")) setColor(
                            to2, Color1.RED
                        )
                    }
                }
            }
            pushStack(MoveStack(gameBean.fen, pgn, mov1, score))
            saveGame()
            writeSideToMove()
            iconHnt.setIconHintList("")
            if (getShowAnnotation()) Handler(Looper.getMainLooper()).postDelayed({
                IconHintObject.calculateIconHintThreadSafe(this)
            }, 400)
        }
        writeScores()
    }

    private fun writeScore(score: Int) {
        val b =  findViewById<Button>(R.id.score_white_engine)

        // Scores beyond ±39000 leave the label blank. Scores beyond ±29999 are treated as mate and
        // shown as infinity, for example 30500 shows "∞".
        if (abs(score) > 39000) { b.text = "";return }
        val s = getString(R.string.white_engine)
        if (score > 29999) { b.text = "$s ∞";return }
        if (score < -29999) { b.text = "$s -∞"; return }
        b.text = "$s $score"
    }
}
