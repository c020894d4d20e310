/*
 * Draws a chess board view in layers: the board bitmap, shaded squares, grid lines, a score chart,
 * file and rank labels, and hint arrows on top. Each layer covers the ones before it. onDraw
 * derives KX_board and KY_board from MainActivity's KX, KY and SIZE_CELL and writes them back
 * before drawing. The public setters store the chart data, cursor or arrows and call invalidate.
 * One shared Paint is re-coloured by every step.
 */
package com.github.torrozo.chess_master

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.github.torrozo.chess_master.MainActivity.Companion.KX
import com.github.torrozo.chess_master.MainActivity.Companion.KX_board
import com.github.torrozo.chess_master.MainActivity.Companion.KY
import com.github.torrozo.chess_master.MainActivity.Companion.KY_board
import com.github.torrozo.chess_master.MainActivity.Companion.SIZE_CELL
import com.github.torrozo.chess_master.MainActivity.Companion.show_coordinates
import com.github.torrozo.chess_master.utility.Utility
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class Drawer(cxt: Context?, attrs: AttributeSet?) : View(cxt, attrs) {


    companion object {
        /**
         * Read by drawCoord. When true, ranks run 8 to 1 from the top and files A to H from the
         * left. When false, both orders are reversed.
         */
        var whiteDown = true


        private fun drawHistogramRectGetRect(x1: Float, y: Float, x2: Float, y2: Float, z: Float) =
                Rect(x1.toInt(), (y - z).toInt(), x2.toInt(), (y2 + z).toInt())

        /**
         * Paints the chart background: a blurred rectangle, then a white fill of the same
         * rectangle, then guide lines z apart. It also sets paintSimple to green and paintBlur to
         * blue, the colours the curve is drawn with afterwards.
         */
        private fun drawHistogramRect(z: Float, paintBlur: Paint, paintSimple: Paint, cv: Canvas, view: Drawer, rangePoint: Int, base: Int, x: Float, y: Float, y2: Float, y3: Float, y4: Float) {
            view.apply {
                paintBlur.setColor(Color.BLUE)
                paintSimple.setColor(Color.GREEN)
                cv.drawRect(drawHistogramRectGetRect(x, y3, y2, y4, z * 2.5f), paintBlur)
                paint.style = Paint.Style.FILL
                paint.setColor(Color.WHITE)
                cv.drawRect(drawHistogramRectGetRect(x, y3, y2, y4, z * 2.5f), paint)

                // With rangePoint 10 and base 4 from drawHistogram, num runs 9 to 15, so lines
                // fall at y+9z to y+15z. The middle one, 12, lands on the curve's zero baseline,
                // y+12z.
                val intervalBase = base + rangePoint + 1
                val start = rangePoint - 1
                // the middle line is drawn in red
                val middle = (start + intervalBase) / 2
                for (num in start..intervalBase) {
                    if (num == middle) {
                        paint.setColor(Color.RED)
                    } else
                        paint.setColor(Color.GRAY)
                    cv.drawLine(x, y + num * z, y2, y + num * z, paint)
                }
            }
        }

        /**
         * Scores above 31000 in magnitude are ignored. An empty list returns (Int.MAX_VALUE,
         * -Int.MAX_VALUE).
         */
        private fun drawHistogramMinAndMax(list_score: StackMoves): Pair<Int, Int> {
            var max = -Int.MAX_VALUE
            var min = Int.MAX_VALUE
            for (i in 0 until list_score.size()) {

                val score = list_score.getAt(i).score
                if (abs(score) > 31000) continue
                if (score > max) max = score
                if (score < min) min = score
            }
            return Pair(min, max)
        }

        private fun drawHistogramPoints(y_pieno: Float, y : Float, view: Drawer, x: Float, x2: Float, list_score: StackMoves, y2: Float, cv: Canvas, paintBlur: Paint, paintSimple: Paint, radius: Float, cursor: Int) {
            view.apply {
                val (min, max) = drawHistogramMinAndMax(list_score)
                // Takes the extreme with the larger magnitude and keeps its sign, which abs drops
                // later. Zero becomes 1 so an all-zero list doesn't divide by zero.
                var absMax = if (max > abs(min)) max else min
                if (absMax == 0) absMax = 1


                val maxY = y_pieno - y
                paint.style = Paint.Style.FILL
                paint.setColor(Color.BLACK)
                val coord = ArrayList<CoordScore>()
                // x is the right edge and x2 the left, as drawHistogram passes them. Points
                // therefore start at the left edge, and the last one sits one step short of the
                // right edge.
                val maxXx2 = (x - x2) / list_score.size()

                var score = 0
                for (i in 0 until list_score.size()) {

                    val inter = list_score.getAt(i).score
                    // An out-of-range score repeats the previous plotted value, which starts at 0.
                    if (abs(inter) < 31000) {
                        score = inter
                    }
                    // The percentage is computed in integers first, then scaled to maxY. For
                    // example, score 150 with absMax 300 gives 15000/300 = 50, so the point sits
                    // half of maxY from the baseline. Positive scores move up, others down.
                    val posScore = (abs((score * 100 / absMax * maxY / 100))) * when {
                        score > 0 -> -1
                        else -> 1
                    }

                    val intX = x2 + i * maxXx2
                    val intY = y2 + posScore

                    coord.add(CoordScore(intX, intY, score))
                }
                val maxCurve = coord.size - 1
                for (i in 0..maxCurve) {
                    // Each segment joins point i to point i+1, drawn blurred and then plain over
                    // it.
                    if (i == maxCurve) break;
                    cv.drawLine(coord[i].x, coord[i].y, coord[i + 1].x, coord[i + 1].y, paintBlur)
                    cv.drawLine(coord[i].x, coord[i].y, coord[i + 1].x, coord[i + 1].y, paintSimple)
                }
                // The point at cursor is drawn red at double radius. A cursor outside the list
                // highlights no point.
                for ((idx, i) in coord.withIndex()) {
                    var radiusPinPoint = radius
                    paint.setColor(Color.BLACK)
                    if (idx == cursor) {
                        paint.setColor(Color.RED)
                        radiusPinPoint *= 2
                    }
                    cv.drawCircle(i.x, i.y, radiusPinPoint, paint)
                    cv.drawCircle(i.x, i.y, radiusPinPoint, paint)

                }
            }
        }

        /**
         * Builds new paints on each call, plain first and blurred second. The blurred paint copies
         * the plain one, then uses an eighth-cell stroke and a blur mask.
         */
        fun getPaints(): Pair<Paint, Paint> {
            val paintSimple1 = Paint().apply {
                isAntiAlias = true
                isDither = true
                alpha = 248
                strokeWidth = 2f
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
            }

            val paintBlur = Paint().apply {
                set(paintSimple1)
                alpha = 235
                strokeWidth = SIZE_CELL / 8f
                maskFilter = BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)
            }

            return Pair(paintSimple1, paintBlur)
        }
    }

    private var viewHistogram: Boolean = true

    fun setViewHistogram(viewHistogram: Boolean) {
        this.viewHistogram = viewHistogram
        invalidate()
    }

    /**
     * Moves the cursor to the newest entry. An empty stack gives -1, so nothing is highlighted.
     */
    fun setScoreList(movesStack: StackMoves) {
        scoreList = movesStack
        scoreIndex = movesStack.size() - 1
        invalidate()
    }

    fun setScoreListCursor(cursor: Int) {
        scoreIndex = cursor
        invalidate()
    }


    private var scoreIndex: Int = 0

    /**
     * -1 selects board0 on the next draw. setImage doesn't invalidate, so a new image appears only
     * at the next redraw.
     */
    private var image: Int = -1

    fun setImage(image: Int) {
        this.image = image
    }

    private val paint = Paint()

    private var scoreList = StackMoves()

    var e: Int = 0
        private set

    private var PRINTLINE: List<IconHintObject.FromToText> = ArrayList()

    fun drawArrow(list: List<IconHintObject.FromToText>) {
        PRINTLINE = list
        invalidate()
    }

    fun clear() {
        PRINTLINE = ArrayList()
        arrowFromToValue = null
        invalidate()
    }

    private var arrowFromToValue: ArrowFromToValue? = null

    private fun drawArrow(cv: Canvas, _from: String, to: String, textFrom: String, textTo: String, linea: Int, linea2: Int, frecciaLunga: Float, paintSimple: Paint, paintBlur: Paint) {
        paintSimple.setColor(linea)
        paintBlur.setColor(linea)
        // Flips the index through 63 and converts it to 1-based row and column. Index 0 gives row
        // 8, column 8, centred at (7.5, 8.5) cells. These coordinates are not offset by KX_board.
        val from = 63 - Utility.decodePos(_from)
        val dest = 63 - Utility.decodePos(to)
        val valoreInizio = 8 - from / 8
        val valoreInizio2 = 8 - from % 8
        val valoreFine = 8 - dest / 8
        val valoreFine2 = 8 - dest % 8
        var x = valoreInizio2 * SIZE_CELL - SIZE_CELL / 2f
        var y = valoreInizio * SIZE_CELL + SIZE_CELL / 2f
        var x1 = valoreFine2 * SIZE_CELL - SIZE_CELL / 2f
        var y1 = valoreFine * SIZE_CELL + SIZE_CELL / 2f

        val paint = Paint().apply {
            color = linea
            style = Paint.Style.FILL
            strokeWidth = 10f
            alpha = 255
        }

        val diffX = x1 - x
        val diffY = y1 - y
        val dx = diffX * diffX
        val dy = diffY * diffY
        // alpha is the share of the squared length lying along x. The tip is pulled back by
        // SIZE_CELL/frecciaLunga, split by alpha and 1 - alpha. A horizontal arrow with 3.5 loses
        // SIZE_CELL/3.5 in x; a diagonal loses SIZE_CELL/7 on each axis.
        val alpha: Float = (100 * dx / (dx + dy)) / 100f
        val sgnx = SIZE_CELL / frecciaLunga * alpha
        val sgny = SIZE_CELL / frecciaLunga * (1 - alpha)

        when {
            y > y1 -> y1 += sgny
            y < y1 -> y1 -= sgny
        }
        when {
            x < x1 -> x1 -= sgnx
            x > x1 -> x1 += sgnx
        }

        cv.drawLine(x, y, x1, y1, paintSimple)
        cv.drawLine(x, y, x1, y1, paintBlur)
        // the arrow head follows the direction of the unshortened line
        val angle = atan2(diffY, diffX)
        // Adds two 50-pixel barbs at ±135 degrees from the line's direction, blurred first and
        // plain on top.
        cv.drawLine(x1, y1, (x1 + 50.0 * cos(angle + PI * 0.75)).toFloat(), (y1 + 50.0 * sin(angle + PI * 0.75)).toFloat(), paintBlur)
        cv.drawLine(x1, y1, (x1 + 50.0 * cos(angle - PI * 0.75)).toFloat(), (y1 + 50.0 * sin(angle - PI * 0.75)).toFloat(), paintBlur)


        cv.drawLine(x1, y1, (x1 + 50.0 * cos(angle + PI * 0.75)).toFloat(), (y1 + 50.0 * sin(angle + PI * 0.75)).toFloat(), paintSimple)
        cv.drawLine(x1, y1, (x1 + 50.0 * cos(angle - PI * 0.75)).toFloat(), (y1 + 50.0 * sin(angle - PI * 0.75)).toFloat(), paintSimple)

        paint.setColor(linea2)
        // The start text moves 110 pixels left for squares starting with g, h or i, and 60 pixels
        // right otherwise.
        if (_from.startsWith("g") || _from.startsWith("h") || _from.startsWith("i"))
            x -= 110f
        else x += 60f

        if (textFrom.isNotEmpty()) {
            paint.textSize = 80f
            cv.drawText(textFrom, x + 20, y - 20, paint)
        }
        if (textTo.isNotEmpty()) {
            paint.textSize = 80f
            cv.drawText(textTo, x1, y1, paint)
        }
    }

    private fun setImageBoard(mCanvas: Canvas) {
        val r = resources
        var bmp: Bitmap
        val x = KX_board + SIZE_CELL * 10f - SIZE_CELL / 2f
        val y = (KY_board + SIZE_CELL * 9f) - SIZE_CELL / 2f

        if (image == -1) image = R.drawable.board0
        // If loading fails, board0 is drawn and stored in image, so later frames use it directly.
        try {
            bmp = r.getDrawable(image).toBitmap()
        } catch (e: Exception) {
            image = R.drawable.board0
            bmp = r.getDrawable(R.drawable.board0).toBitmap()
        }
        mCanvas.drawBitmap(bmp, null, Rect(KX_board + SIZE_CELL.toInt() - SIZE_CELL.toInt() / 2, KY_board + SIZE_CELL.toInt() - SIZE_CELL.toInt() / 2, (x + SIZE_CELL - SIZE_CELL.toInt()).toInt(), y.toInt()), paint)
    }

    /**
     * Fills alternate cells. Even i fills rows 2, 4, 6 and 8. Odd i fills rows 1, 3, 5 and 7,
     * reached as even j shifted down one row. For example, i = 3, j = 2 fills row 3.
     */
    private fun drawCase(cv: Canvas) {
        for (i in 0 until 9) {
            for (j in 0 until 9) {
                val startX = KX_board + SIZE_CELL * i + SIZE_CELL / 2f
                val startY = KX_board + SIZE_CELL * j + SIZE_CELL / 2f

                if (i == 1 || j == 0 || i % 2 != 0 || j % 2 != 0) {
                    if (i % 2 != 0 && j != 8 && j % 2 == 0) {
                        cv.drawRect(startX, startY + SIZE_CELL, startX + SIZE_CELL, startY + SIZE_CELL * 2f, paint)
                    }
                } else cv.drawRect(startX, startY, startX + SIZE_CELL, startY + SIZE_CELL, paint)
            }
        }
    }

    /**
     * Draws nine lines each way, one cell apart, from half a cell to 8.5 cells past KX_board and
     * KY_board.
     */
    private fun drawLineXY(cv: Canvas) {

        val xx = KX_board + SIZE_CELL / 2f
        val xy = (KY_board + SIZE_CELL * 9f) - SIZE_CELL / 2f
        val xx1 = (KX_board + SIZE_CELL * 9f) - SIZE_CELL / 2f
        val xy1 = KY_board + SIZE_CELL / 2f
        paint.setColor(Color.BLACK)
        paint.alpha = 100
        for (j in 0..8) {
            cv.drawLine(xx, KY_board + SIZE_CELL * j + SIZE_CELL / 2f, xx1, KY_board + SIZE_CELL * j + SIZE_CELL / 2f, paint)
        }

        for (j in 0..8) {
            val px = (KX_board + SIZE_CELL * j) + SIZE_CELL / 2f
            cv.drawLine(px, xy1, px, xy, paint)
        }
    }

    private fun drawCoord(cv: Canvas) {
        if (show_coordinates) {

            val left = KX_board + SIZE_CELL / 2f
            val bottom = (KY_board + SIZE_CELL * 9) - SIZE_CELL / 2f
            val xLetter   = if (whiteDown)  arrayOf("A", "B", "C", "D", "E", "F", "G", "H") else  arrayOf("H", "G", "F", "E", "D", "C", "B", "A")
            val yNumber =   if (whiteDown)
                (8 downTo 1).asSequence()
            else (1..8).asSequence()
            paint.setColor(Color.WHITE);
            for ((idx, i) in (1..8).withIndex()) {
                cv.drawText("" + yNumber.elementAt(idx), left, KY_board + SIZE_CELL * i + SIZE_CELL / 4f, paint);
            }
            for (i in 0..7) {
                cv.drawText(xLetter[i], KX + SIZE_CELL * i + SIZE_CELL / 2f, bottom + SIZE_CELL / 2f, paint);
            }
        }
    }

    /**
     * Every step changes the shared paint, so order matters. drawCoord relies on the text size and
     * bold typeface set here.
     */
    override fun onDraw(cv: Canvas) {
        super.onDraw(cv)

        try {
            val (paintSimple, paintBlur) = getPaints()

            // With SIZE_CELL 100, KX_board is KX - 50. The grid starts half a cell past KX_board,
            // so it begins exactly at KX.
            KY_board = KY - SIZE_CELL.toInt() / 2
            KX_board = KX - SIZE_CELL.toInt() / 2

            // A transparent fill clears the previous frame before the board bitmap is drawn.
            cv.drawColor(Color.TRANSPARENT)

            setImageBoard(cv)

            paint.setColor(Color.WHITE)
            paint.textSize = SIZE_CELL / 3.1f
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.strokeWidth = SIZE_CELL * 10 / 216f
            paint.color = Color.GRAY
            paint.alpha = 180

            drawCase(cv)
            drawLineXY(cv)

            drawHistogram(cv, scoreList, scoreIndex, paintSimple, paintBlur)

            drawCoord(cv)

            // Restores full opacity; setImageBoard draws the next frame's bitmap with this paint.
            this.paint.alpha = 255

            PRINTLINE.forEach { p ->
                drawArrow(cv, p.from, p.to, p.text, "", p.color, p.color, 3.5f, paintSimple, paintBlur)
            }
            arrowFromToValue?.let {
                drawArrow(cv, it.from, it.to, "", it.value, TheColor.BLUE.color, TheColor.BLUE.color, 1.5f, paintSimple, paintBlur)
            }
        } catch (e: Exception) {
            // a frame that fails to draw is skipped
        }
    }

    /**
     * With SIZE_CELL 100 and KY_board 50, y = 900 and z = 12.5, so y2 = 1025 and y3 = 1075. The
     * baseline is at 1050, and the largest score lies 50 from it.
     */
    private fun drawHistogram(cv: Canvas, list: StackMoves, cursor: Int, paintSimple: Paint, paintBlur: Paint) {
        if (!viewHistogram) return

        val x = KX_board + SIZE_CELL / 2f
        val x2 = SIZE_CELL * 9 - SIZE_CELL / 2f
        val radius = SIZE_CELL / 15
        val y = SIZE_CELL * 8 + KY_board + KY_board
        val z = SIZE_CELL / 8
        val y2 = y + 10 * z
        val y3 = y + 14 * z
        drawHistogramRect(z, paintBlur, paintSimple, cv, this, 10, 4, x, y, x2, y2, y3)
        drawHistogramPoints(y3, y2, this, x2, x, list, y2 + 2 * z, cv, paintBlur, paintSimple, radius, cursor)
    }
}
