/*
 * Keeps a list of move records with a separate logical size, last, so setSize can step back
 * without deleting entries. draw3repetitions checks the latest records for a repeated cycle.
 */
package com.github.torrozo.chess_master

import java.io.Serializable

class StackMoves() : Serializable {
	private var last = 0
	private val arrayList = ArrayList<MoveStack>(30)

	fun push(m: MoveStack) {
		// The insert goes at index last. After setSize has shortened the logical size, later
		// entries shift up rather than being replaced.
		arrayList.add(last, m)
		last++
	}

	fun draw3repetitions(): Boolean {

		val size = last
		// Compares the last eight records as two blocks of four plies. With size 10, entries 9, 8,
		// 7 and 6 must match entries 5, 4, 3 and 2 by FEN.
		if (size < 8)
			return false
		if (arrayList[size - 1].fen != arrayList[size - 5].fen)
			return false
		if (arrayList[size - 2].fen != arrayList[size - 6].fen)
			return false
		if (arrayList[size - 3].fen != arrayList[size - 7].fen)
			return false
		if (arrayList[size - 4].fen != arrayList[size - 8].fen)
			return false

		return true
	}

	private fun inLast3movesPass(): Boolean {
		val last = MainActivity.currentPgnMove
		return false
	}

	val size: Int get() = last

	fun size(): Int {
		return last
	}

	fun clear() {
		arrayList.clear()
		last = 0
	}

	fun getAt(i: Int): MoveStack {
		return arrayList[i]
	}

	fun setSize(backTo: Int) {
		last = backTo
	}
}
