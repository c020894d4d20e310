package com.github.torrozo.chess_master

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.torrozo.chess_master.engines.CinnamonEngine
import com.github.torrozo.chess_master.model.FenPositionDB
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.SoundEnum
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnDragListener {

    /**
     * These fields are held in the companion object, so every instance of the activity shares
     * them.
     */
    companion object {
        private var canvas: Drawer? = null
        private var currentPgnMove = 0
        private val viewByIdMap = HashMap<String, View>()
    }

    private enum class AnimationType {
        NORMAL,
        REVERSE,
        NONE
    }

    private enum class Color1 {
        RED,
        YELLOW,
        GREEN,
        PINK
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uuidgame: UUID?
        var s: String
        var gameBean: GameBean
        val db = FenPositionDB(this)
        // Result 0 comes back from Settings. Result 2 carries one action in its extras, and the
        // checks below run in order; the first one that matches returns.
        when (resultCode) {
            0 -> Settings.openSettings(this, data)
            2 -> {
                if (data != null) {
                    if (Utility.isUUID(data.getStringExtra("export"))) {
                        // While ads are enabled, export only shows the purchase prompt.
                        if (ADmob.adMobEnable) {
                            val string = getString(R.string.buy_app_export_pgn)
                            showBuy(string)
                            return
                        }
                        uuidgame = UUID.fromString(data.getStringExtra("export"))
                        // Request 1 exports a saved game as PGN. Any other request reads a stored
                        // FEN position instead.
                        if (requestCode == 1) {
                            s = getPgnShow(Companion.db.readGame(uuidgame!!))
                        } else {
                            val layout =  db.read(uuidgame!!)
                            s = layout
                        }
                        share(s)
                        return
                    }
                    // "-1" marks the all-games actions, which carry no UUID.
                    if (data.getStringExtra("delete_all") == "-1") {
                        Companion.db.deleteAllGame()
                        openPgn()
                        return
                    }
                    if (data.getStringExtra("export_all") == "-1") {
                        if (ADmob.adMobEnable) {
                            val string = getString(R.string.buy_app_export_pgn)
                            showBuy(string)
                            return
                        }
                        s = StringBuffer().let { strBuf ->
                            Companion.db.readAllGame().forEach {
                                strBuf.append(getPgnShow(it))
                                strBuf.append("\n\n")
                            }
                            strBuf.toString()
                        }
                        share(s)

                        return
                    }
                    if (Utility.isUUID(data.getStringExtra("rename"))) {
                        uuidgame = UUID.fromString(data.getStringExtra("rename"))
                        val value = data.getStringExtra("value")
                        Companion.db.rename(uuidgame!!, value!!)
                        openPgn()
                        return
                    }
                    if (Utility.isUUID(data.getStringExtra("delete"))) {
                        uuidgame = UUID.fromString(data.getStringExtra("delete"))
                        Companion.db.deleteGame(uuidgame!!)
                        openPgn()
                        return
                    }
                    if (Utility.isUUID(data.getStringExtra("show"))) {
                        uuidgame = UUID.fromString(data.getStringExtra("show"))
                        gameBean = Companion.db.readGame(uuidgame!!)
                        // The old move list and its buttons must be cleared before the new game
                        // adds its own.
                        clearStack()
                        // The opened game is a copy with a new UUID, so saving it creates a new
                        // record and leaves the stored game unchanged.
                        gameBean = gameBean.copy(name = gameBean.name + " copy")
                        gameBean = gameBean.copy(uuid = UUID.randomUUID())
                        loadPgnGame(gameBean)
                        canvas!!.setScoreList(this.gameBean.movesStack)
                    }
                }
            }
        }
    }

    private var boardImage = 0

    fun setBoardImage(boardImage: Int) {
        this.boardImage = boardImage
        // The drawable name is "board" followed by the number.
        val id = resources.getIdentifier("board$boardImage", "drawable", packageName)
        canvas?.setImage(id)
        canvas?.invalidate()
    }

    private var currentBackgroundLayout = 0

    fun setBackGround(k22: Int) {
        currentBackgroundLayout = k22
        val it = findViewById<View>(R.id.content_main)
        // Backgrounds are looked up by the name "background" plus the number. If the drawable
        // fails to load, the code falls back to background 1.
        try {
            it.background = getDrawable(resources.getIdentifier("background$k22", "drawable", packageName))
        } catch (e: Exception) {
            currentBackgroundLayout = 1
            setBackGround(1)
        }
    }


    private fun getPieceColorAt(mov: String): String {
        // An empty move returns empty. Otherwise the first two characters are the cell that is
        // checked.
        if (mov.isEmpty()) return mov
        return mov.substring(0, 2).let { cell ->
            Utility.getPieceColorAt(cell)
        }
    }

    fun getPieceAt(mov: String): String {
        if (mov.isEmpty()) return mov
        return mov.substring(0, 2).let { cell ->
            Utility.getPieceAt(cell)
        }
    }

    private val cinnamonEngine = CinnamonEngine(this)
    private lateinit var gameBean: GameBean
    private var currentPgnButton = 0
    private lateinit var arrayPgnButton: ArrayList<Button>

    private fun clearStack() {
        gameBean.movesStack.clear()
        val scroll_pgn_buttons = findViewById<LinearLayout>(R.id.scroll_pgn_buttons)
        currentPgnMove = 0
        arrayPgnButton.forEach {
            scroll_pgn_buttons.removeView(it)
        }
        arrayPgnButton.clear()
    }

    private fun clearStackUp() {
        if (currentPgnButton == -1) return
        // If the stack size equals the selected index, there is nothing to cut.
        if (gameBean.movesStack.size == currentPgnButton) return
        // Keeps the entries 0..currentPgnButton. For example, if button 3 is selected, four
        // entries stay, and the next move is added at index 4.
        gameBean.movesStack.setSize(currentPgnButton + 1)
        currentPgnMove = currentPgnButton + 1
        val scroll_pgn_buttons = findViewById<LinearLayout>(R.id.scroll_pgn_buttons)

        arrayPgnButton.forEach {

            // Tags are move indexes stored as strings. Every button past the selected one is
            // removed from the layout, so the list of moves can branch from that point.
            if (it.tag.toString().toInt() > currentPgnButton) {
                scroll_pgn_buttons.removeView(it)
            }
        }
        arrayPgnButton = arrayPgnButton.filter {
            it.tag.toString().toInt() <= currentPgnButton
        } as ArrayList<Button>
        // Setting this to -1 makes any later call return at once, until another button is clicked.
        currentPgnButton = -1
    }

    private fun colorPgnButton(s: Int) {
        arrayPgnButton.forEach {
            if (it.tag.toString() == s.toString()) {
                it.background = resources.getDrawable(R.drawable.square)
            } else {
                it.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    fun addPgnButton(s: String, tag: Int) {
        val short = findViewById<Button>(R.id.btn_template)
        val scroll_pgn_buttons = findViewById<LinearLayout>(R.id.scroll_pgn_buttons)
        val b = Button(this)
        arrayPgnButton.add(b)
        b.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (tag == 0)
            b.text = "0."
        else {
            // Odd tags carry a move number: tag 1 gives "1. e4" and tag 3 gives "2. Nf3", since
            // (tag + 1) / 2 counts full moves. Even tags hold the reply with no number.
            b.text = if (tag % 2 != 0) (((tag + 1) / 2)).toString() + ". " + s else s
        }
        b.isAllCaps = false
        b.layoutParams = short.layoutParams

        b.setTextColor(Color.WHITE)
        b.minHeight = 10
        b.minimumHeight = 10
        b.minWidth = 90
        b.minimumWidth = 90
        // Numbered moves sit to the right and replies to the left, so each pair of buttons reads
        // as one full move. Tag 0 is the start position and is centred.
        if (tag == 0) b.gravity = Gravity.CENTER else
            b.gravity = if (tag % 2 != 0) Gravity.RIGHT else Gravity.LEFT
        b.tag = tag.toString()
        b.setOnClickListener {
            val s = it.tag.toString()
            currentPgnMove = s.toInt()
            clickPgnButton(s.toInt(), AnimationType.NONE)
        }
        colorPgnButton(b.tag.toString().toInt())

        scroll_pgn_buttons.addView(b)
        val scroll_pgn = findViewById<HorizontalScrollView>(R.id.scroll_pgn)
        // Posted so that the scroll runs after the new button has been laid out and the end
        // position includes it.
        scroll_pgn.post { scroll_pgn.fullScroll(HorizontalScrollView.FOCUS_RIGHT) }
    }

    // Shows the position of the selected move, with sound and highlighted cells
    private fun clickPgnButtonOnEnd(type: AnimationType, activity: MainActivity, i: Int, s: String, s1: String): () -> Unit = {
        if (type == AnimationType.NORMAL && s.isNotEmpty()) {
            activity.let {
                val sound = if (it.getPieceAt(s1) != "-") {
                    SoundEnum.CAPTURE
                } else {
                    SoundEnum.MOVE
                }
                SoundHelper.playSound(it, sound)
            }
        }
        gameBean.fen = if (type == AnimationType.REVERSE) {
            // Going backwards shows the position before move i, which is stored at i - 1.
            colorPgnButton(i - 1)
            gameBean.movesStack.getAt(i - 1)
        } else {
            colorPgnButton(i)
            gameBean.movesStack.getAt(i)
        }.fen

        writeSideToMove()
        fenToBoard()
        doPerft()
        setColor(s, Color1.YELLOW)
        setColor(s1, Color1.YELLOW)
        if (type == AnimationType.REVERSE && s.isNotEmpty()) {
            activity.let {
                val sound = if (it.getPieceAt(s) != "-") {
                    SoundEnum.CAPTURE
                } else {
                    SoundEnum.MOVE
                }
                SoundHelper.playSound(it, sound)
            }
        }
        canvas!!.setScoreListCursor(i)
    }

    private fun clickPgnButton(tag: Int, anim: AnimationType) {
        IconHintObject.scorePerMovesStop(this)
        // Selecting any move other than the last one clears the result to "*".
        if (gameBean.movesStack.size != tag) {
            gameBean.result = "*"
        }

        val activity = this
        val ps = gameBean.movesStack.getAt(tag)
        // In human-versus-human games, the board is turned so that the side to move sits at the
        // bottom. The " w " and " b " checks read the side-to-move field of the FEN.
        if (gameBean.humanVShuman) {
            if (anim != AnimationType.NONE) {
                if (!isRotate() && sideToMove() == 'w') {
                    tryRotatePieces()
                } else if (isRotate() && sideToMove() == 'b') {
                    tryRotatePieces()
                }
            } else {
                // With no animation, tag 0 always shows White at the bottom.
                if (tag == 0) {
                    if (isRotate()) tryRotatePieces()
                } else if (tag == gameBean.movesStack.size - 1) {
                    if (ps.fen.contains(" b ") && !isRotate())
                        tryRotatePieces()
                } else {
                    if (anim == AnimationType.NONE) {
                        if (ps.fen.contains(" b ") && !isRotate()) {
                            tryRotatePieces()
                        } else if (ps.fen.contains(" w ") && isRotate()) {
                            tryRotatePieces()
                        }
                    }
                }
            }
        }

        val s: Pair<String, String>
        val move = ps.move

        currentPgnButton = tag;
        writeScore(gameBean.movesStack.getAt(tag).score)

        // Tag 0 has no move that led to it, so there are no cells to highlight or animate.
        if (tag == 0 && anim == AnimationType.NONE) {
            clickPgnButtonOnEnd(anim, activity, tag, "", "").invoke()
            return;
        }
        // The move string holds the from cell and then the to cell, two characters each. Reverse
        // playback swaps them so the animation runs from the destination back to the origin.
        if (anim == AnimationType.REVERSE) {
            s = Pair(move.substring(2, 4), move.substring(0, 2))
        } else {
            s = Pair(move.substring(0, 2), move.substring(2, 4))
        }
        val (cellFrom, cellTo) = s
        if (anim == AnimationType.NONE) {
            clickPgnButtonOnEnd(anim, activity, tag, cellFrom, cellTo).invoke()
            return
        }
        //do anim
        doAnim(cellFrom, cellTo, clickPgnButtonOnEnd(anim, activity, tag, cellFrom, cellTo))
    }

    fun isRotate() = gameBean.rotate == 180f

    private fun goSettings() {
        startActivityForResult(Intent(this, Settings::class.java), 0)
    }

    fun loadPgnGame(pgnBean: GameBean) {
        gameBean = pgnBean
        draw(!pgnBean.humanBlack)
        currentPgnMove = 0
        // Each move gets a button tagged with its index. After the loop, currentPgnMove equals the
        // stack size, and the decrement at the end leaves it on the last index. For example, 5
        // entries end at 4.
        for (i in 0 until pgnBean.movesStack.size) {
            addPgnButton(pgnBean.movesStack.getAt(i).movePgn, currentPgnMove++)
        }
        // The board opens at the final position of the loaded game.
        gameBean.fen = pgnBean.movesStack.getAt(pgnBean.movesStack.size - 1).fen
        fenToBoard()
        cinnamonEngine.chess960 = pgnBean.chess960
        findViewById<CheckBox>(R.id.chess_960_check).isChecked = pgnBean.chess960
        setAllPieces()
        writeSideToMove()
        currentPgnMove--
    }

    private fun saveFen(fen: String, name: String) {
        fenPositionDB.append(UUID.randomUUID(), fen, name)
    }

    private fun saveGame() {
        // A stack of size 1 holds only the starting position, so such a game is not saved.
        if (gameBean.movesStack.size > 1) db.upsert(gameBean)
    }

    fun keepScreenAlwaysOn(b: Boolean) {
        if (b)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun map2(id: Int, s: String) {
        map3(id, s).setOnDragListener(this)
    }

    // Registers the view for touches and remembers it under the given cell name
    private fun map3(id: Int, s: String): View {
        val it = findViewById<View>(id)
        it.setOnTouchListener(this)
        viewByIdMap[s] = it
        return it
    }


}
