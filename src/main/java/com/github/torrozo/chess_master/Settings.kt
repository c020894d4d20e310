/*
 * Moves user settings between shared preferences, the settings screen and MainActivity. On leaving
 * the screen, save reads the stored values and packs them into the result intent. openSettings
 * then applies that intent to MainActivity, while fetchSettings loads the same keys straight from
 * preferences. updateSettings writes single values back. Hash size, engine, board rotation and
 * battery warnings get extra handling when applied, because changing them has side effects beyond
 * assigning a field.
 */
package com.github.torrozo.chess_master

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.Utility

class Settings : AppCompatActivity() {

	/**
	 * Only reads preferences; the preference fragment has already stored each value. The stored
	 * key "level" goes out under the extra name "level_time", which openSettings reads.
	 */
	private fun save() {

		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

		val countNPlayed = Utility.get_int(sharedPreferences, "count_n_played", 1)
		val lastFen = sharedPreferences.getString("last_fen", MainActivity.START_POS)

		val tt = Utility.get_int(sharedPreferences, "hash_table_size", 16)

		val showMove = Utility.get_boolean(sharedPreferences, "show_move", true)

		val show_annotation = Utility.get_boolean(sharedPreferences, "show_annotation", false)

		val showGraph = Utility.get_boolean(sharedPreferences, "show_graph", true)

		val show_coordinates = Utility.get_boolean(sharedPreferences, "show_coordinates", false)

		val levelTime = Utility.get_int(sharedPreferences, "level", 400)

		val cpu = Utility.get_int(sharedPreferences, "cpu", 1)

		val engine = sharedPreferences.getString("engine", MainActivity.cinnamon_engine)

		val sound = Utility.get_boolean(sharedPreferences, "the_sound", true)

		val three_move_repetition = Utility.get_boolean(sharedPreferences, "three_move_repetition", true)

		val draw_on_repetition = Utility.get_boolean(sharedPreferences, "draw_on_repetition", true)

		val rotate_pieces_on_2_player = Utility.get_boolean(sharedPreferences, "rotate_pieces_on_2_player", true)

		val ponder = Utility.get_boolean(sharedPreferences, "ponder", false)

		val keepScreenOn = Utility.get_boolean(sharedPreferences, "keep_screen_on", true)

		val intent = Intent()
		intent.putExtra("count_n_played", countNPlayed)
		intent.putExtra("last_fen", lastFen)
		intent.putExtra("hash_table_size", tt)
		intent.putExtra("show_move", showMove)
		intent.putExtra("show_annotation", show_annotation)
		intent.putExtra("show_graph", showGraph)
		intent.putExtra("the_sound", sound)
		intent.putExtra("three_move_repetition", three_move_repetition)
		intent.putExtra("draw_on_repetition", draw_on_repetition)
		intent.putExtra("rotate_pieces_on_2_player", rotate_pieces_on_2_player)
		intent.putExtra("cpu", cpu)
		intent.putExtra("ponder", ponder)
		intent.putExtra("keep_screen_on", keepScreenOn)
		intent.putExtra("show_coordinates", show_coordinates)
		intent.putExtra("level_time", levelTime)
		intent.putExtra("engine", engine)

		// Result code 0 equals Activity.RESULT_CANCELED; the settings travel in the intent either
		// way.
		setResult(0, intent) //notify the main activity

	}

	override fun onBackPressed() {
		//set parameters
		save()
		super.onBackPressed()
		finish()
	}

	// The action bar's up arrow leaves the way Back does, with the settings saved.
	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		if (savedInstanceState == null) {
			// The fragment is added only on first creation; after recreation the fragment manager
			// restores it, and adding it again would stack a duplicate.
			supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commit()
		}
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

