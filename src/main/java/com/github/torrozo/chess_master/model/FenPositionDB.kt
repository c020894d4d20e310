package com.github.torrozo.chess_master.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log

import com.github.torrozo.chess_master.sql.DBhelper
import com.github.torrozo.chess_master.sql.DatabaseStrings.FEN_TABLE
import com.github.torrozo.chess_master.sql.DatabaseStrings.ID

import java.util.UUID

/**
 * Favourite positions, kept in fen_table (id, fen, description) of the app's database. The table
 * is created on first use when it is missing.
 */
class FenPositionDB(ctx: Context) {
    private val dbhelper: DBhelper = DBhelper(ctx)

    /**
     * Row id of the position getNext returned last; 0 starts again from the first.
     */
    private var lastRowId = 0L

    data class FenPosition(val id: UUID, val fen: String, val description: String)

    init {
        /**
         * Runs on every construction; IF NOT EXISTS keeps existing rows.
         */
        dbhelper.writableDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS $FEN_TABLE ($ID text PRIMARY KEY, $FEN text not null, $DESCRIPTION text not null)"
        )
    }

    fun append(id: UUID, fen: String, description: String) {
        val values = ContentValues().apply {
            put(ID, id.toString())
            put(FEN, fen)
            put(DESCRIPTION, description)
        }
        try {
            // A repeated id breaks the primary key. The row is not added and the error is only
            // logged.
            dbhelper.writableDatabase.insertOrThrow(FEN_TABLE, null, values)
        } catch (e: SQLiteException) {
            Log.e("", "", e)
        }
    }

    /**
     * The position saved after the one returned last, in saving order; null after the last one,
     * and the call after that starts again from the first.
     */
    fun getNext(): FenPosition? {
        // The CAST compares the bound text as an integer against rowid. Rows come in rowid order.
        val cursor = dbhelper.readableDatabase.rawQuery(
            "SELECT rowid, $ID, $FEN, $DESCRIPTION FROM $FEN_TABLE WHERE rowid > CAST(? AS INTEGER) ORDER BY rowid LIMIT 1",
            arrayOf(lastRowId.toString())
        )
        cursor.use {
            if (!it.moveToFirst()) {
                lastRowId = 0L
                return null
            }
            lastRowId = it.getLong(0)
            // An id not in UUID form makes fromString throw.
            return FenPosition(UUID.fromString(it.getString(1)), it.getString(2), it.getString(3))
        }
    }

    /**
     * True when a position with this id was removed.
     */
    fun delete(id: UUID): Boolean =
        try {
            // delete returns the number of rows removed.
            dbhelper.writableDatabase.delete(FEN_TABLE, "$ID =?", arrayOf(id.toString())) > 0
        } catch (e: SQLiteException) {
            Log.e("", "", e)
            false
        }

    /**
     * The FEN saved under this id, "" when there is none.
     */
    fun read(id: UUID): String {
        val cursor = dbhelper.readableDatabase.rawQuery(
            "SELECT $FEN FROM $FEN_TABLE WHERE $ID =?", arrayOf(id.toString())
        )
        cursor.use {
            return if (it.moveToFirst()) it.getString(0) else ""
        }
    }

    private companion object {
        const val FEN = "fen"
        const val DESCRIPTION = "description"
    }
}
