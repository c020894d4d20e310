package com.github.torrozo.chess_master

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.DragEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.github.torrozo.chess_master.model.Chess960
import com.github.torrozo.chess_master.model.FenPositionDB
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.sql.DbManager
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.SoundEnum
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.Vector
import kotlin.math.min

class MainActivity : AppCompatActivity(), View.OnTouchListener, View.OnDragListener {

    companion object {
        @Volatile
        private var isAnalyzerFlag: Boolean = false

        @Volatile
        private var analyze_stopping: Boolean = false

        private var changeLayoutMode: Boolean = false

        private var canvas: Drawer? = null

        private var pieces_layout_default = 4

        // side length of a board cell drawn on screen
        private var SIZE_CELL = -1.0f

        private var KX = -1          // KX, KY is moviment offset to simulate rotation, -1 is out of range
        private var KY = -1
        private var KX_board = -1
        private var KY_board = -1

        lateinit var db: DbManager
        lateinit var fenPositionDB: FenPositionDB
    }


    private var dropped = false

    private lateinit var analyzer: Analyzer

    private var firstClicked: View? = null
    private var show_annotation = false

    private var in_edit = false
    private var boardImage = 0
    private lateinit var gameBean: GameBean

    private var theMenu: Menu? = null

    private var enableDraw = false

    private var countNplayed = 0L

    private var holeBackground: Drawable? = null

    var billingClient: BillingClient? = null

    private var perftMoves = Vector<String>()


    fun doPerft() {

        val f = gameBean.fen
        val dp = PerftTask(f, false)
        GlobalScope.launch {
            // Perft is polled until it yields moves, and the poll stops once the position changes.
            // Comparing against the captured FEN makes a stale search from an earlier position
            // exit instead of tinting the hint button for a board that has moved on.
            do {
                val (numMoves, moves) = dp.execute()
                if (numMoves != 0L && moves != null) {
                    perftMoves = moves.first
                    if (perftMoves.size > 0) {
                        runOnUiThread {
                            // The hint button is tinted only while the game is still running,
                            // since "*" marks an unfinished result.
                            if (gameBean.result == "*") {
                                findViewById<ImageButton>(R.id.RedoHint).backgroundTintList =
                                    ColorStateList.valueOf(getColor(R.color.yellow))
                                findViewById<LinearLayout>(R.id.iconLayout2)
                            }
                        }
                        break
                    }

                }
                // This yields between polls so the loop does not spin the coroutine thread while
                // the result is still empty.
                delay(1)
            } while (f == gameBean.fen)

        }
    }

    var digAlert: AlertDialog? = null


    fun whiteNOblack(): Char {
        val f = gameBean.fen
        // Reads the side-to-move field by offsetting from the end of the FEN, so it holds only
        // while the trailing fields keep a fixed width. For example, " w KQkq - 0 1" puts the side
        // letter 12 characters before the end. A longer castling or en-passant field, or a
        // multi-digit move counter, shifts that position.
        return f[f.length - 12]
    }

