package com.github.torrozo.chess_master.engines

import android.content.Context
import java.util.Vector
import kotlin.math.abs

/**
 * The app's own engine: move generation, alpha-beta search, PGN reading and puzzle positions.
 * Squares are indexed as Utility.boardArray (0 = a8 … 63 = h1) and pieces are signed codes,
 * white positive: 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king.
 * A castle is kept as the king moving onto its own rook; outside Chess 960 it is written as the
 * king's two-square move (e1g1), in Chess 960 as king onto rook (e1h1), as tryCastle960 expects.
 * The served library cannot castle in Chess 960 and is far too slow for a search, so the rules
 * here are the engine's own.
 */
class CinnamonEngine(private val context: Context?) {
    val version = "1.0"
    var cpu = 1
    var ponder = false
    var hashTableSize = 16
        private set
    var chess960 = false

    // go() and score_per_moves() may run at once on different threads, so each has its own flag.
    @Volatile
    private var stopGo = false
    @Volatile
    private var stopScores = false

    fun seHashTable(i: Int) {
        hashTableSize = i
    }

    fun stop() {
        stopGo = true
    }

    fun score_per_moves_stop() {
        stopScores = true
    }

    /**
     * The side to move's legal moves plus the other side's moves (king captures included), as
     * "e1-e3" or "d3*e4" in app square names. A castle is the king's move (e0-g0; in Chess 960
     * the king onto its rook), a promotion is listed once.
     */
    fun perft(fen: String): Vector<String> {
        val p = parse(fen) ?: return Vector()
        val moves = p.legal() + p.pseudo(-p.side, false).toList()
        return Vector(moves.map { m ->
            val f = m and 63
            val t = m shr 6 and 63
            val capture = p.b[t] * p.b[f] < 0 || abs(p.b[f]) == 1 && f % 8 != t % 8
            name(f, true) + (if (capture) "*" else "-") + name(p.dest(m), true)
        }.distinct())
    }

    /**
     * "info depth N score cp S time T nodes X pv …" for each finished depth, then "bestmove m";
     * a mate scores 32000 less its distance in plies. Searches to depth, or deepens until
     * levelTime ms when depth is 0. "DRAW" when the side to move has no move.
     */
    fun go(fen: String, levelTime: Int, depth: Int): String {
        stopGo = false
        val p = parse(fen) ?: return "DRAW"
        val legal = p.legal()
        if (legal.isEmpty()) return "DRAW"
        val start = System.currentTimeMillis()
        val search = Search({ stopGo }, if (depth > 0) Long.MAX_VALUE else start + levelTime)
        val out = StringBuilder()
        var best = legal[0]
        var pv = listOf<Int>()
        for (d in 1..(if (depth > 0) depth else MAX_PLY)) {
            val line = ArrayList<Int>()
            val score = search.alphaBeta(p, d, -INF, INF, 0, line, pv)
            // An unfinished depth prints nothing, but a root move it has searched through and found
            // better than the previous best is taken.
            if (line.isNotEmpty()) best = line[0]
            if (search.abort) break
            pv = line
            out.append("info depth $d score cp $score time ${System.currentTimeMillis() - start} nodes ${search.nodes} pv ${pvText(p, line)}\n")
            // The time limit counts from the second depth, so a move is always found.
            search.timed = true
            if (depth == 0 && (abs(score) >= 30000 || System.currentTimeMillis() - start > levelTime / 2)) break
        }
        return out.append("bestmove ${p.uci(best)}").toString()
    }

    // centipawns from the side to move's view, after the captures are played out
    fun get_score(fen: String): Int {
        val p = parse(fen) ?: return 0
        if (p.legal().isEmpty()) return if (p.inCheck(p.side)) -MATE else 0
        return Search({ false }, Long.MAX_VALUE).quiesce(p, -INF, INF)
    }

    // one "move|score" line per legal move, higher is better for the side to move
    fun score_per_moves(fen: String, depth: Int): String {
        stopScores = false
        val p = parse(fen) ?: return ""
        val search = Search({ stopScores }, Long.MAX_VALUE)
        val out = StringBuilder()
        for (m in p.legal()) {
            val score = -search.alphaBeta(p.play(m), depth - 1, -INF, INF, 1, ArrayList(), listOf())
            if (search.abort) break
            out.append("${p.uci(m)}|$score\n")
        }
        return out.toString()
    }

