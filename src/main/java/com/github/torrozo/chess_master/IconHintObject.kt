/*
 * Rates the move just played against engine scores for the candidate moves and places a matching
 * annotation icon on the board. calculateIconHintThreadSafe starts a background thread that asks
 * the engine for per-move scores at increasing depths and stores the latest text in
 * MainActivity.iconHnt.iconHintList. showIconHint stops that thread, compares the played move's
 * score with the average and calls drawIcon. The runCalculateHintIcon flag and the single-permit
 * semaphore are shared between the calling thread and the worker: the flag asks the worker to
 * quit, and the worker holds the permit while it runs so scorePerMovesStop can wait for it.
 * Nothing happens while mainActivity.showAnnotation is false.
 */
package com.github.torrozo.chess_master

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import com.github.torrozo.chess_master.utility.Utility
import java.util.concurrent.Semaphore
import kotlin.math.abs

object IconHintObject {
    /**
     * Set before a worker starts, cleared to ask it to stop, and also cleared by the worker when
     * it ends.
     */
    private var runCalculateHintIcon = false
    private var calculateIconHintDepth = 0
    /**
     * Starts with no permits; init adds one, so it acts as a lock the worker holds for its whole
     * run.
     */
    val semaphoreIconHintRun = Semaphore(0)

    init {
        semaphoreIconHintRun.release()
    }

    fun calculateIconHintThreadSafe(mainActivity: MainActivity) {
        if (!mainActivity.showAnnotation) return

        scorePerMovesStop(mainActivity)

        // Must be true before the thread starts, otherwise the worker's loop breaks on its first
        // check.
        runCalculateHintIcon = true
        _calculateIconHintThread(mainActivity)
    }

    fun scorePerMovesStop(mainActivity: MainActivity) {
        if (!mainActivity.showAnnotation) return
        if (!runCalculateHintIcon) return
        // Cleared first so the worker leaves its loop and drops any result still being computed.
        runCalculateHintIcon = false

        mainActivity.cinnamonEngine.score_per_moves_stop()
        //wait run
        while (true) {
            // Taking and at once returning the permit only succeeds when no worker holds it, so
            // this polls every millisecond until the worker has released it.
            if (semaphoreIconHintRun.tryAcquire()) {
                semaphoreIconHintRun.release()
                break
            }
            Thread.sleep(1)
        }
    }


    private fun drawIcon(mainActivity: MainActivity, target: String, icon: IconHintEnum) {
        // Example: pos 0 gives rowQ 8 and colQ 8, so x is 7.5 cells and y 8.5 cells before the
        // 64-pixel offsets below.
        val pos = 63 - Utility.decodePos(target)
        val humanBlack = mainActivity.gameBean.humanBlack
        val rowQ = 8 - pos / 8
        val colQ = 8 - pos % 8
        val col = MainActivity.SIZE_CELL * colQ
        var x = col - MainActivity.SIZE_CELL / 2f
        var y = MainActivity.SIZE_CELL * rowQ + MainActivity.SIZE_CELL / 2f
        // The icon sits 64 pixels below the computed point when humanBlack, above it otherwise.
        y = if (humanBlack)
            y + 64
        else
            y - 64

        // Targets whose text starts with g, h or i are moved 64 pixels left.
        x = if (target.startsWith("g") || target.startsWith("h") || target.startsWith("i")) {
            x - 64
        } else
            x


        val r = when (icon) {
            IconHintEnum.BRILLIANT -> R.drawable.brilliant
            IconHintEnum.GOOD -> R.drawable.good
            IconHintEnum.INTERESTING -> R.drawable.interesting_move
            IconHintEnum.DUBIOUS -> R.drawable.dubious_move
            IconHintEnum.MISTAKE -> R.drawable.mistake
            IconHintEnum.BLUNDER -> R.drawable.blunder
            IconHintEnum.OPENBOOK -> R.drawable.openbook
        }
        val bitmap: Bitmap = mainActivity.resources.getDrawable(r).toBitmap()
        val pr = mainActivity.findViewById<ImageView>(R.id.iconHint)
        // Drawn at half size with a z of 120, above sibling views that have a lower z.
        pr.scaleX = .5f
        pr.scaleY = .5f
        pr.z = 120f
        pr.x = x
        pr.y = y

        pr.setImageBitmap(bitmap)
        pr.visibility = View.VISIBLE
    }

