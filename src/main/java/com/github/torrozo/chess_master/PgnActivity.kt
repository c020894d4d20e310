/*
 * Lists the saved games from the database, newest first, and lets the user act on one game or on
 * all of them. Tapping a row stores its index in click and enables the per-game buttons. Each
 * button handler then reads all[click] and calls close, which sends the command and game id back
 * to the caller with result code 2. The state lives in the companion object, so lv, all and click
 * are shared by every instance; onCreate resets lv and all.
 */
package com.github.torrozo.chess_master

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.utility.Utility
import java.util.Date

class PgnActivity : AppCompatActivity() {

	companion object {
		/**
		 * Holds every row view tapped since onCreate. On each tap all of them are repainted white
		 * before the new one is highlighted, so only one row looks selected.
		 */
		var lv = mutableSetOf<View>()
		var all = listOf<GameBean>()
		var click = -1

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.pgn_activity)
		lv = mutableSetOf()
		// Sorting by descending date puts the newest game at position 0. Rows are built from all
		// in this same order, so a list position indexes all directly.
		all = MainActivity.db.readAllGame().sortedByDescending { it.date }
		val listView = findViewById<ListView>(R.id.pgnListView)
		listView.setOnItemClickListener { _, v, position, _ ->
			findViewById<Button>(R.id.btn_pgn_delete).isEnabled = true
			findViewById<Button>(R.id.rename).isEnabled = true
			findViewById<Button>(R.id.btn_pgn_show).isEnabled = true
			findViewById<Button>(R.id.btn_pgn_export).isEnabled = true
			lv.forEach {
				it.setBackgroundColor(resources.getColor(R.color.colorWhite))
			}
			lv.add(v)
			v.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
			click = position
		}
		val arrayList = ArrayList<HashMap<String, String>>()
		// The adapter keeps a reference to arrayList, so rows added below still show once the
		// adapter is attached at the end. The keys line0 to line3 map in order to the four text
		// views of a row.
		val adapter = SimpleAdapter(
				this, arrayList, R.layout.pgn_list_item, arrayOf("line0", "line1", "line2", "line3"),
				intArrayOf(R.id.line_0, R.id.line_a, R.id.line_b, R.id.line_c))
		adapter.notifyDataSetChanged()
		// The bulk buttons are enabled only when at least one game exists.
		if (all.isNotEmpty())
			findViewById<Button>(R.id.btn_pgn_export_all).isEnabled = true
		if (all.isNotEmpty())
			findViewById<Button>(R.id.delete_all).isEnabled = true
		all.forEach {
			val item = HashMap<String, String>()
			item["line0"] = it.name
			item["line1"] = Utility.formatDateTime(Date(it.date))
			item["line2"] = "Result: " + it.result
			item["line3"] = it.fen
			arrayList.add(item)
		}
		listView.adapter = adapter
	}

	/**
	 * The command name is the extra key and the game id is its value. For example, pgnShow on a
	 * game with id 7 sends extra "show" = "7" and a null "value"; only rename fills "value".
	 */
	fun close(command: String, id: String, value: String? = null) {
		val intent = Intent()
		intent.putExtra(command, id)
		intent.putExtra("value", value)
		setResult(2, intent)
		super.onBackPressed()
		finish()
	}

	fun pgnShow(@Suppress("UNUSED_PARAMETER") view: View) {
		val id = all[click].id.toString()
		close("show", id)
	}

	fun pgnExport(@Suppress("UNUSED_PARAMETER") view: View) {
		val id = all[click].id.toString()
		close("export", id)
	}

	fun pgnRename(@Suppress("UNUSED_PARAMETER") view: View) {
		val builder = AlertDialog.Builder(this)
		builder.setTitle(getString(R.string.rename_game))
		val input = EditText(this)
		input.hint = getString(R.string.enter_name)
		input.inputType = InputType.TYPE_CLASS_TEXT
		builder.setView(input)
		builder.setPositiveButton(R.string.enter_name) { _, _ ->
			val value = input.text.toString().trim { it <= ' ' }

			// A blank or whitespace-only name leaves the screen without setting a result.
			if (value.isEmpty()) {
				super.onBackPressed()
				finish()
				return@setPositiveButton
			}
			val id = all[click].id.toString()
			close("rename", id, value)
		}
		builder.setNegativeButton(getString(R.string.cancel)) { d, _ -> d.cancel() }
		builder.show()
	}

	fun pgnDelete(@Suppress("UNUSED_PARAMETER") view: View) {
		val builder = AlertDialog.Builder(this)
		builder.setTitle(getString(R.string.delete_game))

		builder.setPositiveButton("OK") { _, _ ->
			val id = all[click].id.toString()
			close("delete", id)
		}
		builder.setNegativeButton("No") { d, _ -> d.cancel() }
		builder.show()
	}

	fun pgnDeleteAll(@Suppress("UNUSED_PARAMETER") view: View) {
		val builder = AlertDialog.Builder(this)
		builder.setTitle(getString(R.string.delete_all_game))

		builder.setPositiveButton("OK") { _, _ ->
			val id = "-1"
			close("delete_all", id)
		}
		builder.setNegativeButton("No") { d, _ -> d.cancel() }
		builder.show()
	}

	fun pgnExportAll(@Suppress("UNUSED_PARAMETER") view: View) {
		val id = "-1"
		close("export_all", id)
	}


}
