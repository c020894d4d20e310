/*
 * Runs a background analysis loop that raises the search depth by one each pass and sends the
 * current FEN to the engine. It turns the principal variation of each matching "info depth" line
 * into numbered, colored from/to arrows for the activity's list and canvas. A semaphore that
 * starts with one permit paces the passes, and reset() must run first so the depth restarts at 1.
 */
package com.github.torrozo.chess_master

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.github.torrozo.chess_master.utility.Utility
import java.util.concurrent.Semaphore
import kotlin.random.Random

class Analyzer(val mainActivity: MainActivity) {
    /**
     * Per-square arrow colors, indexed through Utility.decodePos; each move copies its from-square
     * color onto its to-square, so one piece's successive moves share a color.
     */
    private var colorArrow = Array(64) { 0 }

    private var depth = 2
    var fen: String = ""
        private set

    fun startAnalyzer() {
        reset()
        val semaphore = Semaphore(0)
        semaphore.release()

        // Counts parsed moves across every line and is never reset; on each even count the move
        // label advances, so moves 1, 2, 3, 4 get labels 1, 2, 2, 3.
        var refCount = 1
        mainActivity.cinnamonEngine.stop()
        MainActivity.canvas!!.setViewHistogram(false)
        mainActivity.findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
        IconHintObject.scorePerMovesStop(mainActivity)
        MainActivity.old_use_ponder = mainActivity.gameBean.ponder
        mainActivity.clearAnalyzerList()
        mainActivity.ponder = false

        val regex = "info depth .*pv (.*)".toRegex()
        for (i in 0..63)
            colorArrow[i] = Color.argb(255, Random.nextInt(0, 255), Random.nextInt(0, 255), Random.nextInt(0, 255))
        Thread {
            val allFromToText = ArrayList<IconHintObject.FromToText>()
            while (MainActivity.isAnalyzer() && !MainActivity.getAnalyzeStopping() && depth < 94) {
                semaphore.acquire()
                depth++
                fen = mainActivity.gameBean.fen

                mainActivity.runOnUiThread {
                    mainActivity.writeHeader(mainActivity.getString(R.string.analyze_depth) + " " + depth)
                }

                // Searches one ply beyond the shown depth; after reset() sets 1, the first pass
                // shows depth 2 and searches 3.
                val s = mainActivity.engine_go(depth + 1, 0, fen)
                if (MainActivity.getAnalyzeStopping()) {
                    semaphore.release()
                    continue
                }

                // Output that never reached this depth is dropped, and the permit is returned so
                // the next pass can start.
                if (!s.contains(" depth $depth ")) {
                    semaphore.release()
                    continue
                }

                s.lines().filter { it.contains("info depth $depth ") }.forEach {
                    // Cleared for each line, so the arrows left on screen come from the last
                    // matching line.
                    allFromToText.clear()

                    val res = regex.find(it)
                    if (res != null) {
                        var iTo = 0
                        res.groupValues[1].trim().split(" ").forEach { move ->
                            if (!move.contains("@")) {
                                val iFrom = Utility.minus2(move.substring(0, 2))
                                val iT = Utility.minus2(move.substring(2, 4))
                                if (refCount++ % 2 == 0) iTo += 1
                                val color = colorArrow[Utility.decodePos(iFrom)]
                                colorArrow[Utility.decodePos(iT)] = color
                                allFromToText.add(IconHintObject.FromToText(iFrom, iT, (iTo + 1).toString(), color))
                            }
                        }
                    }

                    if (allFromToText.isNotEmpty()) {
                        mainActivity.setAnalyzerList(allFromToText)
                        MainActivity.canvas?.drawArrow(allFromToText)
                    }
                    semaphore.release()

                    // Also reports a mate for a five-character centipawn value starting with 3,
                    // such as "score cp -31234 ".
                    if (it.contains("score mate") || Regex(".*(?s).* score cp [-]?3.... .*(?s).*").matches(it)) {
                        mainActivity.doToastUI(mainActivity.getString(R.string.found_mate))
                    }
                }
            }
        }.start()
    }

    fun reset() {
        mainActivity.engine_stop()
        depth = 1
    }
}
