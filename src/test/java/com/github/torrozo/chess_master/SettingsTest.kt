/*
 * Drives the Settings screen the way a user would: it opens the screen from MainActivity's menu,
 * changes list and checkbox preferences in its preference fragment, leaves the screen, and then
 * checks the values MainActivity holds. openSettings stores the started Intent in request and the
 * built activity in settings. back needs both of these, so every back call must come after an
 * openSettings call. back passes the result code and intent of Settings to MainActivity through
 * the Robolectric shadow. That is how the result arrives here, since there is no real activity
 * stack.
 */
package com.github.torrozo.chess_master

import android.content.Intent
import android.view.WindowManager
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings: started from MainActivity's menu, changed on its screen, applied on return. */
class SettingsTest : AppDriver() {
    lateinit var settings: Settings
    lateinit var request: Intent

    /**
     * The intent is taken from the shadow's next activity started for result, so the assertion
     * fails unless the menu item launches Settings that way. Settings is built from that same
     * intent, and idle lets the fragment attach before findFragmentById looks it up.
     */
    private fun openSettings(): PreferenceFragmentCompat {
        menu(R.id.action_settings)
        request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings::class.java.name, request.component!!.className)
        settings = Robolectric.buildActivity(Settings::class.java, request).setup().get()
        idle()
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /** Picks `value` in a list preference as a tap on that entry does. */
    private fun PreferenceFragmentCompat.choose(key: String, value: String) {
        val list = findPreference<ListPreference>(key)!!
        // The value is stored only when callChangeListener accepts it, just as a tap does. A
        // listener that refuses leaves the old value in place.
        if (list.callChangeListener(value)) list.value = value
    }

    /**
     * Each key gets one click, which flips its current value. The expected list in assertApplied
     * holds the flipped values.
     */
    private fun PreferenceFragmentCompat.tick(vararg keys: String) =
        keys.forEach { findPreference<CheckBoxPreference>(it)!!.performClick() }

    /** Back (or the action bar's up arrow) on the Settings screen, its result handed to MainActivity. */
    private fun back(up: Boolean = false) {
        if (up) shadowOf(settings).clickMenuItem(android.R.id.home) else settings.onBackPressed()
        idle()
        // If the screen does not finish on back or up, the test fails here, before any result is
        // handed over.
        assertTrue(settings.isFinishing)
        shadowOf(activity).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        idle()
    }

    /**
     * show_graph is read through reflection with isAccessible set. keep_screen_on is checked
     * through the window's FLAG_KEEP_SCREEN_ON flag rather than through a field.
     */
    private fun assertApplied() {
        assertEquals(1500, activity.level_time)
        assertEquals("Cinnamon", activity.engine)
        assertEquals(2, activity.cpu)
        assertEquals(64, activity.getHashSize())
        val graph = MainActivity::class.java.getDeclaredField("show_graph").apply { isAccessible = true }
        // In Kotlin, the infix and binds tighter than !=, so this is true exactly when the flag
        // bit is set.
        val keepOn = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertEquals(
            listOf(true, false, false, true, false, true, false, false, false, true),
            listOf(activity.ponder, activity.sound, activity.show_move, activity.showAnnotation, graph.get(activity),
                MainActivity.show_coordinates, activity.three_move_repetition, activity.draw_on_repetition,
                activity.rotate_pieces_on_2_player, keepOn))
    }

    /**
     * The same values are asserted twice: once right after returning, and again in a new activity,
     * which proves they were stored and then read back at start.
     */
    @Test
    fun everyPreferenceIsAppliedOnReturnAndReadOnTheNextStart() {
        start()
        openSettings().run {
            choose("level", "1500")
            choose("engine", "Cinnamon")
            choose("cpu", "2")
            choose("hash_table_size", "64")
            tick("ponder", "the_sound", "show_move", "show_annotation", "show_graph", "show_coordinates",
                "three_move_repetition", "draw_on_repetition", "rotate_pieces_on_2_player", "keep_screen_on")
        }
        back()
        assertApplied()
        // Choosing two CPUs together with ponder gives the single combined warning, not the two
        // separate ones.
        assertEquals(activity.getString(R.string.using_many_cpu_ponder), ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
        // show_coordinates lives on MainActivity itself and outlives the destroyed instance.
        // Resetting it to false means the second check can only pass if the value is read again
        // from the preferences.
        MainActivity.show_coordinates = false
        start()
        assertApplied()
    }

    /**
     * Each change triggers its own toast only when it is made. The last round trip makes no
     * change, and the toast count must stay the same.
     */
    @Test
    fun eachBatteryWarningIsShownOnce() {
        start()
        openSettings().choose("cpu", "2")
        back()
        assertEquals(activity.getString(R.string.using_many_cpu), ShadowToast.getTextOfLatestToast())
        openSettings().tick("ponder")
        // up = true goes through the home menu item, which covers the action bar arrow as well as
        // the back key.
        back(up = true)
        assertEquals(activity.getString(R.string.using_ponder), ShadowToast.getTextOfLatestToast())
        val shown = ShadowToast.shownToastCount()
        openSettings()
        back()
        assertEquals(shown, ShadowToast.shownToastCount())
    }
}
