/*
 * Saves two positions under random UUIDs in FenPositionDB and reads them back. getNext returns
 * them in saving order, then returns null once after the last, then starts again from the first.
 * delete reports whether it removed anything, and read gives "" for an id that is no longer
 * stored.
 */
package com.github.torrozo.chess_master.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FenPositionDBTest {
    private val db = FenPositionDB(RuntimeEnvironment.getApplication())
    private val first = UUID.randomUUID()
    private val second = UUID.randomUUID()

    private fun saveTwo() {
        db.append(first, "8/8/8/8/8/8/8/K6k w - - 0 1", "kings")
        db.append(second, "8/8/8/8/8/8/8/KQ5k w - - 0 1", "queen")
    }

    @Test
    fun getNextCyclesInSavingOrder() {
        saveTwo()
        assertEquals(FenPositionDB.FenPosition(first, "8/8/8/8/8/8/8/K6k w - - 0 1", "kings"), db.getNext())
        assertEquals("queen", db.getNext()?.description)
        // The null marks the end of one pass, and the following call wraps around to the first
        // position.
        assertNull(db.getNext())
        assertEquals(first, db.getNext()?.id)
    }

    @Test
    fun deleteRemovesOnlyThatPosition() {
        saveTwo()
        assertTrue(db.delete(first))
        // A second delete of the same id finds nothing and returns false.
        assertFalse(db.delete(first))
        assertEquals("", db.read(first))
        assertEquals("8/8/8/8/8/8/8/KQ5k w - - 0 1", db.read(second))
        assertEquals(second, db.getNext()?.id)
        assertNull(db.getNext())
    }
}
