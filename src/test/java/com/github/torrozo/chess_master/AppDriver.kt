package com.github.torrozo.chess_master

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.github.torrozo.chess_master.utility.ADmob
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Base of the job tests: drives the real MainActivity under Robolectric as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
abstract class AppDriver {
    /**
     * Kept so a test can pause, stop or destroy the activity and then call start() again.
     */
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity

    fun start(): MainActivity {
        // setup() runs create, start and resume; the idle() after it runs what those steps posted
        // to the main looper.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        return activity
    }

    @After
    fun resetShared() {
        // the companion objects outlive an activity: put back what a test may have changed
        ADmob.adMobEnable = true
        MainActivity.setIsAnalyzer(false)
        MainActivity.setAnalyzeStopping(false)
    }

    /** Runs the main looper, animations and engine replies included, for `ms` of clock time. */
    fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The view of a square by its app name ("e1" is e2). */
    fun square(name: String): View = activity.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))

    fun tap(name: String) {
        // Only ACTION_DOWN is sent, at (1, 1) inside the square; no ACTION_UP follows.
        square(name).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle()
    }

    /** Taps `from` then `to` (app names) and lets the animation and the engine's reply finish. */
    fun move(from: String, to: String) {
        tap(from)
        tap(to)
        // 3000 ms covers the move animation and the engine's reply; a shorter idle can leave the
        // reply unplayed.
        idle(3000)
    }

    fun fen(): String = activity.gameBean.fen

    fun title(): String = activity.supportActionBar?.title.toString()

    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** New game (menu, confirmed), the position loaded as the setup buttons load theirs, boxes ticked, OK. */
    fun setup(fen: String, vararg boxes: Int) {
        menu(R.id.action_new_game)
        pressDialog()
        // init(fen) is called before the boxes are ticked, so the ticked options apply to the
        // loaded position.
        activity.init(fen)
        boxes.forEach { click(it) }
        click(R.id.button_ok)
        idle(3000)
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE …). */
    fun pressDialog(which: Int = AlertDialog.BUTTON_POSITIVE) {
        latestDialog().getButton(which).performClick()
        idle()
    }

    /** Types `text` into the EditText of the latest dialog (showEnterDialog) and presses OK. */
    fun answer(text: String) {
        (shadowOf(latestDialog()).view as EditText).setText(text)
        pressDialog()
    }

    /** Lets background threads (engine, hints) and their posted UI updates run until `done` holds (bounded). */
    fun waitFor(done: () -> Boolean) {
        // At most 300 rounds of 50 ms sleep plus 50 ms looper time. It returns quietly if `done`
        // never holds, so callers assert the condition again afterwards.
        repeat(300) { if (done()) return; Thread.sleep(50); idle(50) }
    }
}
