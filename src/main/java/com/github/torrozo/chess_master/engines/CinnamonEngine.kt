package com.github.torrozo.chess_master.engines

import android.content.Context
import io.github.wolfraam.chessgame.ChessGame
import io.github.wolfraam.chessgame.board.PieceType
import io.github.wolfraam.chessgame.board.Side
import io.github.wolfraam.chessgame.board.Square
import io.github.wolfraam.chessgame.move.IllegalMoveException
import io.github.wolfraam.chessgame.move.Move
import io.github.wolfraam.chessgame.notation.NotationType
import java.util.Vector
import kotlin.math.abs

/**
 * The app's own engine: alpha-beta search, PGN reading and puzzle positions. The rules (legal
 * moves, FEN, SAN) are the library's; Chess 960 castling, which the library lacks, is the engine's.
 * Squares are indexed as Utility.boardArray (0 = a8 … 63 = h1) and pieces are signed codes,
 * white positive: 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king.
 * Outside Chess 960 a castle is the king's two-square move (e1g1), in Chess 960 the king onto its
 * own rook (e1h1), as tryCastle960 expects.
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

    fun setHashTable(i: Int) {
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
        // the other side's moves: the library's with that side to move, no castle and no en passant
        val other = Pos(ChessGame("${placement(p.b)} ${if (p.side > 0) "b" else "w"} - - 0 1"), IntArray(4) { -1 }, false)
        val moves = p.legal() + other.legal()
        return Vector(moves.map { m ->
            val f = m and 63
            val t = m shr 6 and 63
            // Opposite signs multiply to a negative number. A pawn changing file is also a
            // capture, which covers en passant onto an empty square.
            val capture = p.b[t] * p.b[f] < 0 || abs(p.b[f]) == 1 && f % 8 != t % 8
            name(f, true) + (if (capture) "*" else "-") + name(t, true)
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
        // With a fixed depth there is no deadline. Otherwise the deadline is start plus levelTime.
        val search = Search({ stopGo }, if (depth > 0) Long.MAX_VALUE else start + levelTime)
        val out = StringBuilder()
        var best = legal[0]
        var pv = listOf<Int>()
        // Iterative deepening: each depth is searched anew, up to MAX_PLY.
        for (d in 1..(if (depth > 0) depth else MAX_PLY)) {
            val line = ArrayList<Int>()
            // The previous depth's line is the hint, so its moves are ordered first.
            val score = search.alphaBeta(p, d, -INF, INF, 0, line, pv)
            // An unfinished depth prints nothing, but a root move it has searched through and found
            // better than the previous best is taken.
            if (line.isNotEmpty()) best = line[0]
            // Abort comes before pv and the info line, so an interrupted depth leaves the last
            // finished line as the hint and prints nothing.
            if (search.abort) break
            pv = line
            out.append("info depth $d score cp $score time ${System.currentTimeMillis() - start} nodes ${search.nodes} pv ${pvText(p, line)}\n")
            // The time limit counts from the second depth, so a move is always found.
            search.timed = true
            // Deepening stops on a mate score (|score| ≥ 30000, since MATE is 32000 less plies) or
            // once half of levelTime has passed.
            if (depth == 0 && (abs(score) >= 30000 || System.currentTimeMillis() - start > levelTime / 2)) break
        }
        // bestmove is written in real square names, e.g. e2e4.
        return out.append("bestmove ${p.uci(best)}").toString()
    }

    // centipawns from the side to move's view, after the captures are played out
    fun get_score(fen: String): Int {
        val p = parse(fen) ?: return 0
        // This check comes first because quiesce would only stand pat. Mate gives -MATE and
        // stalemate 0.
        if (p.legal().isEmpty()) return if (p.inCheck()) -MATE else 0
        // This search never stops and has no deadline.
        return Search({ false }, Long.MAX_VALUE).quiesce(p, -INF, INF)
    }

    // one "move|score" line per legal move, higher is better for the side to move
    fun score_per_moves(fen: String, depth: Int): String {
        stopScores = false
        val p = parse(fen) ?: return ""
        val search = Search({ stopScores }, Long.MAX_VALUE)
        val out = StringBuilder()
        for (m in p.legal()) {
            // Each move gets a full window from ply 1, negated to the mover's view. Depth 1 or 0
            // drops straight into quiesce.
            val score = -search.alphaBeta(p.play(m), depth - 1, -INF, INF, 1, ArrayList(), listOf())
            // A stopped search drops the interrupted move and all later ones. Lines already
            // written stay.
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
        // The search starts at index 1, so the leading white K is skipped and k2 is black's king.
        val k2 = pieces.indexOf('K', 1)
        if (!pieces.startsWith("K") || k2 < 0 || pieces.count { it == 'K' } != 2 || pieces.any { it !in "KQRBNP" }) return ""
        // "KRPPK" splits into "KRPP" for white (1) and "K" for black (-1).
        val sides = listOf(pieces.substring(0, k2) to 1, pieces.substring(k2) to -1)
        // At most 32 pieces and 16 pawns reach the board, so an empty square is always left to
        // pick.
        if (sides.any { (s, _) -> s.length > 16 || s.count { it == 'P' } > 8 }) return ""
        // Up to 1000 random boards are tried.
        repeat(1000) {
            val b = IntArray(64)
            for ((s, side) in sides) for (ch in s) {
                // 'P' gives 1 … 'K' gives 6, matching the piece codes.
                val type = "PNBRQK".indexOf(ch) + 1
                // pawns never stand on the first or the last rank
                b[(0..63).filter { b[it] == 0 && (type != 1 || it / 8 in 1..6) }.random()] = type * side
            }
            val fen = "${placement(b)} w - - 0 1"
            val g = ChessGame(fen)
            // The second FEN puts black to move, so each king is tested in turn. White must also
            // have a legal move.
            if (!g.isKingAttacked && !ChessGame(fen.replace(" w ", " b ")).isKingAttacked && g.legalMoves.isNotEmpty()) return fen
        }
        return ""
    }

    /**
     * "fen-move-san" items joined by ",": the first is the start position with no move; move is
     * from and to in app names (plus a promotion letter), san as written without "-" (O-O is
     * "OO"), and the FEN has empty fields instead of "-". "" when the text is unreadable,
     * "error #3 …" for a move the library does not read as legal SAN.
     */
    fun parse_pgn(text: String): String {
        // This returns the first tag of that name, in any case.
        fun tag(name: String) = Regex("\\[$name\\s+\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
        val variant = (tag("Variant") ?: "").lowercase()
        // Chess 960 applies when the engine flag is set or the Variant tag mentions 960 or random.
        // Without a FEN tag, the classical start is used.
        var p = parse(tag("FEN") ?: START, chess960 || "960" in variant || "random" in variant) ?: return ""
        // Removes tag pairs, {comments}, ;-comments to line end, $NAGs and "e.p.".
        var body = text.replace(Regex("\\[[^\\]]*]|\\{[^}]*}|;[^\\n]*|\\$\\d+|e\\.p\\."), " ")
        // Innermost variations go first, repeated until none is left. "(a (b) c)" takes two
        // passes.
        do {
            val old = body
            body = body.replace(Regex("\\([^()]*\\)"), " ")
        } while (body != old)
        // Move numbers such as "12." and "12..." are removed.
        val tokens = body.replace(Regex("\\d+\\.+"), " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Tags with no moves still give the start item. Text with neither tags nor moves gives "".
        if (tokens.isEmpty() && !text.contains('[')) return ""
        // The first item has empty move and san fields, so it ends in "--".
        val items = mutableListOf(noDash(p) + "--")
        for (raw in tokens) {
            // A result token ends the game. Anything after it is ignored.
            if (raw in listOf("1-0", "0-1", "1/2-1/2", "*")) break
            val tok = raw.trimEnd('!', '?')
            val found = if (CASTLE.matches(tok)) p.legal().filter {
                // Two O's mean the king's side, i.e. the castle move goes to a higher index on the
                // same rank. Three O's mean the queen's side. This holds for both castle
                // encodings.
                p.isCastle(it) && (it shr 6 and 63 > it and 63) == (tok.count { c -> c == 'O' || c == '0' } == 2)
            } else {
                // A token that is neither castle nor SAN in form makes the whole text unreadable.
                if (!SAN.matches(tok)) return ""
                try {
                    listOf(code(p.g.getMove(NotationType.SAN, tok)))
                } catch (e: IllegalMoveException) {
                    listOf()
                }
            }
            // A castle token that fits no castle, or more than one, is reported like an illegal
            // move.
            if (found.size != 1) return "error #3 illegal move $raw"
            val m = found[0]
            val move = name(m and 63, true) + name(m shr 6 and 63, true) + p.promoLetter(m)
            p = p.play(m)
            items.add("${noDash(p)}-$move-${tok.replace("-", "")}")
        }
        return items.joinToString(",")
    }

    /**
     * "… w - - 0 1" becomes "… w   0 1": each "-" turns into an empty field between its spaces.
     */
    private fun noDash(p: Pos) = toFen(p).split(" ").joinToString(" ") { if (it == "-") "" else it }

    private fun pvText(p: Pos, line: List<Int>): String {
        var q = p
        // Each move is named from the position it is played in.
        return line.joinToString(" ") { m -> q.uci(m).also { q = q.play(m) } }
    }

    // Empty FEN fields, as the app writes them, read as "-"; null when the library refuses the FEN.
    private fun parse(fen: String, c960: Boolean = chess960): Pos? {
        // Splitting on single spaces keeps empty fields in place, so field positions survive.
        val f = fen.trim().split(" ").map { it.ifEmpty { "-" } }
        val b = try {
            // The placement is read alone with neutral fields, to find kings and rooks before the
            // rights are judged.
            board(ChessGame("${f[0]} w - - 0 1"))
        } catch (e: RuntimeException) {
            return null
        }
        // K/Q take the outermost rook on that side of the king, a file letter (X-FEN) that rook.
        val castle = IntArray(4) { -1 }
        for (ch in f.getOrElse(2) { "-" }) {
            val s = if (ch.isUpperCase()) 1 else -1
            val row = if (s > 0) 56 else 0
            val k = b.indexOf(6 * s)
            // The king must stand on its home rank: row 56 for white, row 0 for black.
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
            // White rights use slots 0–1 and black 2–3. The even slot is the rook right of the
            // king.
            castle[(if (s > 0) 0 else 2) + (if (rf > k % 8) 0 else 1)] = row + rf
        }
        // Only a third- or sixth-rank square is kept as en passant.
        val ep = f.getOrElse(3) { "-" }.takeIf { Regex("[a-h][36]").matches(it) } ?: "-"
        // In Chess 960 the engine castles itself, so the library gets no castle rights.
        val rights = if (c960) "-" else rightsText(castle)
        return try {
            // Any side field but "b" reads as white. Missing or bad clocks become 0 and 1.
            Pos(ChessGame("${f[0]} ${if (f.getOrNull(1) == "b") "b" else "w"} $rights $ep ${f.getOrNull(4)?.toIntOrNull() ?: 0} ${f.getOrNull(5)?.toIntOrNull() ?: 1}"), castle, c960)
        } catch (e: RuntimeException) {
            null
        }
    }

    // the library's FEN; in Chess 960 with the rights the engine keeps
    private fun toFen(p: Pos): String {
        val f = p.g.fen.split(" ").toMutableList()
        // The library holds no rights in Chess 960, so the engine's are written as K/Q/k/q
        // letters.
        if (p.c960) f[2] = rightsText(p.castle)
        return f.joinToString(" ")
    }

    /**
     * A position of the library, and the rook squares of the rights K, Q, k, q (-1 when gone) that
     * the engine keeps for Chess 960. A move is from | to << 6 | promotion type << 12, squares
     * indexed as Utility.boardArray.
     */
    private class Pos(val g: ChessGame, val castle: IntArray, val c960: Boolean) {
        val side = if (g.sideToMove == Side.WHITE) 1 else -1
        /**
         * Built lazily and not thread-safe: each Pos is used by one search only.
         */
        val b by lazy(LazyThreadSafetyMode.NONE) { board(g) }

        // a standard castle is the king's two-square move, a Chess 960 one the king onto its own rook
        fun isCastle(m: Int): Boolean {
            val f = m and 63
            val t = m shr 6 and 63
            // 6 × 4 or -6 × -4 gives 24: a king onto a rook of its own side.
            return abs(b[f]) == 6 && (if (c960) b[f] * b[t] == 24 else abs(t - f) == 2)
        }

        /**
         * Codes 1..6 map to "p".."k", e.g. 5 gives "q".
         */
        fun promoLetter(m: Int) = if (m shr 12 == 0) "" else "pnbrqk"[(m shr 12) - 1].toString()

        fun uci(m: Int) = name(m and 63, false) + name(m shr 6 and 63, false) + promoLetter(m)

        fun inCheck() = g.isKingAttacked

        /**
         * Quiesce passes false, since a castle is never a capture.
         */
        fun legal(castles: Boolean = true): List<Int> {
            val moves = g.legalMoves.map { code(it) }
            return if (c960 && castles) moves + castles960() else moves
        }

        // the rook's right stands, every square the king and the rook cross is empty but for
        // themselves, and the king passes no attacked square
        private fun castles960(): List<Int> {
            val k = b.indexOf(6 * side)
            val out = ArrayList<Int>()
            for (i in (if (side > 0) 0..1 else 2..3)) {
                val rook = castle[i]
                // The rook must still stand on the right's square and on the king's rank.
                if (k < 0 || rook < 0 || b[rook] != 4 * side || rook / 8 != k / 8) continue
                // As in standard chess, the king ends on g or c and the rook on f or d.
                val kingTo = k / 8 * 8 + if (i % 2 == 0) 6 else 2
                val rookTo = k / 8 * 8 + if (i % 2 == 0) 5 else 3
                // E.g. king b1, rook a1, queen's side: the king goes to c1, the rook to d1, so the
                // span is a1..d1.
                val span = minOf(k, kingTo, rook, rookTo)..maxOf(k, kingTo, rook, rookTo)
                if (span.any { b[it] != 0 && it != k && it != rook }) continue
                // Both ends are included, so castling out of check is refused. King and rook are
                // lifted before each test.
                val safe = (minOf(k, kingTo)..maxOf(k, kingTo)).none { sq ->
                    val nb = b.copyOf()
                    nb[k] = 0
                    nb[rook] = 0
                    nb[sq] = 6 * side
                    ChessGame("${placement(nb)} ${if (side > 0) "w" else "b"} - - 0 1").isKingAttacked
                }
                // Encoded as king square to rook square.
                if (safe) out.add(k or (rook shl 6))
            }
            return out
        }

        fun play(m: Int): Pos {
            val f = m and 63
            val t = m shr 6 and 63
            // a king move drops both rights of its side, a move from or onto a rook square that one
            val rights = IntArray(4) { i -> if (castle[i] == f || castle[i] == t || abs(b[f]) == 6 && (i < 2) == (b[f] > 0)) -1 else castle[i] }
            // The library has no rights for this castle, so the board is rebuilt by hand.
            if (c960 && isCastle(m)) {
                val nb = b.copyOf()
                nb[f] = 0
                // Both squares are cleared first, because king or rook may land on the other's
                // start square.
                nb[t] = 0
                val row = f / 8 * 8
                nb[row + if (t > f) 6 else 2] = b[f]
                nb[row + if (t > f) 5 else 3] = b[t]
                val fen = g.fen.split(" ")
                // A castle moves no pawn and takes nothing, so the halfmove clock adds one. The
                // fullmove number grows after black.
                val full = fen[5].toInt() + if (side < 0) 1 else 0
                return Pos(ChessGame("${placement(nb)} ${if (side > 0) "b" else "w"} - - ${fen[4].toInt() + 1} $full"), rights, true)
            }
            // The move is played on a clone, so this Pos stays unchanged.
            val q = g.clone()
            // values()[code - 1] undoes the ordinal + 1 used by code().
            q.playMove(Move(SQUARES[f], SQUARES[t], if (m shr 12 == 0) null else PieceType.values()[(m shr 12) - 1]))
            return Pos(q, rights, c960)
        }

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
                // Ranks from the piece's own back rank: a white piece on row 7 gives 0.
                val adv = if (s > 0) 7 - r else r
                // Centre squares d4/e4/d5/e5 give 12, corners give 0.
                val center = 14 - abs(2 * r - 7) - abs(2 * c - 7)
                score += s * (VALUE[abs(pc)] + when (abs(pc)) {
                    // A white pawn on the fifth rank gives adv 4: 48, plus 16 on the d or e file.
                    1 -> adv * adv * 3 + if (c in 3..4) adv * 4 else 0
                    2, 3 -> center * 2
                    5 -> center
                    // With queens on the board, the king loses 15 per rank advanced. Without
                    // queens it is drawn to the centre.
                    6 -> if (queens) -adv * 15 else center * 3
                    else -> 0
                })
            }
            // White's view turned to the side to move's.
            return score * side
        }
    }

    private class Search(val stopped: () -> Boolean, val deadline: Long) {
        var nodes = 0L
        var abort = false
        var timed = false

        /**
         * The hint move comes first, then captures by most valuable victim and least valuable
         * attacker, then promotions. Pawn takes queen scores 1000 + 50 - 1 = 1049.
         */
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
            // The clock is read every 1024 nodes. The deadline counts only once timed is set.
            if (++nodes and 1023L == 0L && (stopped() || timed && System.currentTimeMillis() > deadline)) abort = true
            // An aborted search returns 0 all the way up. Callers check abort before using a
            // score.
            if (abort) return 0
            val check = p.inCheck()
            // a position in check is searched one ply deeper, so a mate is not cut off
            val d = if (check) depth + 1 else depth
            if (d <= 0 || ply >= MAX_PLY) return quiesce(p, alpha0, beta0)
            // no line can beat a mate already found nearer the root
            var alpha = maxOf(alpha0, -MATE + ply)
            val beta = minOf(beta0, MATE - ply - 1)
            if (alpha >= beta) return alpha
            val moves = p.legal()
            // The mate score carries its ply, so a nearer mate scores higher: ply 3 gives -31997.
            if (moves.isEmpty()) return if (check) -MATE + ply else 0
            val line = ArrayList<Int>()
            // The hint move at this ply is tried first at every node of that ply.
            for (m in order(p, moves, hint.getOrNull(ply))) {
                // Cleared so a refuted child's moves never enter pv.
                line.clear()
                val score = -alphaBeta(p.play(m), d - 1, -beta, -alpha, ply + 1, line, hint)
                if (abort) return 0
                if (score > alpha) {
                    alpha = score
                    pv.clear()
                    pv.add(m)
                    pv.addAll(line)
                    if (alpha >= beta) break
                }
            }
            return alpha
        }

        // captures and promotions only, until the position is quiet
        fun quiesce(p: Pos, alpha0: Int, beta: Int): Int {
            nodes++
            val stand = p.eval()
            // Stand pat: the side to move may decline every capture.
            if (stand >= beta) return stand
            var alpha = maxOf(alpha0, stand)
            val captures = p.legal(false).filter { p.b[it shr 6 and 63] * p.b[it and 63] < 0 || it shr 12 != 0 }
            for (m in order(p, captures, null)) {
                val score = -quiesce(p.play(m), -beta, -alpha)
                if (score >= beta) return score
                if (score > alpha) alpha = score
            }
            return alpha
        }
    }

    companion object {
        private const val START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        /**
         * MATE lies above any material sum, and INF above MATE.
         */
        private const val MATE = 32000
        private const val INF = 100000
        private const val MAX_PLY = 64
        /**
         * Indexed by piece code. The king counts 0.
         */
        private val VALUE = intArrayOf(0, 100, 320, 330, 500, 900, 0)
        // the library's squares in FEN order: a8 … h1, as Utility.boardArray
        private val SQUARES: List<Square> = Square.FEN_SQUARE_LIST
        private val SAN = Regex("([KQRBN])?([a-h])?([1-8])?[x:]?([a-h][1-8])=?([QRBNqrbn])?[+#]?")
        private val CASTLE = Regex("[O0](-?[O0]){1,2}[+#]?")

        // real names (e2) or app names (e1: the rank less one)
        private fun name(sq: Int, app: Boolean) = "${'a' + sq % 8}${(if (app) '7' else '8') - sq / 8}"

        /**
         * y 7 (rank 8) maps to row 0. E.g. e2 (x 4, y 1) gives 52.
         */
        private fun index(sq: Square) = (7 - sq.y) * 8 + sq.x

        /**
         * e7 to e8 promoting to a queen: 12 | 4 << 6 | 5 << 12 = 20748.
         */
        private fun code(m: Move) = index(m.from) or (index(m.to) shl 6) or ((m.promotion?.ordinal?.plus(1) ?: 0) shl 12)

        private fun board(g: ChessGame) = IntArray(64) {
            g.getPiece(SQUARES[it])?.let { p -> (p.pieceType.ordinal + 1) * (if (p.side == Side.WHITE) 1 else -1) } ?: 0
        }

        private fun placement(b: IntArray) = (0..7).joinToString("/") { r ->
            (0..7).joinToString("") { c ->
                val pc = b[r * 8 + c]
                // Empty squares are written as '1', then runs are merged: "111" becomes "3".
                if (pc == 0) "1" else "PNBRQK"[abs(pc) - 1].let { if (pc > 0) it else it.lowercaseChar() }.toString()
            }.replace(Regex("1+")) { it.value.length.toString() }
        }

        /**
         * One letter for each right whose rook square is set, "-" when none is.
         */
        private fun rightsText(castle: IntArray) = "KQkq".filterIndexed { i, _ -> castle[i] >= 0 }.ifEmpty { "-" }
    }
}
