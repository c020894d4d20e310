/*
 * Checks that get_int parses list preferences stored as strings, falling back to the default when
 * the string is not a number or the key is missing, and also reads a value stored as an Int.
 * Checks that get_boolean returns the stored value or the default.
 */
package com.github.torrozo.chess_master.utility

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilityPreferencesTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun intsAreReadFromListPreferenceStrings() {
        // commit writes synchronously, so the values are present before the reads below.
        prefs.edit().putString("level", "1000").putString("cpu", "x").putInt("pieces_layout2", 4).commit()
        assertEquals(1000, Utility.get_int(prefs, "level", 400))
        // "x" does not parse, so the default 1 comes back.
        assertEquals(1, Utility.get_int(prefs, "cpu", 1))
        assertEquals(4, Utility.get_int(prefs, "pieces_layout2", 16))
        assertEquals(16, Utility.get_int(prefs, "hash_table_size", 16))
    }

    @Test
    fun booleansFallBackToTheDefault() {
        prefs.edit().putBoolean("ponder", true).commit()
        assertEquals(true, Utility.get_boolean(prefs, "ponder", false))
        assertEquals(false, Utility.get_boolean(prefs, "show_graph", false))
    }
}
