package com.github.torrozo.chess_master

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.utility.SoundEnum
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import com.github.torrozo.chess_master.utility.Utility.Companion.boardArray
import com.github.torrozo.chess_master.utility.Utility.Companion.countCharInString
import com.github.torrozo.chess_master.utility.Utility.Companion.decodePos
import com.github.torrozo.chess_master.utility.Utility.Companion.decodePos2
import com.github.torrozo.chess_master.utility.Utility.Companion.getIdxTOcoord2
import java.util.HashMap
import java.util.Vector

private var generatingPuzzle = false

private val viewByIdMap = HashMap<String, View>()

class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnDragListener {

    private lateinit var gameBean: GameBean

    @Volatile
    private var boardCleared = true

    //FEN of the board after the last edit
    private var oldBoard = ""

    private var dropped = false
    private var firstClicked: View? = null
    private var in_edit = false

    private lateinit var toYellow: String


    private lateinit var forbidden3repetitions: Array<String>
    private lateinit var perftMoves: Vector<String>

    /**
     * Tells whether the move from-to is a legal move and not the move forbidden by threefold repetition
     */
    private fun isAllow(activity: MainActivity, from: String, to: String): Boolean {

        // A move stored for the side to move is refused because it would repeat the position a
        // third time. Any other move clears the stored value.
        if ((from + to) == activity.forbidden3repetitions[activity.sideToMoveInt()]) return false

        else {
            //reset because the moves are different
            activity.forbidden3repetitions[activity.sideToMoveInt()] = ""
        }

        // A move is legal when it appears in the generated move list, joined by either "-" or "*".
        for (m in activity.perftMoves)
                if (m.contains("$from-$to")) return true
                else if (m.contains("$from*$to")) return true

        return false

    }

    private enum class Color1 {
        RED, YELLOW, GREEN, PINK
    }

    private fun writeScores() {
        val whiteScore2 = Utility.getScore('w')
        val blackScore2 = Utility.getScore('b') + 1.5
        val white = getString(R.string.white)
        val black = getString(R.string.black)

        val scoreBarWhiteB = findViewById<Button>(R.id.scores_bar_white)
        val scoreBarBlackB = findViewById<Button>(R.id.scores_bar_black)

        val scoreBarBlack = "$black $blackScore2"
        scoreBarWhiteB.text = "$white $whiteScore2"
        scoreBarBlackB.text = scoreBarBlack

    }

    fun doAnim(cellFrom: String, cellTo: String, onEnd: () -> Unit) {
        doAnim(cellFrom, cellTo, viewByIdMap[cellFrom]!!, onEnd)


    }

