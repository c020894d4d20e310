/*
 * Checks that the app starts on the standard position with white to move. It also checks that
 * every id pinned in res/values/public.xml matches both the R class field and the runtime resource
 * lookup.
 */
package com.github.torrozo.chess_master

import com.github.torrozo.chess_master.utility.Utility
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class StartTest : AppDriver() {

    @Test
    fun startShowsTheStartPositionAndTheSideToMove() {
        start()
        assertEquals(MainActivity.START_POS, fen())
        // Board index 0 is a8, so the first eight entries are black's back rank and the last eight
        // are white's.
        assertEquals("rb,nb,bb,qb,kb,bb,nb,rb", Utility.boardArray.take(8).joinToString(","))
        assertEquals("rw,nw,bw,qw,kw,bw,nw,rw", Utility.boardArray.takeLast(8).joinToString(","))
        assertEquals(activity.getString(R.string.side_to_move) + " " + activity.getString(R.string.white), title())
    }

    @Test
    fun everyPinnedResourceKeepsItsRJavaValue() {
        start()
        val pin = Regex("""<public type="(\w+)" name="(\w+)" id="0x(\w+)"/>""")
        val pins = pin.findAll(File("src/main/res/values/public.xml").readText()).toList()
        for (m in pins) {
            val (type, name, id) = m.destructured
            val field = Class.forName("com.github.torrozo.chess_master.R\$$type").getField(name).getInt(null)
            // The hex id is parsed as a Long and then narrowed, so an id with its top bit set
            // still parses.
            assertEquals("$type/$name", id.toLong(16).toInt(), field)
            assertEquals("$type/$name", field, activity.resources.getIdentifier(name, type, activity.packageName))
        }
    }
}