    /**
     * Each hint line has the form "move|score"; NO_SCORE means the move is not in the list.
     */
    fun iconHintScore(myMove: String): Int {
        // Returns the score of the first line whose move matches; lines without a bar are skipped,
        // and a score that is not an integer makes toInt throw.
        MainActivity.iconHnt.iconHintList.lines().filter { it.contains("|") }.forEach { sc ->
            val ss = sc.split("|")
            if (ss[0] == myMove) {
                return ss[1].toInt()
            }
        }
        return MainActivity.NO_SCORE
    }

    fun showIconHint(mainActivity: MainActivity, appMove: String) {
        val myMove = Utility.add1(appMove)
        if (mainActivity.showAnnotation) {
            scorePerMovesStop(mainActivity)

            //get lowest score
            var len = 0
            var lowest = 99999999999.0
            MainActivity.iconHnt.iconHintList.lines().filter { it.contains("|") }.forEach { sc ->
                val ss = sc.split("|")
                if (ss[1].toDouble() < lowest)
                    lowest = ss[1].toDouble()
                len++
            }

            // With fewer than two scored moves there is nothing to compare, so no icon is drawn.
            if (len > 1) {
                val lowestAbs = abs(lowest)
                var myScore = 0.0
                var total = 0.0
                MainActivity.iconHnt.iconHintList.lines().filter { it.contains("|") }.forEach { sc ->
                    val ss = sc.split("|")
                    // Shifting by the absolute lowest score turns a negative lowest into zero:
                    // scores 10, -20 and 30 become 30, 0 and 50, with a total of 80 and an average
                    // of about 26.7, so a move at 50 gives per about 187 and BRILLIANT.
                    val v = ss[1].toDouble() + lowestAbs
                    total += v
                    if (ss[0] == myMove) {
                        // This return is non-local: it leaves showIconHint without drawing
                        // anything when the played move equals targetHint.
                        if (myMove == MainActivity.iconHnt.targetHint) {
                            MainActivity.iconHnt.targetHint = ""
                            return
                        }
                        myScore = v
                    }
                }
                val average = total / len
                // A move missing from the list keeps myScore at 0, which gives per 0 and BLUNDER
                // unless the average is 0.
                val per = if (average == 0.0) 100.0 else myScore * 100 / average
                val ihe = when {
                    per < 49 -> IconHintEnum.BLUNDER
                    per < 89 -> IconHintEnum.MISTAKE
                    per < 109 -> IconHintEnum.DUBIOUS
                    per < 129 -> IconHintEnum.INTERESTING
                    per < 149 -> IconHintEnum.GOOD
                    else -> IconHintEnum.BRILLIANT
                }
                // Characters 2 and 3 of the move string go through Utility.minus2 and become the
                // square for the icon.
                val s = myMove.substring(2, 4)
                drawIcon(mainActivity, Utility.minus2(s), ihe)
                MainActivity.iconHnt.targetHint = ""
            }
        }
    }


    private fun _calculateIconHintThread(mainActivity: MainActivity) {
        if (!mainActivity.showAnnotation) return
        // Both shared hint fields are cleared before the worker starts, so showIconHint never
        // reads scores from an earlier position.
        MainActivity.iconHnt.targetHint = ""
        MainActivity.iconHnt.iconHintList = ""
        var ref = 1
        Thread {
            semaphoreIconHintRun.acquire()
            // Depths 1 through 59 are tried in order, and each result replaces the previous list.
            while (ref < 60) {
                if (!runCalculateHintIcon)
                    break

                val s = mainActivity.cinnamonEngine.score_per_moves(mainActivity.gameBean.fen, ref)

                // A result that arrives after a stop request is discarded.
                if (runCalculateHintIcon) {
                    MainActivity.iconHnt.iconHintList = s
                }

                calculateIconHintDepth = ref
                ref++
                if (".*(?s).*\\|[-]?3.....*(?s).*".toRegex().matches(s)) {
                    runCalculateHintIcon = false
                    break
                }
            }
            runCalculateHintIcon = false
            // Returning the permit lets a waiting scorePerMovesStop finish.
            semaphoreIconHintRun.release()
        }.start()
    }


    data class FromToText(
        val from: String,
        val to: String,
        val text: String,
        val color: Int,
    )
}