    override fun onDrag(view: View, event: DragEvent): Boolean {

        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {}
            DragEvent.ACTION_DRAG_ENTERED -> {}
            DragEvent.ACTION_DRAG_EXITED -> {}
            DragEvent.ACTION_DROP -> {
                // The drop is flagged before the drag ends, so ACTION_DRAG_ENDED can tell a piece
                // that landed on the board from one dragged off it.
                dropped = true
                val item = event.clipData.getItemAt(0)
                val dragData: String = item.text.toString()
                // The clip text carries the source view id (see onTouch), and the piece code is
                // read from that view's tag, not from the clip itself.
                val text = findViewById<EditText>(dragData.toInt()).tag.toString()
                val coord = view.tag.toString()
                setPiece(coord, text)
                setAllPieces()
                doColor(coord)
                disableControl()
            }
            DragEvent.ACTION_DRAG_ENDED -> {

                // If a drag ends with no drop, the piece was released outside the board, so its
                // origin square is emptied.
                if (!dropped) {
                    view.setBackgroundResource(0)
                    val coord = view.tag.toString()
                    setPiece(coord, "")
                    setAllPieces()
                    doColor(coord)
                }

                disableControl()
            }

            else -> {}
        }
        return true
    }

    var digAlert2: AlertDialog? = null

    private val size = Point()

    fun init(fen: String) {
        // This resets the game state first, because fenToBoard and the stack push below read
        // gameBean.fen and must see the new position.
        gameBean.fen = fen
        gameBean.movesStack = Vector()
        gameBean.result = "*"
        fenToBoard()
        findViewById<ImageButton>(R.id.buttonBack).backgroundTintList = ColorStateList.valueOf(getColor(R.color.green))
        disableControl()
        setColor()
        if (in_edit) setAllPieces()
        forceClearAllArrows(canvas!!)
        clearStack()
        // It seeds the undo stack with the starting position, so undoing never goes past it.
        pushStack(MoveStack(fen, "", "", 0))
        doPerft()
        if (FirebaseAuth.getInstance().currentUser != null) saveVersion()
        writeSideToMove()
    }

    private fun gdpr() {
        val sharedPref = getSharedPreferences("gdpr", Context.MODE_PRIVATE)
        val requestPersonalizedAds = sharedPref.getBoolean("requestPersonalizedAds", false)
        // The consent flow runs only until ads have once been allowed. After that the stored flag
        // skips it on later launches.
        if (!requestPersonalizedAds) {
            val params = ConsentRequestParameters
                .Builder()
                .build()

            val consentInformation = UserMessagingPlatform.getConsentInformation(this)


            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this
                    ) { loadAndShowError ->
                        Utility.myLog("form error:" + loadAndShowError.toString())
                        if (consentInformation.canRequestAds()) {
                            with(sharedPref.edit()) {
                                putBoolean("requestPersonalizedAds", true)
                                apply()
                            }
                        }
                        // The activity is finished after the consent form closes, whether or not
                        // an error was reported. A failed consent update also finishes it.
                        finish()
                    }
                },
                { requestConsentError ->

                    finish()
                })

        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        installSplashScreen()

        setContentView(R.layout.content_main)
        setNumberPicker()

        gdpr()


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_menu)!!)
        db = DbManager(this)
        fenPositionDB = FenPositionDB(this)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        // 999 is a sentinel for "never set", and only then is a default layout picked from the
        // locale.
        if (999 == Utility.get_int(sharedPref, "pieces_layout2", 999)) {
            pieces_layout_default = when (Utility.getLocale(this)) {
                Locale.JAPAN, Locale.JAPANESE, Locale.KOREAN, Locale.KOREA, Locale.CHINA, Locale.CHINESE, Locale.PRC, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE -> 4
                else -> 16
            }
        }

        canvas = findViewById(R.id.viewBoard)

        map()

        Settings.fetchSettings(this)

        if (ADmob.adMobEnable) {

            val purchasesUpdatedListener =
                PurchasesUpdatedListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        disableAdmob()
                        return@PurchasesUpdatedListener
                    }
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        purchases.forEach {
                            // Only purchased, unacknowledged items are acknowledged. Pending or
                            // already-acknowledged purchases are left alone.
                            if (it.purchaseState == Purchase.PurchaseState.PURCHASED
                                && !it.isAcknowledged
                            ) {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(it.purchaseToken)
                                billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build()) {}
                            }
                        }
                    }
                }
            billingClient = BillingClient.newBuilder(applicationContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
        }


        SoundHelper.initSound(this)

        Utility.supply()

        windowManager.defaultDisplay.getSize(size)

        findViewById<LinearLayout>(R.id.bottom_bar2).layoutParams.width = size.x

        // A cell is one eighth of the shorter screen side, so the 8x8 board fits in either
        // orientation. For example, on 1080x2340 the cell is 1080 / 8 = 135.0.
        SIZE_CELL = min(size.y, size.x).toFloat() / 8.0f
        // The vertical offset starts at one cell and the horizontal offset at zero.
        KY = SIZE_CELL.toInt()
        KX = 0

        KY_board = KY
        KX_board = 0

        val lastGame = db.readLastGame()


        if ((null == lastGame)) {
            // With no saved game, the current FEN is pushed with Int.MAX_VALUE in place of the
            // usual 0 that follows other positions.
            pushStack(MoveStack(gameBean.fen, "", "", Int.MAX_VALUE))
        } else {
            loadPgnGame(lastGame)
        }

        draw(!gameBean.humanBlack)

        // The board array is rebuilt after loading, so the piece views and the side-to-move label
        // match the restored FEN.
        fenToBoard()
        writeSideToMove()


        holeBackground = findViewById<View>(R.id.ahole).background

        doPerft()


        ADmob.adMobInit(this, findViewById(R.id.adBannerView))

        analyzer = Analyzer(this)

        // This holds the text from just before each edit, so an invalid entry can be put back.
        var last960Pos = ""
        findViewById<EditText>(R.id.pos_text_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(mEdit: Editable) {
                try {
                    val pos = mEdit.toString().trim().toInt()
                    // Chess960 positions are numbered from 1 to 960 and stored from index 0.
                    // Values outside that range, and non-numbers, fall into the catch.
                    if (pos > 960 || pos < 1) throw Exception()
                    init(Chess960.positions[pos - 1])
                } catch (e: Exception) {
                    // Restoring the text fires afterTextChanged again with the previous value.
                    findViewById<EditText>(R.id.pos_text_input).setText(last960Pos)
                    if (sound) SoundHelper.playSound1(SoundEnum.ERROR.value, 1)
                    doToastShort(getString(R.string.wrong_pos))
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                last960Pos = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        canvas!!.setImage(resources.getIdentifier("board$boardImage", "drawable", packageName))
        canvas!!.setScoreList(gameBean.movesStack)
        canvas!!.invalidate()
        IconHintObject.calculateIconHintThreadSafe(this)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved game goes into the bundle only while changing layout, so it can be restored
        // after the activity is recreated.
        if (changeLayoutMode) outState.putString("pgnGame", db!!.getStringGame(gameBean.pgnDate))
        outState.putString("who", if (gameBean.humanBlack) "black" else "white")
    }


    fun disableAdmob() {
        ADmob.adMobEnable = false
        Settings.updateSettings(this, "admob_enable", false)
        val layout = findViewById<LinearLayout>(R.id.bottom_bar)
        val adView = findViewById<AdView>(R.id.adBannerView)
        adView.visibility = View.GONE
        layout.removeView(adView)
    }

    /**
     * Rotates the board and swaps the human side when bWhite equals gameBean.humanBlack.
     */
    private fun whiteNBlack(bWhite: Boolean) {

        val iconBlackWhiteBack = findViewById<ImageButton>(R.id.iconBlackWhiteBack)
        when {
            // Nothing happens when the requested colour already matches the human's side.
            bWhite != gameBean.humanBlack -> {
            }

            else -> {
                canvas!!.clearArrowDrawn()
                // The FEN is rotated before the side flag flips, and the side-to-move field is
                // then rewritten for the new orientation.
                gameBean.fen = Utility.rotate(gameBean.fen)
                gameBean.humanBlack = !gameBean.humanBlack
                val f = gameBean.fen
                gameBean.fen = fenBlackMove(f)
                canvas!!.swapBoard(gameBean.humanBlack)
                setAllPieces()
                fenToBoard()
                clearStack()
                forceClearAllArrows(canvas!!)
                // After a side swap the history is cleared, and the rotated position becomes the
                // new base of the stack.
                pushStack(MoveStack(gameBean.fen, "", "", 0))
                disableControl()
                doPerft()

                iconBlackWhiteBack.setImageResource(R.drawable.rotate)
            }
        }

        // This runs on both paths, whether or not the board was swapped.
        setSquareParam(CELL_SQUARE_P1)
    }

    private fun swapBlackWhite() {
        setColor()

        if (!enableDraw) return

        val cl = findViewById<TextView>(R.id.who)

        findViewById<TextView>(R.id.ahole).background = holeBackground

        // While it is white's turn in an unfinished game, the side label shows "---" and no swap
        // is tried.
        if (!gameBean.isBlackMove && gameBean.result == "*") {
            cl.text = "---"; return
        }

        cl.text = if ((!gameBean.isBlackMove)) "=" else ""

        whiteNBlack(gameBean.fen.contains(" w "))
    }

    fun haveSquareAnimated(): Boolean {
        return when (android.os.Build.VERSION.SDK_INT) {
            in 16..19 -> {
                false
            }
            else -> {
                true
            }
        }
    }

    fun setSquareParam(i: Int) {
        cellSQUARE = i
    }

    private fun postWriteSideToMove() {
        findViewById<WebView>(R.id.gif).visibility = LinearLayout.VISIBLE
    }

    private fun setLocale(l: Locale) {
        Utility.setLocale(this, l)
    }

    private fun doAlertRename() {
        digAlert = AlertDialog.Builder(this)
            .setItems(
                arrayOf(
                    getString(R.string.rename_this_game), getString(R.string.rename_game),
                    getString(R.string.cancel_string)
                )
            ) { _, which ->
                when (which) {
                    // rename_t_game
                    0 -> {
                        digAlert2 = AlertDialog.Builder(this).create()
                        digAlert2!!.setTitle(getString(R.string.write_alias))
                        val add = layoutInflater.inflate(R.layout.new_name, null)

                        digAlert2!!.setView(add)
                        add.findViewById<Button>(R.id.btnOk).setOnClickListener {
                            db!!.update_alias_game(
                                add.findViewById<EditText>(R.id.new_name).text.toString(),
                                "" + db!!.getCountGames(), false
                            )
                            db.readLastGame()
                            digAlert2!!.cancel()
                            digAlert!!.cancel()
                            if (sound) SoundHelper.playSound1(SoundEnum.TIC.value, 1)
                        }
                        add.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                            digAlert2!!.cancel()
                            digAlert!!.cancel()
                            if (sound) SoundHelper.playSound1(SoundEnum.TIC.value, 1)
                        }
                        digAlert2!!.show()
                    }

                    // rename_game
                    1 -> {
                        digAlert2 = AlertDialog.Builder(this).create()
                        digAlert2!!.setTitle(getString(R.string.write_alias))
                        val add = layoutInflater.inflate(R.layout.new_name, null)

                        digAlert2!!.setView(add)
                        add.findViewById<Button>(R.id.btnOk).setOnClickListener {
                            db!!.update_alias_game(
                                add.findViewById<EditText>(R.id.new_name).text.toString(),
                                "" + db!!.getCountGames(), true
                            )
                            db.readLastGame()
                            digAlert2!!.cancel()
                            digAlert!!.cancel()
                            if (sound) SoundHelper.playSound1(SoundEnum.TIC.value, 1)
                        }
                        add.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                            digAlert2!!.cancel()
                            digAlert!!.cancel()
                            if (sound) SoundHelper.playSound1(SoundEnum.TIC.value, 1)
                        }
                        digAlert2!!.show()
                    }

                    // cancel
                    2 -> {
                        digAlert!!.cancel()
                    }
                }
            }.create()

        digAlert!!.show()
    }

    private lateinit var size2: Point
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // size2 is a lateinit field and is never assigned before this call.
        windowManager.defaultDisplay.getSize(size2)
        findViewById<LinearLayout>(R.id.bottom_bar2).layoutParams.width = size2.x
    }

    private fun showMenu(menu: Menu, b: Boolean) {
        menu.findItem(R.id.action_settings).isVisible = b
        menu.findItem(R.id.action_new_game).isVisible = b
        menu.findItem(R.id.action_analyzer).isVisible = b
        menu.findItem(R.id.action_layout).isVisible = b
        menu.findItem(R.id.action_my_games).isVisible = b
        menu.findItem(R.id.action_rename_game).isVisible = b

        menu.findItem(R.id.action_share_fen).isVisible = b
        menu.findItem(R.id.action_save_fen).isVisible = b
        menu.findItem(R.id.action_gen_puzzle).isVisible = b
        menu.findItem(R.id.action_remove_ads).isVisible = b
        menu.findItem(R.id.action_info).isVisible = b
    }

    override fun onPause() {
        super.onPause()
        IconHintObject.scorePerMovesStop(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        theMenu = menu

        // Edit mode hides the normal menu and shows only the FEN entry and saved-position
        // deletion.
        if (in_edit) {
            showMenu(menu, false)
            menu.findItem(R.id.action_enter_fen).isVisible = true
            menu.findItem(R.id.delete_saved_pos).isVisible = true
        } else {
            showMenu(menu, true)
            menu.findItem(R.id.action_enter_fen).isVisible = false
            menu.findItem(R.id.delete_saved_pos).isVisible = false
            // The remove-ads entry stays hidden once ads are already disabled.
            if (!ADmob.adMobEnable) menu.findItem(R.id.action_remove_ads).isVisible = false
        }
        return true
    }

    private fun replaceGoogleTranslated(s: String): String {
        return s.replace("float in version displayprofile is not of type float. ", "").trim()
    }

    private fun moveToPgnIsAmbiguous(a: Activity, ucimove: String): Boolean {
        // The move is in UCI form: characters 0 to 1 are the origin square and 2 to 3 are the
        // target, for example "g1f3".
        val to = ucimove.substring(2, 4)
        val fromSQ = ucimove.substring(0, 2)
        val from_color = Utility.getPieceColorAt(fromSQ)
        val from_piece = Utility.getPieceAt(fromSQ)

        for (e in (a as MainActivity).perftMoves) {
            // Perft entries may carry '-' and '*' markers, which are stripped before comparing
            // with the UCI move.
            val s = e.replace("-", "").replace("*", "")
            if (s != ucimove && s.endsWith(to)) {
                val c = s.substring(0, 2)
                val from_my_Color = Utility.getPieceColorAt(c)
                val from_my_Piece = Utility.getPieceAt(c)
                // A move is ambiguous when another legal move of the same piece type and colour
                // reaches the same square.
                return if ((from_my_Color.contains(from_color)) && from_piece == from_my_Piece)
                    true
                else continue
            }
        }
        return false
    }


    fun moveToPgn(move1: String): String {

        if (move1.isNullOrEmpty()) return move1
        val to = move1.substring(2, 4)
        val src = move1.substring(0, 2)
        val pieceSrc = Utility.getPieceAt(src)
        val fromIsAmbiguous =
            if (moveToPgnIsAmbiguous(this, move1)) {
                // Ambiguity is resolved by file only, so the origin's first character is used, for
                // example "Nbd2".
                src.substring(0, 1)
            } else ""

        val to_piece = Utility.getPieceAt(move1.substring(2, 4))

        if (pieceSrc.isEmpty()) return move1

        // Pawn moves get no piece letter, and captures are not marked with 'x'.
        if (pieceSrc == "p") {
            return "$fromIsAmbiguous$to"
        }

        // "-" marks an empty target square, so the move is written without 'x'.
        if (to_piece == "-")
            return "${pieceSrc.uppercase()}$fromIsAmbiguous$to"
        return "${pieceSrc.uppercase()}${fromIsAmbiguous}x$to"
    }

    fun getCastle(): String {
        return try {
            // The castling rights are field 3 of the FEN. If that field is missing, "-" is used.
            gameBean.fen.split(" ")[2]
        } catch (e: Exception) {
            "-"
        }
    }


    fun updateFen(side: Char, enpassant: String) {
        var se = 0

        var g = 0
        val buffer = StringBuffer()

        for (i in 0..7) {
            for (t in 0..7) {
                val m = Utility.boardArray[g++]
                if (m == "-") {
                    se++
                } else {
                    if (se != 0) buffer.append(se)
                    buffer.append(
                        Utility.decodePiece(m)
                    )
                    se = 0
                }
            }
            if (se != 0) buffer.append(se)
            se = 0
            // Rank separators go between ranks but not after the eighth rank, where g reaches 64.
            if (g < 64) buffer.append("/")
        }
        // Castling is kept from the current FEN, and the clocks are reset to "0 1".
        buffer.append(" $side " + getCastle() + " " + enpassant + " 0 1")
        gameBean.fen = buffer.toString()
    }

    fun fenToBoard() {
        Utility.boardArray = Array(64) { "" }

        for (i in 0..63) {
            Utility.boardArray[i] = "-"
        }
        val fen = gameBean.fen
        var c = 0
        for (i in fen.indices) {
            val v = fen[i]
            when {
                v.isDigit() -> {
                    // A digit in the FEN skips that many empty squares, and '/' needs no action
                    // because the index already moves row by row.
                    c += v.digitToInt()
                }
                v == '/' -> {
                }
                // Parsing stops at the first space, so only the piece-placement field is read.
                v == ' ' -> break
                else -> {

                    Utility.boardArray[c] = Utility.decodePiece(v)
                    c++
                }
            }
        }
        for (i in Utility.boardArray.indices) {
            val s = Utility.boardArray[i]
            setPiece(Utility.idxTOcoord[i], s)
        }
        writeScores()
    }

    private fun sideToMoveInt(): Int {
        return if (!gameBean.fen.contains(" w ")) 1 else 0
    }

    fun sideToMove(): Char {
        if (!gameBean.fen.contains(" w ")) return 'b'
        return 'w'
    }

    private fun getCoord(pos: String): Pair<Float, Float> {

        return Utility.pos2Coord[pos]!!
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {

        // Touches are ignored while the analyzer runs outside edit mode, while it is stopping, and
        // while the layout is changing.
        if (!in_edit && isAnalyzerFlag || analyze_stopping) {
            return true
        }
        if (changeLayoutMode) {
            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            if (gameBean.result != "*") {
                return true
            }

            val nn: Int = if (gameBean.humanVShuman) 40 else 20

            // Every nn moves outside edit mode (40 for human vs human, 20 otherwise), an ad video
            // must play. If it can't, input is refused. The counter is also bumped here, so the
            // same count does not trigger again.
            if (!in_edit && countNplayed % nn == 0L) {
                if (!ADmob.showADvideo()) {
                    showNoConnection()
                    return true
                }
                countNplayed++
            }


            setAllPieces()
            if (in_edit) {
                dropped = false

                val shadowBuilder = View.DragShadowBuilder(view)


                // The view id travels as clip text, and onDrag resolves it back to the source
                // view.
                view.startDrag(ClipData.newPlainText("id", "" + view.id), shadowBuilder, view, 0)

                val s = view.tag.toString()
                val s2 = view.tag.toString().uppercase()
                if (s != s2) view.background = findViewById<View>(R.id.ahole).background
                return true
            }
            if (this.firstClicked == null) {
                val s = view.tag.toString()
                if (view.background.toString().contains("BitmapDrawable")) {
                    setAllPieces()
                    firstClicked = view
                    doColor(s)
                }
                val s2 = Utility.boardArray[Utility.decodePos(s)]

                if (s2 == "-") {
                    firstClicked = null; return true
                }

                // A piece can be picked only if it belongs to the side to move and, against the
                // engine, to the human's colour. Codes 98 and 119 are 'b' and 'w'.
                if (s2[1] == sideToMove() &&
                    (gameBean.humanVShuman || (if (gameBean.humanBlack) s2[1].code == 98 else s2[1].code == 119))
                ) {
                    firstClicked = view
                } else {
                    firstClicked = null; return true
                }
            } else {

                val moveAfterAnimationEnd: () -> Unit = {
                    tryMove(view)
                    countNplayed++
                    firstClicked = null
                    writeScores()
                }

                if (onTouchIsAllow(this, firstClicked?.tag.toString(), view.tag.toString())) {
                    if (show_annotation)
                        IconHintObject.showIconHint(this, "" + firstClicked?.tag + view.tag)

                    // Any redo history above the current point is dropped before the new move is
                    // animated.
                    clearStackUp()

                    doAnim(
                        firstClicked?.tag.toString(),
                        view.tag.toString(),
                        firstClicked!!,
                        moveAfterAnimationEnd
                    )

                } else {
                    val s = view.tag.toString()
                    val s2 = Utility.boardArray[Utility.decodePos(s)]

                    // Tapping another piece re-selects it, but if it isn't the side to move the
                    // previous selection is kept.
                    if (s2.length > 1 && firstClicked != null) {
                        val tempFirstClicked = firstClicked
                        firstClicked = view

                        setAllPieces()
                        doColor(s)
                        if (s2[1] != sideToMove()) {
                            firstClicked = tempFirstClicked
                        }
                        return true
                    } else
                        firstClicked = null
                }
            }
        }
        return true
    }
}
