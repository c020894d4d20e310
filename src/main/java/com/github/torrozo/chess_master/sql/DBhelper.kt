/*
 * Opens the app's SQLite database at schema version 1 and, when the database is first made,
 * creates game_table with a text id key, a text blob and an integer date.
 */
package com.github.torrozo.chess_master.sql

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBhelper(context: Context) : SQLiteOpenHelper(context, DBNAME, null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE game_table (id text PRIMARY KEY, blob text not null, date INTEGER not null)")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    companion object {
        const val DBNAME = "RANGYDB"
    }
}