    fun doAnim(cellFrom: String, cellTo: String, view: View, onEnd: () -> Unit) {


        val (x1, y1) = getCoord(cellFrom)
        val (x2, y2) = getCoord(cellTo)
        val oldZ = view.z
        // The translation is visual only; the view's real position never changes, so the end
        // listener restores x, y and z before the callback runs.
        val animate = TranslateAnimation(0f, x2 - x1, 0f, y2 - y1)
        // Raising z keeps the moving piece drawn above the other squares.
        view.z = 100f
        animate.duration = 400
        animate.interpolator = DecelerateInterpolator()


        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // put the view back where it started and restore its z order
                view.clearAnimation()
                view.x = x1
                view.y = y1
                view.z = oldZ
                onEnd()
            }
        })
        view.startAnimation(animate)
    }


    override fun onDrag(v: View, event: DragEvent): Boolean {
        val action = event.action
        val view = event.localState as View

        // Board squares carry their coordinate as tag. An uppercase tag marks a piece that is not
        // on a board square; its lowercase form is the piece code.
        val pieceTag = view.tag.toString()

        when (action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                if (in_edit) {
                    if (pieceTag != pieceTag.uppercase()) view.background = findViewById<View>(R.id.ahole).background
                } else doColor(pieceTag)
            }
            DragEvent.ACTION_DROP -> {
                /**
                 *               a8--h8
                 *               | |  |
                 *               a1--h1
                 */
                dropped = true
                val destinization = v.tag.toString()
                if (destinization == "content_main") {
                    //remove piece
                    if (pieceTag == pieceTag.uppercase()) return true
                    val fromI = Utility.decodePos(pieceTag)

                    // A king can never be removed from the board; the drop is refused and the
                    // board is redrawn.
                    if (getPieceAt(pieceTag) == "k") {
                        setAllPieces()
                        SoundHelper.playSound(this, SoundEnum.ERROR)
                        return true
                    }
                    boardArray[fromI] = "-"
                    updateFen(getXside(), "-")
                    setAllPieces()
                    return true

                }
                if (pieceTag == destinization) {
                    setAllPieces()
                    return true
                }
                if (in_edit) {

                    if (getPieceColorAt(destinization).startsWith('k')) { //can't remove a king
                        SoundHelper.playSound(this, SoundEnum.ERROR)
                        setAllPieces()
                        return true
                    }
                    if (pieceTag.startsWith('p', true)) {
                        val fromI = Utility.decodePos(destinization)
                        // Indices 0..7 are rank 8 and 56..63 are rank 1, where no pawn may stand.
                        if (fromI >= 56 || fromI <= 7) { //can't set pawn in the 1 rank or in 8 rank
                            SoundHelper.playSound(this, SoundEnum.ERROR)
                            setAllPieces()
                            return true
                        }

                    } else if (pieceTag != pieceTag.uppercase() && boardArray[Utility.decodePos(pieceTag)].startsWith('p', true)) {
                        val fromI = Utility.decodePos(destinization)
                        if (fromI >= 56 || fromI <= 7) { //can't set pawn in the 1 rank or in 8 rank piece
                            SoundHelper.playSound(this, SoundEnum.ERROR)
                            setAllPieces()
                            return true
                        }


                    }
                    boardCleared = true

                    if (!generatingPuzzle) {
                        findViewById<ImageButton>(R.id.button_ok).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.button_clear).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.button_saved_pos).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.button_unclear).visibility = View.GONE
                    }
                    // An uppercase piece is copied onto the board, so its source stays available;
                    // a board piece is moved and its square cleared.
                    if (pieceTag == pieceTag.uppercase()) boardArray[Utility.decodePos(destinization)] = pieceTag.lowercase()

                    else {
                        val fromI = Utility.decodePos(pieceTag)
                        boardArray[Utility.decodePos(destinization)] = boardArray[fromI]
                        boardArray[fromI] = "-"

                    }
                    updateFen(getXside(), "-")
                    setAllPieces()
                    fixCastle()
                    // The last edited position is recorded only after fixCastle has adjusted the
                    // castling rights.
                    oldBoard = this.gameBean.fen

                    return true
                }

            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // A drop has already redrawn the board, so only drags that ended without a drop
                // redraw here.
                if (dropped) return true
                setAllPieces()
                dropped = true
            }
        }
        return true
    }

    // p is a piece code such as "nw". White pieces are counted in uppercase, black in lowercase,
    // as in FEN.
    private fun checkFen(p: String, sub: String): Int {
        val side = p[1]
        val piece = p[0]
        val p1: Char = if (side == 'w') piece.uppercaseChar() else piece
        return countCharInString(p1, sub)

    }

    fun doSolved() {
        val solved = getString(R.string.solved)
        writeHeader(solved)
        SoundHelper.playSound(this, SoundEnum.SOLVED)
        gameBean.result = "1-0"
        findViewById<View>(R.id.button_retry).visibility = View.VISIBLE
    }

    private fun tryPromotion(from: Int, movement: (String?) -> Unit) {

        val pieceT = boardArray[from]
        val side = pieceT[1]

        if (pieceT[0] == 'p') {
            // Indices 0..15 are ranks 8 and 7, so a white pawn leaving rank 7 promotes. Black
            // pawns promote when leaving rank 2 (48..63).
            if (pieceT == "pw" && from <= 15) {
                tryPromotionDialog(this, movement, side)

            } else if (pieceT == "pb" && from >= 48) {
                tryPromotionDialog(this, movement, side)


            } else movement(null)
        } else movement(null)

    }

    private fun tryPromotionDialog(activity: MainActivity, movement: (String?) -> Unit, side: Char) {

        val alertDialog = AlertDialog.Builder(activity).create()
        val view = activity.layoutInflater.inflate(R.layout.promotion, null)
        alertDialog.setView(view)
        val q = view.findViewById<Button>(R.id.prom_queen)
        // Each button passes the promoted piece code, piece letter then side, e.g. "qw", to the
        // pending move.
        q.setOnClickListener {
            movement("q$side")
            alertDialog.dismiss()

        }
        val n = view.findViewById<Button>(R.id.prom_knight)
        n.setOnClickListener {
            movement("n$side")

            alertDialog.dismiss()
        }
        val b = view.findViewById<Button>(R.id.prom_bishop)
        b.setOnClickListener {
            movement("b$side")
            alertDialog.dismiss()
        }
        val r = view.findViewById<Button>(R.id.prom_rook)
        r.setOnClickListener {
            movement("r$side")

            alertDialog.dismiss()
        }
        // The move is applied only from a button, so the dialog must not be dismissed by a tap
        // outside it.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * Try castle
     */
    private fun tryCastle(from: Int, to: Int): Boolean {
        return if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            tryCastle960(from, to)
        } else
            tryCastleStandard(from, to)

    }

    private fun tryCastle960(from: Int, to: Int): Boolean {
        /**
         * Chess960 castling
         * from == king
         * to == rook
         */

        val pieceFrom = boardArray[from]
        val pieceTo = boardArray[to]

        if (pieceFrom == "kw") {
            // Any king move drops both white castling rights, whether or not this turns out to be
            // a castle.
            removeAllCastleW()
            if (pieceTo == "rw") {
                // Both squares are cleared before the king and rook are placed, so the move still
                // works when a start square is also a destination, e.g. a king that already stands
                // on g1.
                boardArray[from] = "-"
                boardArray[to] = "-"
                // The rook's index tells the side: a rook left of the king means long castling,
                // with the king ending on c1 (58) and the rook on d1 (59); otherwise the king ends
                // on g1 (62) and the rook on f1 (61).
                if (from > to) { //long
                    boardArray[59] = "rw"
                    boardArray[58] = "kw"
                } else { // short
                    boardArray[61] = "rw"
                    boardArray[62] = "kw"
                }

                return true
            }
        } else if (pieceFrom == "kb") {
            removeAllCastleB()
            if (pieceTo == "rb") {
                boardArray[from] = "-"
                boardArray[to] = "-"
                if (from > to) { //long
                    boardArray[3] = "rb"
                    boardArray[2] = "kb"
                } else { // short
                    boardArray[5] = "rb"
                    boardArray[6] = "kb"
                }
                return true
            }
        }


        return false

    }

    private fun tryCastleStandard(from: Int, to: Int): Boolean {

        val pieceT = boardArray[from]
        if (pieceT[0] == 'r') {
            // A rook leaving a corner removes castling rights on that side of the board.
            if (from == 63 || from == 56) if (pieceT == "rw") removeKCastleW()
            if (from == 7 || from == 0) if (pieceT == "rb") removeKCastleB()

        }

        // Standard castling needs the king on e1 (60) and the rook still in its corner; the king's
        // target square selects the side.
        if (from == 60 && pieceT == "kw") {
            removeAllCastleW()
            //white king 0-0
            if (to == 62 && boardArray[63] == "rw") {
                boardArray[62] = "kw"
                boardArray[61] = "rw"
                boardArray[60] = "-"
                boardArray[63] = "-"
                return true
            }
            //white queen 0-0-0
            if (to == 58 && boardArray[56] == "rw") {
                boardArray[59] = "rw"
                boardArray[58] = "kw"
                boardArray[56] = "-"
                boardArray[60] = "-"
                return true
            }
        }
        if (from == 4 && pieceT == "kb") {
            removeAllCastleB()


            //black king 0-0
            if (to == 6 && boardArray[7] == "rb") {
                boardArray[6] = "kb"
                boardArray[5] = "rb"
                boardArray[4] = "-"
                boardArray[7] = "-"
                return true
            }
            //black queen 0-0-0
            if (to == 2 && boardArray[0] == "rb") {
                boardArray[3] = "rb"
                boardArray[2] = "kb"
                boardArray[0] = "-"
                boardArray[4] = "-"
                return true
            }
        }
        return false

    }

    /**
     * Returns the en passant square left by a pawn double move, or "-"
     * e.g.: d7d5 leaves d6
     */
    private fun getEnpassant(from: String, to: String): String {

        return getEnpassant(decodePos2(from), decodePos2(to))

    }

    private fun getEnpassant(from: Int, to: Int): String {
        val r = getEnpassant2(from, to)
        return if (r == -1) "-" else getIdxTOcoord2()[r]
    }

    private fun getEnpassant2(from: Int, to: Int): Int {

        // A white pawn moving from rank 2 (48..55) to rank 4 (32..39) leaves the square behind it,
        // e.g. e2 (52) to e4 (36) gives 44, which is e3.
        if (boardArray[from] == "pw" && from in 48..55 && to in 32..39) return to + 8
        // Black mirrors this: from rank 7 (8..15) to rank 5 (24..31), e.g. d7 (11) to d5 (27)
        // gives 19, which is d6.
        if (boardArray[from] == "pb" && from in 8..15 && to in 24..31) return to - 8
        return -1
    }

    // Maps an en passant target square to the index of the pawn that gets captured, one rank
    // nearer the capturer's opponent, e.g. "d3" gives 35 (d4) and "d6" gives 27 (d5). Any other
    // string gives -1.
    private fun enpassantToRemove(en: String): Int = when (en) {
        "d3" -> 35
        "d6" -> 27
        "a3" -> 32
        "a6" -> 24
        "b3" -> 33
        "b6" -> 25
        "c3" -> 34
        "c6" -> 26
        "e3" -> 36
        "e6" -> 28
        "f3" -> 37
        "f6" -> 29
        "g3" -> 38
        "g6" -> 30
        "h3" -> 39
        "h6" -> 31
        else -> -1
    }


    private fun tryMove(secondClicked: View) {

        fun movement(to: Int, tryCastle: Boolean, from: Int, toYellow: String, enpassant: String, pgn: String, fromTag: String, promotion: String?) {

            // A castle has already moved both king and rook inside tryCastle, so here the plain
            // copy and clear are skipped.
            if (promotion != null)
                boardArray[to] = promotion
            else if (!tryCastle) boardArray[to] = boardArray[from]

            if (!tryCastle) boardArray[from] = "-"

            // When the destination matches the stored en passant square, the captured pawn stands
            // on a different square and is removed separately.
            if (gameBean.enpassant == Utility.plus2(toYellow)) {
                val s8 = enpassantToRemove(gameBean.enpassant)
                boardArray[s8] = "-"
            }

            // The FEN is rebuilt before scoring, pushing on the stack and redrawing, since all of
            // them read gameBean.fen.
            updateFen(getXside(), enpassant)

            val score = engine_get_score(gameBean.fen)

            writeScore(score)
            pushStack(MoveStack(gameBean.fen, pgn, fromTag + toYellow, score))
            for ((i1, s) in boardArray.withIndex()) setPiece(Utility.getIdxTOcoord()[i1], s)

            firstClicked = null
            doPerft()

            if (gameBean.humanVShuman) {
                writeSideToMove()
                this.toYellow = toYellow
                tryRotatePieces()
                IconHintObject.calculateIconHintThreadSafe(this)
                saveGame()
                setColor(fromTag, Color1.YELLOW)
            } else {
                writeThinking()
                // Posting defers the engine to a later main-thread turn, so the remaining steps of
                // this move run first.
                Handler(Looper.getMainLooper()).post { doGoEngine() }


            }

            writeScores()
            isDrawRepetition()

        }

        val firstClicked = this.firstClicked

        val pgn1 = firstClicked?.tag.toString()
        val pgn2 = secondClicked.tag.toString()
        val pgn = moveToPgn(pgn1 + pgn2)

        val pieceAt = getPieceAt(pgn2)

        val se = if (pieceAt == "-") SoundEnum.MOVE else SoundEnum.CAPTURE

        SoundHelper.playSound(this, se)

        val i = decodePos(pgn1)
        val i3 = decodePos(pgn2)
        // Castling runs first because it moves the pieces itself; a castle never sets an en
        // passant square or promotes.
        val tryCastle = tryCastle(i, i3)
        var s = "-"
        if (!tryCastle) s = getEnpassant(i, i3)

        // Promotion may wait on a dialog, so the move is finished in a callback. A null piece
        // means no promotion.
        if (!tryCastle) tryPromotion(i) { s3 -> movement(i3, tryCastle, i, pgn2, s, pgn, pgn1, s3) }
        else movement(i3, tryCastle, i, pgn2, s, pgn, pgn1, null)


    }


}
