/*
 * Saves and reads chess games as rows of game_table through DBhelper. Each row is keyed by the
 * game's UUID as text and holds the game serialized to a text blob plus a millisecond date. Writes
 * go through upsert, which calls exists and then inserts or updates. Reads go through query for
 * whole tables or through read for a single value. Errors in the write and table-query paths are
 * logged and swallowed, so callers get no failure signal from them.
 */
package com.github.torrozo.chess_master.sql

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log

import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.sql.DatabaseStrings.BLOB
import com.github.torrozo.chess_master.sql.DatabaseStrings.DATE
import com.github.torrozo.chess_master.sql.DatabaseStrings.FEN_TABLE
import com.github.torrozo.chess_master.sql.DatabaseStrings.GAME_TABLE
import com.github.torrozo.chess_master.sql.DatabaseStrings.ID

import java.util.UUID

class DbManager(ctx: Context) {
    private val dbhelper: DBhelper = DBhelper(ctx)

    /**
     * The date is the current time unless updateDate is false. rename passes false so a renamed
     * game keeps its place in readLastGame. An empty name is stored as no_name.
     */
    fun upsert(pgnBean1: GameBean, updateDate: Boolean = true) {
        val db = dbhelper.writableDatabase
        val date = if (updateDate) System.currentTimeMillis() else pgnBean1.date
        val name = if (pgnBean1.name.isEmpty()) "no_name" else pgnBean1.name
        val pgnBean = pgnBean1.copy(name = name, date = date)

        val values = ContentValues().apply {
            put(BLOB, pgnBean.toBlob())
            put(DATE, date)
        }
        // The id column is set only on insert; an update matches the row by id and rewrites only
        // the blob and date.
        if (!exists(pgnBean.id)) {
            values.put(ID, pgnBean.id.toString())
            try {
                db.insert(GAME_TABLE, null, values)
            } catch (e: SQLiteException) {
                Log.e("", "", e)
            }
            return
        }
        try {
            db.update(GAME_TABLE, values, "$ID =?", arrayOf(pgnBean.id.toString()))
        } catch (e: Exception) {
            Log.e("", "", e)
        }
    }

    fun deleteAllGame() {
        deleteAll(GAME_TABLE)
    }

    fun deleteAllFen() {
        deleteAll(FEN_TABLE)
    }

    private fun deleteAll(tab: String) {
        val db = dbhelper.writableDatabase
        try {
            // A null where clause deletes every row of the table.
            db.delete(tab, null, null)
        } catch (e: SQLiteException) {
            Log.e("", "", e)
        }
    }

    fun deleteGame(id: UUID) {
        delete(id, GAME_TABLE)
    }

    private fun delete(id: UUID, tab: String) {
        val db = dbhelper.writableDatabase
        try {
            db.delete(tab, "$ID =?", arrayOf(id.toString()))
        } catch (e: SQLiteException) {
            Log.e("", "", e)
        }
    }

    fun readAllFen(): List<String> {
        val fenList = arrayListOf<String>()

        // query returns null after a logged failure, so the list comes back empty instead of
        // throwing.
        query(FEN_TABLE)?.use {
            if (it.moveToFirst())
                do {
                    val fen = it.getString(1)
                    fenList.add(fen)
                } while (it.moveToNext())
        }
        return fenList
    }

    fun readAllGame(): List<GameBean> {
        val gameList = arrayListOf<GameBean>()

        // Games come back in whatever order the table scan gives, since no ordering is requested;
        // column 1 is the blob because query selects all columns in table order.
        query(GAME_TABLE)?.use {
            if (it.moveToFirst())
                do {
                    val game = it.getString(1) // blob column
                    gameList.add(GameBean.blob2PgnBean(game))
                } while (it.moveToNext())
        }
        return gameList
    }

    private fun query(tab: String): Cursor? {
        return try {
            val db = dbhelper.readableDatabase
            db.query(tab, null, null, null, null, null, null, null)
        } catch (e: SQLiteException) {
            Log.e("", "", e)
            null
        }
    }

    fun exists(id: UUID): Boolean {
        val statement = "SELECT 1 FROM $GAME_TABLE WHERE $ID='$id'"
        // SELECT 1 yields a non-null value whenever a row matches, so a non-null read means the id
        // is present.
        return read(statement) != null
    }

    fun readGame(id: UUID): GameBean {
        val statement = "SELECT $BLOB FROM $GAME_TABLE WHERE $ID='$id'"
        // A missing id gives a null read, and the !! then throws NullPointerException.
        val v: String = read(statement)!!
        return GameBean.blob2PgnBean(v)
    }

    fun readLastGame(): GameBean? {
        // Picks the single row with the newest date; an empty table gives null.
        val statement = "SELECT $BLOB FROM $GAME_TABLE order by $DATE desc limit 1"
        val v: String? = read(statement)
        return v?.let { GameBean.blob2PgnBean(it) }
    }

    /**
     * Returns column 0 of the first row, or null when there are no rows or that value is SQL NULL.
     * The cursor is closed on both return paths.
     */
    private fun read(query: String): String? {
        val db: SQLiteDatabase = dbhelper.readableDatabase
        val cursor: Cursor = db.rawQuery(query, emptyArray())
        if (cursor.moveToFirst()) {
            val ret = cursor.getString(0)
            cursor.close()
            return ret
        }
        cursor.close()
        return null
    }

    fun rename(id: UUID, name: String) {
        try {
            val gameBean = readGame(id).copy(name = name)
            // A missing id throws NullPointerException from readGame, and that exception passes
            // through this catch.
            upsert(gameBean, false)
        } catch (e: SQLiteException) {
            Log.e("", "", e)
        }
    }
}