	companion object {

		/**
		 * A null intent leaves MainActivity unchanged. The hash size, cpu and ponder values are
		 * captured before being overwritten, so later steps can tell what changed.
		 */
		fun openSettings(m: MainActivity, data: Intent?) {
			if (data != null) {
				val currentPiecesLayout = m.currentPiecesLayout
				val tt = m.getHashSize()
				val cpu = m.cpu
				val ponder = m.ponder

				val s_tt = data.getIntExtra("hash_table_size", 16)

				m.show_move = data.getBooleanExtra("show_move", true)

				m.showAnnotation = data.getBooleanExtra("show_annotation", false)

				m.sound = data.getBooleanExtra("the_sound", true)

				m.three_move_repetition = data.getBooleanExtra("three_move_repetition", true)

				m.draw_on_repetition = data.getBooleanExtra("draw_on_repetition", true)

				m.rotate_pieces_on_2_player = data.getBooleanExtra("rotate_pieces_on_2_player", true)

				// These two checks keep the board orientation in line with the option. If the
				// option was turned off, a rotated board is turned back. If the option is on, a
				// human-versus-human game with black to move gets rotated.
				if (m.isRotate() && !m.rotate_pieces_on_2_player) {
					m.forceRotatePieces()
				}
				if (!m.isRotate() && m.rotate_pieces_on_2_player && m.sideToMove() == 'b' && m.gameBean.humanVShuman) {
					m.forceRotatePieces()
				}

				val s_engine = data.getStringExtra("engine")!!

				// A new engine first gets a hash size of 1 under the new engine's name. The
				// comparison with the stored size below may then set the requested size.
				if (s_engine != m.engine)
					m.setHashSize(1, s_engine)
				m.engine = s_engine

				m.ponder = data.getBooleanExtra("ponder", false)

				m.keepScreenAlwaysOn(data.getBooleanExtra("keep_screen_on", false))

				MainActivity.show_coordinates = data.getBooleanExtra("show_coordinates", false)

				m.level_time = data.getIntExtra("level_time", 500)
				m.cpu = data.getIntExtra("cpu", 1)

				if (currentPiecesLayout != m.currentPiecesLayout) m.fenToBoard()

				if (tt != s_tt) m.setHashSize(s_tt, m.engine)

				if (cpu != m.cpu) m.cpu = m.cpu

				if (ponder != m.ponder) m.ponder = m.ponder

				m.setShowGraph(data.getBooleanExtra("show_graph", true))

				// Each warning appears at most once, because its flag is cleared after the toast.
				// When many CPUs and pondering are both on, one combined message is shown and both
				// flags are cleared. Each branch returns, so at most one toast is shown per call.
				if (m.show_battery_drain_cpu && m.cpu > 1 && m.show_battery_drain_ponder && m.ponder) {
					val msg = m.getString(R.string.using_many_cpu_ponder)
					m.doToast(msg)
					m.show_battery_drain_cpu = false
					m.show_battery_drain_ponder = false
					return
				}
				if (m.show_battery_drain_cpu && m.cpu > 1) {
					val msg = m.getString(R.string.using_many_cpu)
					m.doToast(msg)
					m.show_battery_drain_cpu = false
					return
				}

				if (m.show_battery_drain_ponder && m.ponder) {
					val msg = m.getString(R.string.using_ponder)
					m.doToast(msg)
					m.show_battery_drain_ponder = false
					return
				}
			}
		}

		/**
		 * Reads the stored settings into MainActivity without going through an intent. The
		 * defaults differ from openSettings in places, for example 450 instead of 500 for level.
		 */
		fun fetchSettings(m: MainActivity) {
			val currentPiecesLayout = m.currentPiecesLayout

			val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m)

			m.cpu = Utility.get_int(sharedPreferences, "cpu", 1)

			m.setBackGround(Utility.get_int(sharedPreferences, "background_layout2", 0))

			m.setBoardImage(Utility.get_int(sharedPreferences, "board_image_layout", 1))

			m.currentPiecesLayout = Utility.get_int(sharedPreferences, "pieces_layout2", MainActivity.pieces_layout_default)

			m.show_move = Utility.get_boolean(sharedPreferences, "show_move", true)
			m.showAnnotation = Utility.get_boolean(sharedPreferences, "show_annotation", false)

			m.gameBean.fen = sharedPreferences.getString("last_fen", MainActivity.START_POS)!!
			m.countNplayed = Utility.get_long(sharedPreferences, "count_n_played", 1)

			m.sound = Utility.get_boolean(sharedPreferences, "the_sound", true)

			m.three_move_repetition = Utility.get_boolean(sharedPreferences, "three_move_repetition", true)

			m.draw_on_repetition = Utility.get_boolean(sharedPreferences, "draw_on_repetition", true)

			m.rotate_pieces_on_2_player = Utility.get_boolean(sharedPreferences, "rotate_pieces_on_2_player", true)

			m.ponder = Utility.get_boolean(sharedPreferences, "ponder", false)

			ADmob.adMobEnable = Utility.get_boolean(sharedPreferences, "admob_enable", true)
			// Turning off the preference also disables the ads in MainActivity at load time.
			if (!ADmob.adMobEnable) m.disableAdmob()

			MainActivity.show_coordinates = Utility.get_boolean(sharedPreferences, "show_coordinates", false)

			m.cpu = Utility.get_int(sharedPreferences, "cpu", 1)
			m.level_time = Utility.get_int(sharedPreferences, "level", 450)

			val s_engine = sharedPreferences.getString("engine", MainActivity.cinnamon_engine)!!

			// The engine name is passed here because m.engine is assigned only on the next line.
			m.setHashSize(Utility.get_int(sharedPreferences, "hash_table_size", 16), s_engine)

			m.engine = s_engine

			m.keepScreenAlwaysOn(Utility.get_boolean(sharedPreferences, "keep_screen_on", false))

			// The board is rebuilt from the FEN only when the loaded piece layout differs from the
			// one in use.
			if (currentPiecesLayout != m.currentPiecesLayout) m.fenToBoard()

			m.setShowGraph(Utility.get_boolean(sharedPreferences, "show_graph", true))

		}

		/**
		 * commit writes synchronously and its success flag is ignored. The three overloads differ
		 * only in the value type stored under key.
		 */
		fun updateSettings(mainActivity: MainActivity, key: String, value: Int) {
			val prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity)
			val editor = prefs.edit()
			editor.putInt(key, value)
			editor.commit()
		}

		fun updateSettings(mainActivity: MainActivity, key: String, value: Boolean) {
			val prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity)
			val editor = prefs.edit()
			editor.putBoolean(key, value)
			editor.commit()
		}

		fun updateSettings(mainActivity: MainActivity, key: String, value: String) {
			val prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity)
			val editor = prefs.edit()
			editor.putString(key, value)
			editor.commit()
		}
	}

	class SettingsFragment : PreferenceFragmentCompat() {
		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
			setPreferencesFromResource(R.xml.root_preferences, rootKey)
			val listPreference = findPreference<ListPreference>("cpu")
			// The CPU list offers every count from 1 to TOT_CPU, with the labels the same as the
			// stored values. For example, a TOT_CPU of 4 gives "1" to "4".
			val cpuValues = (1..MainActivity.TOT_CPU).map { it.toString() }
			listPreference!!.entries = cpuValues.toTypedArray()
			listPreference.setDefaultValue("1")
			listPreference.entryValues = cpuValues.toTypedArray()
		}
	}

}
