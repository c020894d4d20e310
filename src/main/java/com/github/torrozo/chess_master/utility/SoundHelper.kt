/*
 * Plays game sound effects through one SoundPool. When the activity's sound setting is off, some
 * events show a toast instead. initSound must run before any play call, because it builds the pool
 * and fills the table that playSound1 indexes by SoundEnum value.
 */
package com.github.torrozo.chess_master.utility

import android.media.SoundPool

import com.github.torrozo.chess_master.MainActivity
import com.github.torrozo.chess_master.R

object SoundHelper {
    private var soundPool: SoundPool? = null
    /**
     * Holds SoundPool sample IDs by SoundEnum value. The 20 slots cover the highest value, 10.
     */
    private val sounds = IntArray(20)

    fun initSound(m: MainActivity) {
        // Up to five sounds play at once; beyond that, priority decides which streams keep
        // playing.
        soundPool = SoundPool.Builder().setMaxStreams(5).build()

        sounds[SoundEnum.MOVE.value] = soundPool!!.load(m, R.raw.woodthunk, 1) // moving piece
        sounds[SoundEnum.CAPTURE.value] = soundPool!!.load(m, R.raw.capture, 1) // take piece
        sounds[SoundEnum.GONG.value] = soundPool!!.load(m, R.raw.gong, 1) // Gong
        // This one sample also serves ERROR_NO_POPUP, which uses the same slot.
        sounds[SoundEnum.ERROR.value] = soundPool!!.load(m, R.raw.error, 1) // error
        sounds[SoundEnum.CHECK.value] = soundPool!!.load(m, R.raw.check_voice, 1) // check
        sounds[SoundEnum.CHECK_MATE.value] = soundPool!!.load(m, R.raw.checkmate_voice, 1) // check mate
        sounds[SoundEnum.SOLVED.value] = soundPool!!.load(m, R.raw.solved, 1) // solved
        sounds[SoundEnum.SCORE_WIN.value] = soundPool!!.load(m, R.raw.score_win, 1) // win
        sounds[SoundEnum.SCORE_LOSE.value] = soundPool!!.load(m, R.raw.score_loss, 1) // lost
        sounds[SoundEnum.DRAW.value] = soundPool!!.load(m, R.raw.draw, 1) // draw
    }

    fun playSound1(i: Int, priority: Int = 1) {
        // Plays with full volume on both channels, no loop and normal rate; soundPool!! throws if
        // initSound has not run.
        soundPool!!.play(sounds[i], 1f, 1f, priority, 0, 1f)
    }

    fun playSound(m: MainActivity, i: SoundEnum) {
        val isSound = m.sound

        // With sound off, checkmate, check, error and solved fall back to a toast. ERROR_NO_POPUP
        // and the other events stay silent.
        when (i) {
            SoundEnum.CHECK_MATE -> {
                if (isSound)
                    // Priority 12 outranks the priority 1 that every other sound uses.
                    playSound1(i.value, 12)
                else {
                    val str = m.getString(R.string.check_mate)
                    m.doToast(str)
                }
            }

            SoundEnum.CHECK -> {
                if (isSound)
                    playSound1(i.value, 1)
                else {
                    val str = m.getString(R.string.check)
                    m.doToastShort(str)
                }
            }

            SoundEnum.ERROR_NO_POPUP -> if (isSound)
                playSound1(i.value, 1)

            SoundEnum.ERROR -> {
                if (isSound)
                    playSound1(i.value, 1)
                else {
                    val str = m.getString(R.string.wrong_move)
                    m.doToastShort(str)
                }
            }

            SoundEnum.SOLVED -> {
                if (isSound)
                    playSound1(i.value, 1)
                else {
                    val str = m.getString(R.string.solved)
                    m.doToastShort(str)
                }
            }

            else -> if (isSound)
                playSound1(i.value)
        }
    }
}