    /**
     * pieces: white king and pieces, then black king and pieces, e.g. "KRPPK". Returns a FEN with
     * white to move, neither king in check and a move to play, or "" when none is found.
     */
    fun generatePuzzle(pieces: String): String {
        val k2 = pieces.indexOf('K', 1)
        if (!pieces.startsWith("K") || k2 < 0 || pieces.count { it == 'K' } != 2 || pieces.any { it !in "KQRBNP" }) return ""
        val sides = listOf(pieces.substring(0, k2) to 1, pieces.substring(k2) to -1)
        if (sides.any { (s, _) -> s.length > 16 || s.count { it == 'P' } > 8 }) return ""
        repeat(1000) {
            val b = IntArray(64)
            for ((s, side) in sides) for (ch in s) {
                val type = "PNBRQK".indexOf(ch) + 1
                // pawns never stand on the first or the last rank
                b[(0..63).filter { b[it] == 0 && (type != 1 || it / 8 in 1..6) }.random()] = type * side
            }
            val p = Pos(b, 1, IntArray(4) { -1 }, -1, 0, 1, chess960)
            if (!p.inCheck(1) && !p.inCheck(-1) && p.legal().isNotEmpty()) return toFen(p)
        }
        return ""
    }

    /**
     * "fen-move-san" items joined by ",": the first is the start position with no move; move is
     * from and to in app names (plus a promotion letter), san as written without "-" (O-O is
     * "OO"), and the FEN has empty fields instead of "-". "" when the text is unreadable,
     * "error #3 …" for an illegal or ambiguous move. Pawn captures without "x" and castles
     * written as king moves are read too.
     */
    fun parse_pgn(text: String): String {
        fun tag(name: String) = Regex("\\[$name\\s+\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
        val variant = (tag("Variant") ?: "").lowercase()
        var p = parse(tag("FEN") ?: START, chess960 || "960" in variant || "random" in variant) ?: return ""
        var body = text.replace(Regex("\\[[^\\]]*]|\\{[^}]*}|;[^\\n]*|\\$\\d+|e\\.p\\."), " ")
        do {
            val old = body
            body = body.replace(Regex("\\([^()]*\\)"), " ")
        } while (body != old)
        val tokens = body.replace(Regex("\\d+\\.+"), " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty() && !text.contains('[')) return ""
        val items = mutableListOf(noDash(p) + "--")
        for (raw in tokens) {
            if (raw in listOf("1-0", "0-1", "1/2-1/2", "*")) break
            val tok = raw.trimEnd('!', '?')
            val legal = p.legal()
            val found = if (CASTLE.matches(tok)) legal.filter {
                p.isCastle(it) && (it shr 6 and 63 > it and 63) == (tok.count { c -> c == 'O' || c == '0' } == 2)
            } else {
                val g = SAN.matchEntire(tok)?.groupValues ?: return ""
                val type = if (g[1].isEmpty()) 1 else "PNBRQK".indexOf(g[1]) + 1
                // a promotion written without its piece is a queen
                val promo = if (g[5].isEmpty()) 5 else "PNBRQK".indexOf(g[5].uppercase()) + 1
                legal.filter { m ->
                    val f = m and 63
                    abs(p.b[f]) == type && name(p.dest(m), false) == g[4] && (m shr 12 == 0 || m shr 12 == promo) &&
                            (g[2].isEmpty() || g[2][0] == 'a' + f % 8) && (g[3].isEmpty() || g[3][0] == '8' - f / 8)
                }
            }
            if (found.size != 1) return "error #3 illegal move $raw"
            val m = found[0]
            val move = name(m and 63, true) + name(p.dest(m), true) + p.promoLetter(m)
            p = p.play(m)
            items.add("${noDash(p)}-$move-${tok.replace("-", "")}")
        }
        return items.joinToString(",")
    }

    private fun noDash(p: Pos) = toFen(p).split(" ").joinToString(" ") { if (it == "-") "" else it }

    private fun pvText(p: Pos, line: List<Int>): String {
        var q = p
        return line.joinToString(" ") { m -> q.uci(m).also { q = q.play(m) } }
    }

    // Empty FEN fields, as the app writes them, read as "-".
    private fun parse(fen: String, c960: Boolean = chess960): Pos? {
        val f = fen.trim().split(" ").map { it.ifEmpty { "-" } }
        val rows = f[0].split("/")
        if (rows.size != 8) return null
        val b = IntArray(64)
        for ((r, row) in rows.withIndex()) {
            var c = 0
            for (ch in row) {
                if (ch in '1'..'8') c += ch - '0'
                else {
                    val type = "pnbrqk".indexOf(ch.lowercaseChar()) + 1
                    if (type == 0 || c > 7) return null
                    b[r * 8 + c++] = if (ch.isUpperCase()) type else -type
                }
            }
            if (c != 8) return null
        }
        // K/Q take the outermost rook on that side of the king, a file letter (X-FEN) that rook.
        val castle = IntArray(4) { -1 }
        for (ch in f.getOrElse(2) { "-" }) {
            val s = if (ch.isUpperCase()) 1 else -1
            val row = if (s > 0) 56 else 0
            val k = b.indexOf(6 * s)
            if (k < 0 || k / 8 * 8 != row) continue
            val files = when (ch.lowercaseChar()) {
                'k' -> (7 downTo k % 8 + 1).toList()
                'q' -> (0 until k % 8).toList()
                in 'a'..'h' -> listOf(ch.lowercaseChar() - 'a')
                else -> continue
            }
            val rf = files.firstOrNull { b[row + it] == 4 * s } ?: continue
            // standard chess castles only from e1/e8 with the corner rooks
            if (!c960 && (k % 8 != 4 || rf % 7 != 0)) continue
            castle[(if (s > 0) 0 else 2) + (if (rf > k % 8) 0 else 1)] = row + rf
        }
        val ep = f.getOrElse(3) { "-" }.let { if (it.length == 2 && it[0] in 'a'..'h' && it[1] in '1'..'8') ('8' - it[1]) * 8 + (it[0] - 'a') else -1 }
        return Pos(b, if (f.getOrNull(1) == "b") -1 else 1, castle, ep, f.getOrNull(4)?.toIntOrNull() ?: 0, f.getOrNull(5)?.toIntOrNull() ?: 1, c960)
    }

    private fun toFen(p: Pos): String {
        val board = (0..7).joinToString("/") { r ->
            (0..7).joinToString("") { c ->
                val pc = p.b[r * 8 + c]
                if (pc == 0) "1" else "PNBRQK"[abs(pc) - 1].let { if (pc > 0) it else it.lowercaseChar() }.toString()
            }.replace(Regex("1+")) { it.value.length.toString() }
        }
        val castle = "KQkq".filterIndexed { i, _ -> p.castle[i] >= 0 }.ifEmpty { "-" }
        return "$board ${if (p.side > 0) "w" else "b"} $castle ${if (p.ep < 0) "-" else name(p.ep, false)} ${p.half} ${p.full}"
    }

    /**
     * castle: rook squares of the rights K, Q, k, q (-1 when gone); ep: en passant square or -1.
     * A move is from | to << 6 | promotion type << 12.
     */
    private class Pos(val b: IntArray, val side: Int, val castle: IntArray, val ep: Int, val half: Int, val full: Int, val c960: Boolean) {

        fun isCastle(m: Int) = abs(b[m and 63]) == 6 && b[m and 63] * b[m shr 6 and 63] == 24

        // the square the move is written to: outside Chess 960 a castle is the king's own target
        fun dest(m: Int): Int {
            val f = m and 63
            val t = m shr 6 and 63
            return if (!c960 && isCastle(m)) f / 8 * 8 + (if (t > f) 6 else 2) else t
        }

        fun promoLetter(m: Int) = if (m shr 12 == 0) "" else "pnbrqk"[(m shr 12) - 1].toString()

        fun uci(m: Int) = name(m and 63, false) + name(dest(m), false) + promoLetter(m)

        private fun at(r: Int, c: Int) = if (r in 0..7 && c in 0..7) b[r * 8 + c] else 0

        fun attacked(sq: Int, by: Int): Boolean {
            val r = sq / 8
            val c = sq % 8
            // a white pawn attacks from the row below, a black one from the row above
            if (at(r + by, c - 1) == by || at(r + by, c + 1) == by) return true
            if (KNIGHT.any { (dr, dc) -> at(r + dr, c + dc) == 2 * by }) return true
            for ((i, d) in KING.withIndex()) {
                if (at(r + d.first, c + d.second) == 6 * by) return true
                var rr = r + d.first
                var cc = c + d.second
                while (rr in 0..7 && cc in 0..7 && b[rr * 8 + cc] == 0) {
                    rr += d.first
                    cc += d.second
                }
                val p = at(rr, cc)
                if (p == 5 * by || p == (if (i < 4) 4 else 3) * by) return true
            }
            return false
        }

        fun inCheck(s: Int) = b.indexOf(6 * s).let { it >= 0 && attacked(it, -s) }

        fun pseudo(s: Int, castling: Boolean): IntArray {
            val out = IntArray(256)
            var n = 0
            fun add(f: Int, t: Int, promo: Int = 0) {
                out[n++] = f or (t shl 6) or (promo shl 12)
            }
            for (f in 0..63) {
                val pc = b[f] * s
                if (pc <= 0) continue
                val r = f / 8
                val c = f % 8
                if (pc == 1) {
                    val r1 = r - s
                    if (r1 !in 0..7) continue
                    fun addPawn(t: Int) {
                        if (r1 == 0 || r1 == 7) for (promo in 5 downTo 2) add(f, t, promo) else add(f, t)
                    }
                    if (b[r1 * 8 + c] == 0) {
                        addPawn(r1 * 8 + c)
                        if (r == (if (s > 0) 6 else 1) && b[(r1 - s) * 8 + c] == 0) add(f, (r1 - s) * 8 + c)
                    }
                    for (cc in intArrayOf(c - 1, c + 1)) {
                        val t = r1 * 8 + cc
                        if (cc in 0..7 && (b[t] * s < 0 || t == ep && s == side)) addPawn(t)
                    }
                } else for ((i, d) in (if (pc == 2) KNIGHT else KING).withIndex()) {
                    if (pc == 3 && i < 4 || pc == 4 && i >= 4) continue
                    var rr = r + d.first
                    var cc = c + d.second
                    while (rr in 0..7 && cc in 0..7 && b[rr * 8 + cc] * s <= 0) {
                        add(f, rr * 8 + cc)
                        if (pc == 2 || pc == 6 || b[rr * 8 + cc] != 0) break
                        rr += d.first
                        cc += d.second
                    }
                }
            }
            val k = b.indexOf(6 * s)
            if (castling && k >= 0) for (i in (if (s > 0) 0..1 else 2..3)) {
                val rook = castle[i]
                if (rook < 0 || b[rook] != 4 * s || rook / 8 != k / 8) continue
                val kingTo = k / 8 * 8 + if (i % 2 == 0) 6 else 2
                val rookTo = k / 8 * 8 + if (i % 2 == 0) 5 else 3
                // every square the king and the rook cross is empty but for themselves, and the
                // king passes no attacked square
                val span = minOf(k, kingTo, rook, rookTo)..maxOf(k, kingTo, rook, rookTo)
                if (span.any { b[it] != 0 && it != k && it != rook }) continue
                b[k] = 0
                b[rook] = 0
                val safe = (minOf(k, kingTo)..maxOf(k, kingTo)).none { attacked(it, -s) }
                b[k] = 6 * s
                b[rook] = 4 * s
                if (safe) add(k, rook)
            }
            return out.copyOf(n)
        }

        fun play(m: Int): Pos {
            val f = m and 63
            val t = m shr 6 and 63
            val pc = b[f]
            val nb = b.copyOf()
            if (isCastle(m)) {
                nb[f] = 0
                nb[t] = 0
                val row = f / 8 * 8
                nb[row + if (t > f) 6 else 2] = pc
                nb[row + if (t > f) 5 else 3] = b[t]
            } else {
                if (abs(pc) == 1 && t == ep) nb[t + 8 * side] = 0
                nb[t] = if (m shr 12 != 0) (m shr 12) * side else pc
                nb[f] = 0
            }
            // a king move drops both rights of its side, a move from or onto a rook square that one
            val rights = IntArray(4) { i -> if (castle[i] == f || castle[i] == t || abs(pc) == 6 && (i < 2) == (pc > 0)) -1 else castle[i] }
            val newEp = if (abs(pc) == 1 && abs(t - f) == 16) (f + t) / 2 else -1
            val newHalf = if (abs(pc) == 1 || b[t] * pc < 0) 0 else half + 1
            return Pos(nb, -side, rights, newEp, newHalf, if (side < 0) full + 1 else full, c960)
        }

        fun legal() = pseudo(side, true).filter { !play(it).inCheck(side) }

        // material plus small terms: central minor pieces, advanced pawns, a sheltered king
        fun eval(): Int {
            var score = 0
            val queens = b.any { abs(it) == 5 }
            for (sq in 0..63) {
                val pc = b[sq]
                if (pc == 0) continue
                val s = if (pc > 0) 1 else -1
                val r = sq / 8
                val c = sq % 8
                val adv = if (s > 0) 7 - r else r
                val center = 14 - abs(2 * r - 7) - abs(2 * c - 7)
                score += s * (VALUE[abs(pc)] + when (abs(pc)) {
                    1 -> adv * adv * 3 + if (c in 3..4) adv * 4 else 0
                    2, 3 -> center * 2
                    5 -> center
                    6 -> if (queens) -adv * 15 else center * 3
                    else -> 0
                })
            }
            return score * side
        }
    }

    private class Search(val stopped: () -> Boolean, val deadline: Long) {
        var nodes = 0L
        var abort = false
        var timed = false

        private fun order(p: Pos, moves: List<Int>, first: Int?) = moves.sortedByDescending { m ->
            val victim = p.b[m shr 6 and 63]
            when {
                m == first -> 100000
                victim * p.b[m and 63] < 0 -> 1000 + abs(victim) * 10 - abs(p.b[m and 63])
                else -> (m shr 12) * 100
            }
        }

        /** pv gets the best line; hint is the previous depth's line, tried first. */
        fun alphaBeta(p: Pos, depth: Int, alpha0: Int, beta0: Int, ply: Int, pv: MutableList<Int>, hint: List<Int>): Int {
            if (++nodes and 1023L == 0L && (stopped() || timed && System.currentTimeMillis() > deadline)) abort = true
            if (abort) return 0
            val check = p.inCheck(p.side)
            // a position in check is searched one ply deeper, so a mate is not cut off
            val d = if (check) depth + 1 else depth
            if (d <= 0 || ply >= MAX_PLY) return quiesce(p, alpha0, beta0)
            // no line can beat a mate already found nearer the root
            var alpha = maxOf(alpha0, -MATE + ply)
            val beta = minOf(beta0, MATE - ply - 1)
            if (alpha >= beta) return alpha
            var legal = 0
            val line = ArrayList<Int>()
            for (m in order(p, p.pseudo(p.side, true).toList(), hint.getOrNull(ply))) {
                val q = p.play(m)
                if (q.inCheck(p.side)) continue
                legal++
                line.clear()
                val score = -alphaBeta(q, d - 1, -beta, -alpha, ply + 1, line, hint)
                if (abort) return 0
                if (score > alpha) {
                    alpha = score
                    pv.clear()
                    pv.add(m)
                    pv.addAll(line)
                    if (alpha >= beta) break
                }
            }
            return if (legal > 0) alpha else if (check) -MATE + ply else 0
        }

        // captures and promotions only, until the position is quiet
        fun quiesce(p: Pos, alpha0: Int, beta: Int): Int {
            nodes++
            val stand = p.eval()
            if (stand >= beta) return stand
            var alpha = maxOf(alpha0, stand)
            val captures = p.pseudo(p.side, false).filter { p.b[it shr 6 and 63] * p.b[it and 63] < 0 || it shr 12 != 0 }
            for (m in order(p, captures, null)) {
                val q = p.play(m)
                if (q.inCheck(p.side)) continue
                val score = -quiesce(q, -beta, -alpha)
                if (score >= beta) return score
                if (score > alpha) alpha = score
            }
            return alpha
        }
    }

    companion object {
        private const val START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        private const val MATE = 32000
        private const val INF = 100000
        private const val MAX_PLY = 64
        private val VALUE = intArrayOf(0, 100, 320, 330, 500, 900, 0)
        private val KNIGHT = listOf(-2 to -1, -2 to 1, -1 to -2, -1 to 2, 1 to -2, 1 to 2, 2 to -1, 2 to 1)
        // the four rook directions first, then the four bishop ones
        private val KING = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1, -1 to -1, -1 to 1, 1 to -1, 1 to 1)
        private val SAN = Regex("([KQRBN])?([a-h])?([1-8])?[x:]?([a-h][1-8])=?([QRBNqrbn])?[+#]?")
        private val CASTLE = Regex("[O0](-?[O0]){1,2}[+#]?")

        // real names (e2) or app names (e1: the rank less one)
        private fun name(sq: Int, app: Boolean) = "${'a' + sq % 8}${(if (app) '7' else '8') - sq / 8}"
    }
}
