/*
 * Runs the chess board screen. Square views show pieces as background images, Utility.boardArray
 * holds the 64-square position as two-letter codes such as "pw" or "kb" with "-" for empty, and
 * gameBean.fen mirrors it as FEN. A touch or drag on a cell is checked against perftMoves, the
 * engine's legal moves for the current FEN, then applied to boardArray and turned back into FEN by
 * updateFen. Each move is pushed on the move stack with a PGN button, and against the engine
 * doGoEngine applies the reply the same way. Edit mode sets up a position before do_ok starts
 * play. Ads, billing, saved games and the analyzer are also handled here.
 */
package com.github.torrozo.chess_master

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.DragEvent
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.github.torrozo.chess_master.engines.CinnamonEngine
import com.github.torrozo.chess_master.model.Chess960
import com.github.torrozo.chess_master.model.FenPositionDB
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.model.SIDE
import com.github.torrozo.chess_master.sql.DbManager
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.SoundEnum
import com.github.torrozo.chess_master.utility.SoundHelper
import com.github.torrozo.chess_master.utility.Utility
import com.github.torrozo.chess_master.utility.Utility.Companion.boardArray
import com.github.torrozo.chess_master.utility.Utility.Companion.countCharInString
import com.github.torrozo.chess_master.utility.Utility.Companion.decodePos
import com.github.torrozo.chess_master.utility.Utility.Companion.decodePos2
import com.github.torrozo.chess_master.utility.Utility.Companion.getIdxTOcoord2
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.Vector
import kotlin.math.abs
import kotlin.math.min

/**
 * map() registers this activity as the touch and drag listener of every board cell, so all board
 * input arrives through onTouch and onDrag below.
 */
class MainActivity : AppCompatActivity() , View.OnTouchListener, View.OnDragListener {

    private lateinit var consentInformation: ConsentInformation
    /**
     * Created in onCreate only while ads are enabled. Every use goes through ?., so purchase
     * queries, flows and acknowledgements do nothing when ads were already off at start.
     */
    private var billingClient: BillingClient? = null

    /**
     * Backed by show_annotation. Turning it off also hides the hint icon at once, because no later
     * redraw would hide an icon that is already shown.
     */
    var showAnnotation: Boolean
        get() = show_annotation
        set(a) {
            show_annotation = a
            if (!a) findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
        }

    /**
     * Positions the board's square views for the given orientation
     */
    fun draw(whiteDown: Boolean) {
        // Drawer reads this flag, so the canvas drawing and the cell positions set below follow
        // the same orientation.
        Drawer.whiteDown = whiteDown
        val i = SIZE_CELL
        // coords maps a file or row position to a screen slot. The reversed array mirrors the
        // board both horizontally and vertically when black is at the bottom.
        val coords = if (whiteDown) {
            arrayOf(0, 1, 2, 3, 4, 5, 6, 7)
        } else {
            arrayOf(7, 6, 5, 4, 3, 2, 1, 0)
        }
        // Cell names use rank digits 7 down to 0, with "7" on the top row when white is down. With
        // SIZE_CELL 135, "e0" goes to (540, 945) when white is down and to (405, 0) when flipped,
        // before setCoord adds KX and KY.
        setCoord("a7", coords[0] * i, coords[0] * i)
        setCoord("b7", coords[1] * i, coords[0] * i)
        setCoord("c7", coords[2] * i, coords[0] * i)
        setCoord("d7", coords[3] * i, coords[0] * i)
        setCoord("e7", coords[4] * i, coords[0] * i)
        setCoord("f7", coords[5] * i, coords[0] * i)
        setCoord("g7", coords[6] * i, coords[0] * i)
        setCoord("h7", coords[7] * i, coords[0] * i)
        setCoord("a6", coords[0] * i, coords[1] * i)
        setCoord("b6", coords[1] * i, coords[1] * i)
        setCoord("c6", coords[2] * i, coords[1] * i)
        setCoord("d6", coords[3] * i, coords[1] * i)
        setCoord("e6", coords[4] * i, coords[1] * i)
        setCoord("f6", coords[5] * i, coords[1] * i)
        setCoord("g6", coords[6] * i, coords[1] * i)
        setCoord("h6", coords[7] * i, coords[1] * i)
        setCoord("a5", coords[0] * i, coords[2] * i)
        setCoord("b5", coords[1] * i, coords[2] * i)
        setCoord("c5", coords[2] * i, coords[2] * i)
        setCoord("d5", coords[3] * i, coords[2] * i)
        setCoord("e5", coords[4] * i, coords[2] * i)
        setCoord("f5", coords[5] * i, coords[2] * i)
        setCoord("g5", coords[6] * i, coords[2] * i)
        setCoord("h5", coords[7] * i, coords[2] * i)
        setCoord("a4", coords[0] * i, coords[3] * i)
        setCoord("b4", coords[1] * i, coords[3] * i)
        setCoord("c4", coords[2] * i, coords[3] * i)
        setCoord("d4", coords[3] * i, coords[3] * i)
        setCoord("e4", coords[4] * i, coords[3] * i)
        setCoord("f4", coords[5] * i, coords[3] * i)
        setCoord("g4", coords[6] * i, coords[3] * i)
        setCoord("h4", coords[7] * i, coords[3] * i)
        setCoord("a3", coords[0] * i, coords[4] * i)
        setCoord("b3", coords[1] * i, coords[4] * i)
        setCoord("c3", coords[2] * i, coords[4] * i)
        setCoord("d3", coords[3] * i, coords[4] * i)
        setCoord("e3", coords[4] * i, coords[4] * i)
        setCoord("f3", coords[5] * i, coords[4] * i)
        setCoord("g3", coords[6] * i, coords[4] * i)
        setCoord("h3", coords[7] * i, coords[4] * i)
        setCoord("a2", coords[0] * i, coords[5] * i)
        setCoord("b2", coords[1] * i, coords[5] * i)
        setCoord("c2", coords[2] * i, coords[5] * i)
        setCoord("d2", coords[3] * i, coords[5] * i)
        setCoord("e2", coords[4] * i, coords[5] * i)
        setCoord("f2", coords[5] * i, coords[5] * i)
        setCoord("g2", coords[6] * i, coords[5] * i)
        setCoord("h2", coords[7] * i, coords[5] * i)
        setCoord("a1", coords[0] * i, coords[6] * i)
        setCoord("b1", coords[1] * i, coords[6] * i)
        setCoord("c1", coords[2] * i, coords[6] * i)
        setCoord("d1", coords[3] * i, coords[6] * i)
        setCoord("e1", coords[4] * i, coords[6] * i)
        setCoord("f1", coords[5] * i, coords[6] * i)
        setCoord("g1", coords[6] * i, coords[6] * i)
        setCoord("h1", coords[7] * i, coords[6] * i)
        setCoord("a0", coords[0] * i, coords[7] * i)
        setCoord("b0", coords[1] * i, coords[7] * i)
        setCoord("c0", coords[2] * i, coords[7] * i)
        setCoord("d0", coords[3] * i, coords[7] * i)
        setCoord("e0", coords[4] * i, coords[7] * i)
        setCoord("f0", coords[5] * i, coords[7] * i)
        setCoord("g0", coords[6] * i, coords[7] * i)
        setCoord("h0", coords[7] * i, coords[7] * i)
    }
    
    /**
     * Looks up the single in-app product "premium". An empty result turns ads off. Otherwise the
     * purchase flow starts for the first product found, and its outcome arrives at the
     * PurchasesUpdatedListener built in onCreate. openBuy calls this only after the billing
     * connection reports OK.
     */
    private fun processPurchases() {
        val queryProductDetailsParams=QueryProductDetailsParams.newBuilder().setProductList(
                listOf(QueryProductDetailsParams.Product.newBuilder().setProductId("premium").setProductType(BillingClient.ProductType.INAPP).build())
        ).build()
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) {
            billingResult,productDetailsList->
            run {
                if (productDetailsList.isEmpty()) {
                    disableAdmob()
                } else {
                    val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList[0])
                                    .build()
                    )
                    val billingFlowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                    this@MainActivity.buy(billingFlowParams)
                }
            }
        }
    }

    /** Purchase item  */
    private fun buy(billingFlowParams: BillingFlowParams) {
        // launchBillingFlow needs the visible activity, which is why this is an instance method
        // rather than part of the query callback.
        billingClient?.launchBillingFlow(this, billingFlowParams)
    }

    override fun onResume() {
        super.onResume()
       // Runs on every resume while ads are on. Any in-app purchase returned by the query turns
       // ads off, so a purchase made while the activity was in the background is picked up on the
       // next resume.
       if ( ADmob.adMobEnable){
        billingClient?.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()){
            billingResult: BillingResult, list: List<Purchase> -> run {
            if (!list.isNullOrEmpty()) {
                disableAdmob()
            }
        }
        }
        }
    }

    /**
     * Asks the consent SDK to refresh the consent status. On success the consent form is loaded
     * and shown only if the SDK says one is required. A failure in either step is logged and does
     * not stop startup.
     */
    private fun gdpr() {

        val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this
                    ) { loadAndShowError: FormError? ->
                        Log.w(
                                "TAG", String.format(
                                "%s: %s",
                                loadAndShowError?.errorCode,
                                loadAndShowError?.message
                        )
                        )
                    }
                },
                { requestConsentError: FormError ->
                    Log.w(
                            "", String.format(
                            "%s: %s",
                            requestConsentError.errorCode,
                            requestConsentError.message
                    )
                    )
                })
    }

    /**
     * Square indices run row by row from the top: a8 is 0, h8 is 7, a1 is 56 and h1 is 63. So
     * index = (8 - rank) * 8 + file, for example E1 = 7 * 8 + 4 = 60 and D4 = 4 * 8 + 3 = 35.
     */
    companion object  {
        const val A1 = 56
        const val C1 = 58
        const val D1 = 59
        const val E1 = 60
        const val F1 = 61
        const val G1 = 62
        const val H1 = 63
        const val H2 = 55
        const val A2 = 48
        const val A8 = 0
        const val D8 = 3
        const val E8 = 4
        const val F8 = 5
        const val G8 = 6
        const val H8 = 7
        const val C4 = 34
        const val D4 = 35
        const val E4 = 36
        const val F4 = 37
        const val G4 = 38
        const val H4 = 39
        const val A5 = 24
        const val B5 = 25
        const val C5 = 26
        const val D5 = 27
        const val E5 = 28
        const val F5 = 29
        const val G5 = 30
        const val H5 = 31
        const val A4 = 32
        const val B4 = 33
        const val H6 = 23
        const val H7 = 15
        const val A7 = 8
        const val C8 = 2

        const val cinnamon_engine = "Cinnamon"
        /**
         * onTouch shows a video ad when countNplayed is a multiple of this value.
         * Human-against-human games use 40 instead.
         */
        const val AD_EVERY_CLICK = 20

        val TOT_CPU = Runtime.getRuntime().availableProcessors()
        const val MAX_PLY = 96

        /**
         * Used as the score of base stack entries. writeScore shows an empty text for it because
         * its absolute value is above 39000.
         */
        const val NO_SCORE = Int.MAX_VALUE

        /**
         * Index in gameBean.movesStack of the position being shown. pushStack sets it to the
         * newest entry, and the arrow buttons move it.
         */
        var currentPgnMove = 0

        /**
         * Id of the favourite position loaded last by do_load_favourite. The delete-saved-position
         * menu item removes that entry and then clears this.
         */
        private var currentSavedPos: UUID? = null


         /**
          * Hint state shared with IconHintObject. Moves and navigation clear iconHintList, and
          * clickHintCallBack writes the suggested from-to cells into targetHint.
          */
         var iconHnt = IconHintBean("", "")


        /**
         * Marked volatile so a write is seen at once by other threads reading it through
         * getAnalyzeStopping. While true, touches on the board are ignored and do_ok takes its
         * browse-analysis branch.
         */
        @Volatile
        private var analyze_stopping = false
        /**
         * True while the puzzle-generator setup is open. Edit drops then leave the ok, clear and
         * saved-position buttons hidden, and the Chess960 checkbox click is ignored.
         */
        private var generatingPuzzle = false
        fun setGeneratingPuzzle(b: Boolean) {
            generatingPuzzle = b
        }

        lateinit var fenPositionDB: FenPositionDB

        /**
         * do_stop copies this back into gameBean.ponder when an analysis ends.
         */
        var old_use_ponder = false// save gameBean.ponder


        /**
         * Only the two kings, on e8 and e1. do_clear loads it so the user can start placing pieces
         * from scratch.
         */
        const val emptyBoard = "4k3/8/8/8/8/8/8/4K3 w - - 0 1"

        /**
         * Suffix of the piece image views used by setPiece. onCreate picks 4 or 16 by locale when
         * no "pieces_layout2" setting is stored.
         */
        var pieces_layout_default = 4

        /**
         * Maps cell names ("a7".."i0"), palette keys ("wr", "bq", ...) and piece image ids such as
         * "rw4" to their views. It lives in the companion, so every instance shares one map.
         * setPiece and setColor look cells up here with !!, so map() must run before them.
         */
        private val viewByIdMap = HashMap<String?, View>()

        var canvas: Drawer? = null

        var show_coordinates = true// show coordinates in chessboard 'a - h', '1 - 8'

        /**
         * Edge of one cell in pixels, -1 until onCreate computes it. KX and KY are offsets that
         * setCoord adds to every cell position.
         */
        var SIZE_CELL = -1F
        var KY = -1
        var KX = -1
        var KX_board = -1
        var KY_board = -1
        /**
         * True while the layout picker is open. Board touches are ignored, and do_ok saves the
         * board and background choices and leaves the mode.
         */
        private var changeLayoutMode = false

        lateinit var db: DbManager
        const val START_POS = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        const val LOSE_RESULT = "0-1"
        const val WIN_RESULT = "1-0"
        /**
         * Set while the analyzer runs. Outside edit mode it blocks board touches, and do_ok starts
         * the analyzer when it is set.
         */
        @Volatile
        var isAnalyzerFlag = false
        fun isAnalyzer(): Boolean {
            return isAnalyzerFlag
        }

        fun getAnalyzeStopping(): Boolean {
            return analyze_stopping
        }

        fun setIsAnalyzer(b: Boolean) {
            isAnalyzerFlag = b
        }

        fun setAnalyzeStopping(analyze_stopping: Boolean) {
            this.analyze_stopping = analyze_stopping
        }

        // The promotion callback TryMoveFunction calls this with the activity after "from".
        @JvmStatic
        @JvmName("tryMove\$movement")
        fun tryMoveMovement(to: Int, tryCastle: Boolean, from: Int, activity: MainActivity, toYellow: String, enpassant: String, pgn: String, fromTag: String, promotion: String?) =
            activity.movement(to, tryCastle, from, toYellow, enpassant, pgn, fromTag, promotion)

        // asks again while the entered name is empty
        private fun askFenName(activity: MainActivity) {
            // The FEN saved is gameBean.fen as it is when OK is pressed, not when the dialog first
            // opened.
            activity.showEnterDialog(activity.getString(R.string.enter_a_name), activity.getString(R.string.name)) {
                val name = it
                if (name.isEmpty()) askFenName(activity)
                else activity.saveFen(activity.gameBean.fen, name)
            }
        }
    }


    private lateinit var theMenu: Menu
    private lateinit var analyzer: Analyzer

    /**
     * The engine is created with the activity, and its version string is read once for the info
     * dialog and the PGN headers.
     */
    val cinnamonEngine = CinnamonEngine(this)
    val cinnamonVersion = cinnamonEngine.version


    var show_battery_drain_cpu = true
    var show_battery_drain_ponder = true
    /**
     * When true, tryRotatePieces turns the pieces 180 degrees after each human-against-human move
     * so the side to move sees its pieces upright.
     */
    var rotate_pieces_on_2_player = true

    /**
     * Background of the "ahole" view. setPiece paints empty cells with it, and edit drags use it
     * so a lifted piece's cell looks empty.
     */
    private var holeBackground: Drawable? = null

    /**
     * Checked first in isDrawRepetition. When false, a threefold repetition does not end the game.
     */
    var draw_on_repetition = true
    private var boardImage = 0
    /**
     * True from setNewGame until do_ok, while the user is setting up a position. It changes how
     * touches, drops, menus and castling checkboxes behave.
     */
    private var in_edit = false
    private var show_annotation = false

    /**
     * Toggled by do_clear: true means the next press empties the board, false means it restores
     * oldBoard. Every edit drop sets it back to true.
     */
    @Volatile
    private var boardCleared = true

    var show_move = true
    private var show_graph = true

    /**
     * FEN saved before clearing and after each edit drop, so "unclear" restores the most recent
     * edited position.
     */
    private var oldBoard = ""

    var three_move_repetition = true

    var gameBean =
            GameBean(START_POS, UUID.randomUUID(), Utility.getCurrentDateTime(), System.currentTimeMillis(),
                    false, false, false, false, "*", 0F, START_POS, "", StackMoves())
    /**
     * -1 means play goes on from the newest position. Any other value is the stack index being
     * viewed, and the next move first drops all stack entries after it (clearStackUp).
     */
    private var currentPgnButton = -1
    /**
     * Cell that the next setPiece for that cell draws with a yellow overlay. setPiece clears it
     * after use, so the overlay is applied once.
     */
    private var toYellow = ""
    private var arrayPgnButton = ArrayList<Button>()
    /**
     * One forbidden from+to string per side, indexed by sideToMoveInt (0 white, 1 black). isAllow
     * rejects exactly that move and clears the entry as soon as a different move is tried.
     */
    private var forbidden3repetitions = arrayOf("", "")

    /**
     * Starts at 1, so with a 20-move cadence the first ad falls when it reaches 20. It only
     * advances after a completed move or a shown ad.
     */
    var countNplayed: Long = 1

    /**
     * Legal moves from the engine's perft. Each string is from-square, '-' or '*', then to-square,
     * with '*' marking a capture. isAllow, doColor, inCheck and checkLose read them by these
     * positions.
     */
    private var perftMoves = Vector<String>()

    var currentPiecesLayout = pieces_layout_default
    private var currentBackgroundLayout = 2
    private var currentBoardLayout = 1

    /**
     * Line filled by the analyzer through setAnalyzerList and replayed onto the move stack by
     * showAnalyzer.
     */
    private val analyzerList = ArrayList<IconHintObject.FromToText>()
    private var doubleBackToExitPressedOnce = false

    var sound = true
    private var size = Point()
    /**
     * Engine strength: 0 plays a random legal move, 1 searches to depth 3, and any other value is
     * passed to the engine as a time limit with depth 0.
     */
    var level_time = 500
    var engine = cinnamon_engine
    /**
     * Set while clickHintCallBack runs, so clickHint starts no second hint meanwhile.
     */
    private var doHint = false
    private var doubleBackToExitAlert = true

    /**
     * Tells ACTION_DRAG_ENDED whether a drop already redrew the board, so the board is redrawn
     * only for drags that end without a drop.
     */
    private var dropped = false
    /**
     * Cell view of the selected piece, or null when nothing is selected. Its tag is the
     * from-square of the next move.
     */
    var firstClicked: View? = null


    var digAlert: AlertDialog? = null


    /**
     * Reads the side letter at a fixed offset from the end. For START_POS the tail is "w KQkq - 0
     * 1", twelve characters, so the character found is 'w'. A shorter castling or en passant field
     * moves the letter.
     */
    fun whiteNOblack(): Char {
        val f = gameBean.fen
        return f[f.length - 12]
    }

    var digAlert2: AlertDialog? = null

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {

        // The content view must be set before setNumberPicker, map and every findViewById below.
        super.onCreate(savedInstanceState)
        installSplashScreen()

        setContentView(R.layout.content_main)
        setNumberPicker()

        gdpr()


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_menu)!!)
        db = DbManager(this)
        fenPositionDB = FenPositionDB(this)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        // The stored value 999 means "pieces_layout2" was never saved. In that case the default
        // layout is 4 for the listed Japanese, Korean and Chinese locales and 16 otherwise.
        if (999 == Utility.get_int(sharedPref, "pieces_layout2", 999)) {
            pieces_layout_default = when (Utility.getLocale(this)) {
                Locale.JAPAN, Locale.JAPANESE, Locale.KOREAN, Locale.KOREA, Locale.CHINA, Locale.CHINESE, Locale.PRC, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE -> 4
                else -> 16
            }
        }

        canvas = findViewById(R.id.viewBoard)

        // Fills viewByIdMap and attaches the listeners. It must run before anything that paints
        // cells, such as fenToBoard or pushStack.
        map()

        Settings.fetchSettings(this)

        if (ADmob.adMobEnable) {

            // The listener acknowledges purchased, not yet acknowledged items and turns ads off
            // when the item is already owned. A fresh purchase does not turn ads off here;
            // onResume does that once the purchase query returns it.
            val purchasesUpdatedListener =
                PurchasesUpdatedListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        disableAdmob()
                        return@PurchasesUpdatedListener
                    }
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        purchases.forEach {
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

        // One cell is an eighth of the shorter screen side. On a 1080 x 2340 screen SIZE_CELL is
        // 135, and KY = 135 places the board one cell below the top of its container.
        SIZE_CELL = min(size.y, size.x).toFloat() / 8.0f
        KY = SIZE_CELL.toInt()
        KX = 0

        KY_board = KY
        KX_board = 0

        val lastGame = db.readLastGame()


        // A saved game restores its whole move stack and buttons. Otherwise the stack starts from
        // the default start position.
        if ((null == lastGame)) {
            // With no saved game, the current FEN is pushed with NO_SCORE in place of the
            // usual 0 that follows other positions.
            pushStack(MoveStack(gameBean.fen, "", "", NO_SCORE))
        } else {
            loadPgnGame(lastGame)
        }

        // The board faces the human: white at the bottom unless the human plays black.
        draw(!gameBean.humanBlack)

        fenToBoard()
        writeSideToMove()


        holeBackground = findViewById<View>(R.id.ahole).background

        // Fills perftMoves for the loaded position. onTouch needs them before the first move can
        // be accepted.
        doPerft()


        ADmob.adMobInit(this, findViewById(R.id.adBannerView))

        analyzer = Analyzer(this)

        // Holds the field text from before each change, so an invalid entry can be put back.
        var last960Pos = ""
        findViewById<EditText>(R.id.pos_text_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(mEdit: Editable) {
                // An empty field loads nothing and is not put back, so restoring an empty text ends.
                if (mEdit.isEmpty()) return
                try {
                    // "5" loads Chess960.positions[4]. "0", "961" or a non-number throws, restores
                    // the previous text with an error sound and a toast, and that restore runs
                    // this watcher again on the old value.
                    val pos = mEdit.toString().trim().toInt()
                    if (pos > 960 || pos < 1) throw Exception()
                    init(Chess960.positions[pos - 1])
                } catch (e: Exception) {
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

        // Board images are drawable resources named "board" plus the number in boardImage.
        canvas!!.setImage(resources.getIdentifier("board$boardImage", "drawable", packageName))
        canvas!!.setScoreList(gameBean.movesStack)
        canvas!!.invalidate()
        IconHintObject.calculateIconHintThreadSafe(this)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The full game is written into the saved state only while the layout picker is open; the
        // human's colour is always written.
        if (changeLayoutMode) outState.putString("pgnGame", gameBean.toBlob())
        outState.putString("who", if (gameBean.humanBlack) "black" else "white")
    }


    /**
     * Turns ads off for good: the flag and the stored setting change, and the banner view is
     * removed from the bottom bar.
     */
    fun disableAdmob() {
        ADmob.adMobEnable = false
        Settings.updateSettings(this, "admob_enable", false)
        val layout = findViewById<LinearLayout>(R.id.bottom_bar)
        val adView = findViewById<AdView>(R.id.adBannerView)
        adView.visibility = View.GONE
        layout.removeView(adView)
    }

    fun haveSquareAnimated(): Boolean {
        // API levels 16 to 19 report false, every other level true.
        return when (android.os.Build.VERSION.SDK_INT) {
            in 16..19 -> {
                false
            }
            else -> {
                true
            }
        }
    }

    private lateinit var size2: Point
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        windowManager.defaultDisplay.getSize(size2)
        findViewById<LinearLayout>(R.id.bottom_bar2).layoutParams.width = size2.x
    }

    /**
     * Shows or hides the main menu items together. Edit mode, the layout picker and the analyzer
     * hide them, and do_ok or do_stop shows them again.
     */
    private fun showMenu(menu: Menu, b: Boolean) {
        menu.findItem(R.id.action_settings).isVisible = b
        menu.findItem(R.id.action_new_game).isVisible = b
        menu.findItem(R.id.action_analyzer).isVisible = b
        menu.findItem(R.id.action_layout).isVisible = b
        menu.findItem(R.id.action_my_games).isVisible = b
        menu.findItem(R.id.action_rename_game).isVisible = b

        menu.findItem(R.id.action_share_fen).isVisible = b
        menu.findItem(R.id.action_import_pgn).isVisible = b
        menu.findItem(R.id.action_save_fen).isVisible = b
        menu.findItem(R.id.action_gen_puzzle).isVisible = b
        menu.findItem(R.id.action_remove_ads).isVisible = b
        menu.findItem(R.id.action_info).isVisible = b
    }

    override fun onPause() {
        super.onPause()
        IconHintObject.scorePerMovesStop(this)
    }

    /**
     * Keeps the menu in theMenu for later showMenu calls. Edit mode shows only "enter FEN" and
     * "delete saved position", and normal mode hides "remove ads" once ads are off.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        theMenu = menu

        if (in_edit) {
            showMenu(menu, false)
            menu.findItem(R.id.action_enter_fen).isVisible = true
            menu.findItem(R.id.delete_saved_pos).isVisible = true
        } else {
            showMenu(menu, true)
            menu.findItem(R.id.action_enter_fen).isVisible = false
            menu.findItem(R.id.delete_saved_pos).isVisible = false
            if (!ADmob.adMobEnable) menu.findItem(R.id.action_remove_ads).isVisible = false
        }
        return true
    }

    private fun replaceGoogleTranslated(s: String): String {
        // Removes that exact phrase wherever it appears in s and trims the rest; any other text
        // comes back unchanged apart from the trim.
        return s.replace("float in version displayprofile is not of type float. ", "").trim()
    }

    /**
     * A move needs a disambiguating file when another legal move to the same square starts from a
     * piece of the same kind and colour. Example: with knights on b1 and f1 both able to reach d2,
     * the move b1-d2 matches f1-d2 and returns true.
     */
    private fun moveToPgnIsAmbiguous(a: MainActivity, ucimove: String): Boolean {
        val to = ucimove.substring(2, 4)
        val fromSQ = ucimove.substring(0, 2)
        val from_color = Utility.getPieceColorAt(fromSQ)
        val from_piece = Utility.getPieceAt(fromSQ)

        for (e in a.perftMoves) {
            val s = e.replace("-", "").replace("*", "")
            if (s != ucimove && s.endsWith(to)) {
                val c = s.substring(0, 2)
                val from_my_Color = Utility.getPieceColorAt(c)
                val from_my_Piece = Utility.getPieceAt(c)
                return if ((from_my_Color.contains(from_color)) && from_piece == from_my_Piece)
                    true
                else continue
            }
        }
        return false
    }


    /**
     * Builds short PGN text from the board before the move is made: a pawn gives the target
     * square, and a piece gives its uppercase letter, an optional source file, "x" on a capture,
     * and the target. A knight going to an empty f3 gives "Nf3". An empty square at the source
     * returns the move unchanged.
     */
    fun moveToPgn(move1: String): String {

        if (move1.isNullOrEmpty()) return move1
        // The move is in app names; the PGN names the real target square.
        val to = Utility.plus2(move1.substring(2, 4))
        val src = move1.substring(0, 2)
        val pieceSrc = Utility.getPieceAt(src)
        val fromIsAmbiguous =
            if (moveToPgnIsAmbiguous(this, move1)) {
                src.substring(0, 1)
            } else ""

        val to_piece = Utility.getPieceAt(move1.substring(2, 4))

        if (pieceSrc.isEmpty()) return move1

        if (pieceSrc == "p") {
            return "$fromIsAmbiguous$to"
        }

        if (to_piece == "-")
            return "${pieceSrc.uppercase()}$fromIsAmbiguous$to"
        return "${pieceSrc.uppercase()}${fromIsAmbiguous}x$to"
    }

    /**
     * Third FEN field, the castling rights. A FEN with fewer fields gives "-".
     */
    fun getCastle(): String {
        return try {
            gameBean.fen.split(" ")[2]
        } catch (e: Exception) {
            "-"
        }
    }


    /**
     * Rebuilds the placement field from boardArray, index 0 first, counting runs of empty squares.
     * A rank holding a white rook, two empty squares, the white king, three empty squares and a
     * white rook becomes "R2K3R". A fully empty rank becomes "8".
     */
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
            // g counts squares read so far, so no slash follows the eighth rank.
            if (g < 64) buffer.append("/")
        }
        // Castling rights are copied from the old FEN, so they must be updated before this call.
        // The move counters are always written as "0 1".
        buffer.append(" $side " + getCastle() + " " + enpassant + " 0 1")
        gameBean.fen = buffer.toString()
    }

    /**
     * Parses the placement field into a new boardArray and repaints every cell. Digits skip that
     * many squares, letters fill one square, and parsing stops at the first space. For emptyBoard,
     * "4k3" puts the black king at index 4 (e8) and "4K3" the white king at 60 (e1).
     */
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
                    c += v.digitToInt()
                }
                v == '/' -> {
                }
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
        // The material bars are refreshed on each full repaint.
        writeScores()
    }

    /**
     * Index into forbidden3repetitions: 0 for white to move, 1 otherwise.
     */
    private fun sideToMoveInt(): Int {
        return if (!gameBean.fen.contains(" w ")) 1 else 0
    }

    fun sideToMove(): Char {
        if (!gameBean.fen.contains(" w ")) return 'b'
        return 'w'
    }

    /**
     * pos2Coord is filled by setCoord during draw, so asking for a cell that has not been
     * positioned throws.
     */
    private fun getCoord(pos: String): Pair<Float, Float> {

        return Utility.pos2Coord[pos]!!
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {

        // Evaluated as (!in_edit && isAnalyzerFlag) || analyze_stopping: the analyzer blocks play
        // but not editing, while stopping blocks both.
        if (!in_edit && isAnalyzerFlag || analyze_stopping) {
            return true
        }
        if (changeLayoutMode) {
            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            // A finished game ("*" means unfinished) accepts no more moves until a history button
            // resets the result.
            if (gameBean.result != "*") {
                return true
            }

            val nn = if (gameBean.humanVShuman) 40 else AD_EVERY_CLICK

            // With the counter at 20 the ad is shown and the counter becomes 21. If the ad cannot
            // be shown, the touch is dropped and the counter stays, so the next touch tries again.
            if (!in_edit && countNplayed % nn == 0L) {
                if (!ADmob.showADvideo()) {
                    showNoConnection()
                    return true
                }
                countNplayed++
            }


            // Repainting every piece removes earlier highlights before the new selection is
            // marked.
            setAllPieces()
            // In edit mode a touch starts a drag whose local state is the touched view. onDrag
            // reads that view's tag to know where the piece came from.
            if (in_edit) {
                dropped = false

                val shadowBuilder = View.DragShadowBuilder(view)


                view.startDrag(ClipData.newPlainText("id", "" + view.id), shadowBuilder, view, 0)

                val s = view.tag.toString()
                val s2 = view.tag.toString().uppercase()
                // Board cells have tags with lowercase letters. Their piece is hidden during the
                // drag so the cell looks empty; palette views keep their image.
                if (s != s2) view.background = findViewById<View>(R.id.ahole).background
                return true
            }
            // First click: move marks are shown for any cell painted with a bitmap, but the
            // selection is kept only for a piece of the side to move. Against the engine that
            // piece must also be the human's colour; an empty cell clears the selection.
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
                // engine, to the human's colour.
                if (s2[1] == sideToMove() &&
                    (gameBean.humanVShuman || (if (gameBean.humanBlack) s2[1] == 'b' else s2[1] == 'w'))
                ) {
                    firstClicked = view
                } else {
                    firstClicked = null; return true
                }
            } else {

                // Runs after the slide animation, so the board data changes only once the piece
                // has visually arrived.
                val moveAfterAnimationEnd: () -> Unit = {
                    tryMove(view)
                    countNplayed++
                    firstClicked = null
                    writeScores()
                }

                // Legal moves animate and play. History after the viewed position is dropped
                // first, so the move is pushed after the position it was made from.
                if (isAllow(this, firstClicked?.tag.toString(), view.tag.toString())) {
                    if (show_annotation)
                        IconHintObject.showIconHint(this, "" + firstClicked?.tag + view.tag)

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

                    // Clicking another piece while one is selected moves the selection and its
                    // marks there. If that piece is not the side to move, its marks stay visible
                    // but the old selection is kept.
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

    /**
     * Tells whether the move from-to is a legal move and not the move forbidden by threefold repetition
     */
    private fun isAllow(activity: MainActivity, from: String, to: String): Boolean {

        // Example: if "e2e4" is the string stored for white, white cannot play e2-e4 now; any
        // other white move clears the entry.
        if ((from + to) == activity.forbidden3repetitions[activity.sideToMoveInt()]) return false

        else {
            //reset because the moves are different
            activity.forbidden3repetitions[activity.sideToMoveInt()] = ""
        }

        // The move is accepted whether perft lists it as a quiet move "from-to" or as a capture
        // "from*to".
        for (m in activity.perftMoves)
                if (m.contains("$from-$to")) return true
                else if (m.contains("$from*$to")) return true

        return false

    }

    /**
     * In setColor, GREEN adds no colour layer; its cell shows only the faded image of the selected
     * piece. RED, YELLOW and PINK add a tinted layer.
     */
    private enum class Highlight {
        RED, YELLOW, GREEN, PINK
    }

    private fun writeScores() {
        val whiteScore2 = Utility.getScore('w')
        // The black bar shows Utility.getScore('b') with 1.5 added, while the white value is shown
        // as returned.
        val blackScore2 = Utility.getScore('b') + 1.5
        val white = getString(R.string.white)
        val black = getString(R.string.black)

        val scoreBarWhiteB = findViewById<Button>(R.id.scores_bar_white)
        val scoreBarBlackB = findViewById<Button>(R.id.scores_bar_black)

        val scoreBarBlack = "$black $blackScore2"
        scoreBarWhiteB.text = "$white $whiteScore2"
        scoreBarBlackB.text = scoreBarBlack

    }

    /**
     * Animates the view registered for cellFrom; viewByIdMap must already hold that cell.
     */
    fun doAnim(cellFrom: String, cellTo: String, onEnd: () -> Unit) {
        doAnim(cellFrom, cellTo, viewByIdMap[cellFrom]!!, onEnd)


    }

    /**
     * Pieces are backgrounds of fixed cell views. The source cell view slides by the pixel
     * distance between the two cells over 400 ms, raised in z so it draws above the others, and
     * then snaps back so onEnd can repaint the backgrounds. Example: with SIZE_CELL 135, e0 to e2
     * slides by (0, -270).
     */
    fun doAnim(cellFrom: String, cellTo: String, view: View, onEnd: () -> Unit) {


        val (x1, y1) = getCoord(cellFrom)
        val (x2, y2) = getCoord(cellTo)
        val oldZ = view.z
        val animate = TranslateAnimation(0f, x2 - x1, 0f, y2 - y1)
        view.z = 100f
        animate.duration = 400
        animate.interpolator = DecelerateInterpolator()


        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // put the view back where it started and restore its z order
                view.clearAnimation()
                view.x = x1
                view.y = y1
                view.z = oldZ
                onEnd()
            }
        })
        view.startAnimation(animate)
    }


    /**
     * The dragged view always comes from onTouch's startDrag local state, so its tag names the
     * source: a board cell or a palette piece.
     */
    override fun onDrag(v: View, event: DragEvent): Boolean {
        val action = event.action
        val view = event.localState as View

        val pieceTag = view.tag.toString()

        when (action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                // In play mode a drag only shows the move marks of the dragged piece.
                if (in_edit) {
                    if (pieceTag != pieceTag.uppercase()) view.background = findViewById<View>(R.id.ahole).background
                } else doColor(pieceTag)
            }
            DragEvent.ACTION_DROP -> {
                /**
                 *               a8--h8
                 *               | |  |
                 *               a1--h1
                 */
                dropped = true
                // A drop outside the board has the root view's tag "content_main" and removes the
                // piece. Palette pieces and kings cannot be removed this way.
                val destinization = v.tag.toString()
                if (destinization == "content_main") {
                    //remove piece
                    if (pieceTag == pieceTag.uppercase()) return true
                    val fromI = Utility.decodePos(pieceTag)

                    if (getPieceAt(pieceTag) == "k") {
                        setAllPieces()
                        SoundHelper.playSound(this, SoundEnum.ERROR)
                        return true
                    }
                    boardArray[fromI] = "-"
                    updateFen(getXside(), "-")
                    setAllPieces()
                    fixCastle()
                    oldBoard = this.gameBean.fen
                    return true

                }
                // Dropping a piece back on its own cell only repaints the board.
                if (pieceTag == destinization) {
                    setAllPieces()
                    return true
                }
                if (in_edit) {

                    if (getPieceColorAt(destinization).startsWith('k')) { //can't remove a king
                        SoundHelper.playSound(this, SoundEnum.ERROR)
                        setAllPieces()
                        return true
                    }
                    // Pawns, whether new from the palette or moved on the board, cannot go to
                    // index 56 or above (rank 1) or 7 or below (rank 8).
                    if (pieceTag.startsWith('p', true)) {
                        val fromI = Utility.decodePos(destinization)
                        if (fromI >= A1 || fromI <= H8) { //can't set pawn in the 1 rank or in 8 rank
                            SoundHelper.playSound(this, SoundEnum.ERROR)
                            setAllPieces()
                            return true
                        }

                    } else if (pieceTag != pieceTag.uppercase() && boardArray[Utility.decodePos(pieceTag)].startsWith('p', true)) {
                        val fromI = Utility.decodePos(destinization)
                        if (fromI >= A1 || fromI <= H8) { //can't set pawn in the 1 rank or in 8 rank piece
                            SoundHelper.playSound(this, SoundEnum.ERROR)
                            setAllPieces()
                            return true
                        }


                    }
                    boardCleared = true

                    if (!generatingPuzzle) {
                        findViewById<ImageButton>(R.id.button_ok).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.button_clear).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.button_saved_pos).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.button_unclear).visibility = View.GONE
                    }
                    // A palette tag lowercased is the new piece's code; a board drag moves the
                    // code and empties its source.
                    if (pieceTag == pieceTag.uppercase()) boardArray[Utility.decodePos(destinization)] = pieceTag.lowercase()

                    else {
                        val fromI = Utility.decodePos(pieceTag)
                        boardArray[Utility.decodePos(destinization)] = boardArray[fromI]
                        boardArray[fromI] = "-"

                    }
                    // getXside() is the side opposite the FEN's current letter, so each edit drop
                    // flips the side letter. do_ok later sets white to move with setSide('w').
                    updateFen(getXside(), "-")
                    setAllPieces()
                    // After each edit the castling rights are re-checked against where the kings
                    // and rooks now stand.
                    fixCastle()
                    oldBoard = this.gameBean.fen

                    return true
                }

            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // A drag that already dropped has repainted; only a drag cancelled without a drop
                // repaints here.
                if (dropped) return true
                setAllPieces()
                dropped = true
            }
        }
        return true
    }

    /**
     * Counts the FEN letter for a piece code in sub: "qw" counts 'Q', "qb" counts 'q'.
     */
    private fun checkFen(p: String, sub: String): Int {
        val side = p[1]
        val piece = p[0]
        val p1: Char = if (side == 'w') piece.uppercaseChar() else piece
        return countCharInString(p1, sub)

    }

    /**
     * Marks a solved puzzle as a white win and shows the retry button.
     */
    fun doSolved() {
        val solved = getString(R.string.solved)
        writeHeader(solved)
        SoundHelper.playSound(this, SoundEnum.SOLVED)
        gameBean.result = WIN_RESULT
        findViewById<View>(R.id.button_retry).visibility = View.VISIBLE
    }

    /**
     * A white pawn moving from index 15 or less, or a black pawn from 48 or more, is promoting, so
     * the choice dialog decides the new piece. Any other move calls movement with null at once.
     */
    private fun tryPromotion(from: Int, movement: (String?) -> Unit) {

        val pieceT = boardArray[from]
        val side = pieceT[1]

        if (pieceT[0] == 'p') {
            if (pieceT == "pw" && from <= H7) {
                tryPromotionDialog(this, movement, side)

            } else if (pieceT == "pb" && from >= A2) {
                tryPromotionDialog(this, movement, side)


            } else movement(null)
        } else movement(null)

    }

    /**
     * Each button passes the piece code with the side letter, such as "nw", to the move callback.
     * Touches outside cannot close the dialog, so the move always completes with a piece.
     */
    private fun tryPromotionDialog(activity: MainActivity, movement: (String?) -> Unit, side: Char) {

        val alertDialog = AlertDialog.Builder(activity).create()
        val view = activity.layoutInflater.inflate(R.layout.promotion, null)
        alertDialog.setView(view)
        val q = view.findViewById<Button>(R.id.prom_queen)
        q.setOnClickListener {
            movement("q$side")
            alertDialog.dismiss()

        }
        val n = view.findViewById<Button>(R.id.prom_knight)
        n.setOnClickListener {
            movement("n$side")

            alertDialog.dismiss()
        }
        val b = view.findViewById<Button>(R.id.prom_bishop)
        b.setOnClickListener {
            movement("b$side")
            alertDialog.dismiss()
        }
        val r = view.findViewById<Button>(R.id.prom_rook)
        r.setOnClickListener {
            movement("r$side")

            alertDialog.dismiss()
        }
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * Try castle
     */
    private fun tryCastle(from: Int, to: Int): Boolean {
        // The Chess960 checkbox picks the castling rules, so it must match the game being played.
        return if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            tryCastle960(from, to)
        } else
            tryCastleStandard(from, to)

    }

    private fun tryCastle960(from: Int, to: Int): Boolean {
        /**
         * Chess960 castling
         * from == king
         * to == rook
         */

        val pieceFrom = boardArray[from]
        // A king move clears all castling rights of its side, even when it is not castling.
        // Castling happens only when the king is dropped on its own rook; king and rook land on c
        // and d files (long, rook to the left of the king) or g and f files (short).
        val pieceTo = boardArray[to]

        if (pieceFrom == "kw") {
            removeAllCastleW()
            if (pieceTo == "rw") {
                boardArray[from] = "-"
                boardArray[to] = "-"
                if (from > to) { //long
                    boardArray[D1] = "rw"
                    boardArray[C1] = "kw"
                } else { // short
                    boardArray[F1] = "rw"
                    boardArray[G1] = "kw"
                }

                return true
            }
        } else if (pieceFrom == "kb") {
            removeAllCastleB()
            if (pieceTo == "rb") {
                boardArray[from] = "-"
                boardArray[to] = "-"
                if (from > to) { //long
                    boardArray[D8] = "rb"
                    boardArray[C8] = "kb"
                } else { // short
                    boardArray[F8] = "rb"
                    boardArray[G8] = "kb"
                }
                return true
            }
        }


        return false

    }

    private fun tryCastleStandard(from: Int, to: Int): Boolean {

        // A rook leaving its corner removes only that side's right; a king leaving e1 or e8
        // removes both.
        val pieceT = boardArray[from]
        if (pieceT[0] == 'r') {
            if (from == H1) if (pieceT == "rw") removeKCastleW()
            if (from == A1) if (pieceT == "rw") removeQCastleW()
            if (from == H8) if (pieceT == "rb") removeKCastleB()
            if (from == A8) if (pieceT == "rb") removeQCastleB()

        }

        if (from == E1 && pieceT == "kw") {
            removeAllCastleW()
            //white king 0-0
            if (to == G1 && boardArray[H1] == "rw") {
                boardArray[G1] = "kw"
                boardArray[F1] = "rw"
                boardArray[E1] = "-"
                boardArray[H1] = "-"
                return true
            }
            //white queen 0-0-0
            if (to == C1 && boardArray[A1] == "rw") {
                boardArray[D1] = "rw"
                boardArray[C1] = "kw"
                boardArray[A1] = "-"
                boardArray[E1] = "-"
                return true
            }
        }
        if (from == E8 && pieceT == "kb") {
            removeAllCastleB()


            //black king 0-0
            if (to == G8 && boardArray[H8] == "rb") {
                boardArray[G8] = "kb"
                boardArray[F8] = "rb"
                boardArray[E8] = "-"
                boardArray[H8] = "-"
                return true
            }
            //black queen 0-0-0
            if (to == C8 && boardArray[A8] == "rb") {
                boardArray[D8] = "rb"
                boardArray[C8] = "kb"
                boardArray[A8] = "-"
                boardArray[E8] = "-"
                return true
            }
        }
        return false

    }

    /**
     * Returns the en passant square left by a pawn double move, or "-"
     * e.g.: d7d5 leaves d6
     */
    private fun getEnpassant(from: String, to: String): String {

        // Square names are turned to indices first; the board must still hold the pawn on its
        // from-square.
        return getEnpassant(decodePos2(from), decodePos2(to))

    }

    private fun getEnpassant(from: Int, to: Int): String {
        val r = getEnpassant2(from, to)
        return if (r == -1) "-" else getIdxTOcoord2()[r]
    }

    private fun getEnpassant2(from: Int, to: Int): Int {

        // Example: a white pawn from e2 (52) to e4 (36) returns 44, the e3 square; a black pawn
        // from d7 (11) to d5 (27) returns 19, d6.
        if (boardArray[from] == "pw" && from in A2..H2 && to in A4..H4) return to + 8
        if (boardArray[from] == "pb" && from in A7..H7 && to in A5..H5) return to - 8
        return -1
    }

    /**
     * Maps an en passant target square to the index of the pawn captured through it. Example: "d3"
     * is behind a white pawn that moved to d4, so D4 (35) is cleared.
     */
    private fun enpassantToRemove(en: String): Int = when (en) {
        "d3" -> D4
        "d6" -> D5
        "a3" -> A4
        "a6" -> A5
        "b3" -> B4
        "b6" -> B5
        "c3" -> C4
        "c6" -> C5
        "e3" -> E4
        "e6" -> E5
        "f3" -> F4
        "f6" -> F5
        "g3" -> G4
        "g6" -> G5
        "h3" -> H4
        "h6" -> H5
        else -> -1
    }


    /**
     * Completes a human move whose castling, if any, tryCastle already made on the board. It fills
     * the target, empties the source unless castling, removes an en passant victim, rewrites the
     * FEN with the other side to move, scores it, pushes it and repaints. Then it either prepares
     * the next human turn or schedules the engine's reply.
     */
    private fun movement(to: Int, tryCastle: Boolean, from: Int, toYellow: String, enpassant: String, pgn: String, fromTag: String, promotion: String?) {

        if (promotion != null)
            boardArray[to] = promotion
        else if (!tryCastle) boardArray[to] = boardArray[from]

        if (!tryCastle) boardArray[from] = "-"

        // When a pawn lands on the stored en passant square, the captured pawn stands on a
        // different square and is removed separately.
        if (boardArray[to].startsWith("p") && gameBean.getEnpassant() == Utility.plus2(toYellow)) {
            val s8 = enpassantToRemove(gameBean.getEnpassant())
            boardArray[s8] = "-"
        }

        // The FEN is rebuilt after all board edits and before scoring, since engine_get_score
        // reads it.
        updateFen(getXside(), enpassant)

        val score = engine_get_score(gameBean.fen)

        writeScore(score)
        pushStack(MoveStack(gameBean.fen, pgn, fromTag + toYellow, score))
        for ((i1, s) in boardArray.withIndex()) setPiece(Utility.getIdxTOcoord()[i1], s)

        firstClicked = null
        // Recomputes legal moves for the new side to move; this also reports mate or check.
        doPerft()

        if (gameBean.humanVShuman) {
            writeSideToMove()
            this.toYellow = toYellow
            tryRotatePieces()
            IconHintObject.calculateIconHintThreadSafe(this)
            saveGame()
            setColor(fromTag, Highlight.YELLOW)
        } else {
            writeThinking()
            // Posting lets this touch handler finish and the screen update before the engine's
            // move is computed.
            Handler(Looper.getMainLooper()).post { doGoEngine() }


        }

        writeScores()
        // Repetition is checked after the new position is on the stack.
        isDrawRepetition()

    }

    /**
     * Order matters: the PGN text, the capture sound and the en passant square all read the board
     * before it changes, and tryCastle changes it. Non-castling moves then go through
     * tryPromotion, which may wait for the dialog before calling movement.
     */
    private fun tryMove(secondClicked: View) {


        val firstClicked = this.firstClicked

        val pgn1 = firstClicked?.tag.toString()
        val pgn2 = secondClicked.tag.toString()
        val pgn = moveToPgn(pgn1 + pgn2)

        val pieceAt = getPieceAt(pgn2)

        val se = if (pieceAt == "-") SoundEnum.MOVE else SoundEnum.CAPTURE

        SoundHelper.playSound(this, se)

        val i = decodePos(pgn1)
        val i3 = decodePos(pgn2)
        val tryCastle = tryCastle(i, i3)
        var s = "-"
        if (!tryCastle) s = getEnpassant(i, i3)

        if (!tryCastle) tryPromotion(i, TryMoveFunction(i3, tryCastle, i, this, pgn2, s, pgn, pgn1))
        else movement(i3, tryCastle, i, pgn2, s, pgn, pgn1, null)


    }



    private enum class TheResult {
        WIN, LOSE, DRAW
    }

    /**
     * Ends the game as a draw when the move stack reports three repetitions, then saves it.
     */
    private fun isDrawRepetition(): Boolean {
        if (!draw_on_repetition) return false
        if (gameBean.movesStack.draw3repetitions()) {
            gameBean.result = "1/2-1/2"
            show_win_lose_pass(TheResult.DRAW)
            writeHeader(getString(R.string.draw))
            SoundHelper.playSound(this, SoundEnum.DRAW)
            saveGame()
            return true
        }
        return false
    }

    /**
     * The button tag is the stack size before the push, so button tags match stack indices,
     * starting with 0 for the base entry.
     */
    fun pushStack(moveStack: MoveStack) {
        addPgnButton(moveStack.movePgn, gameBean.movesStack.size())
        gameBean.movesStack.push(moveStack)
        currentPgnMove = gameBean.movesStack.size() - 1
        canvas!!.setScoreList(gameBean.movesStack)
    }

    fun writeSideToMove() {
        writeHeader(getString(R.string.side_to_move) + " " + getString(if (sideToMove() == 'w') R.string.white else R.string.black))
    }

    fun forceRotatePieces() {
        // -0.001 instead of 0 makes setPiece still animate the pieces back upright, since it only
        // animates when rotate is non-zero; isRotate tests for exactly 180.
        gameBean.rotate = if (isRotate()) -0.001f else 180f
        setAllPieces()
    }

    fun tryRotatePieces() {
        if (rotate_pieces_on_2_player) {
            gameBean.rotate = if (isRotate()) -0.001f else 180f
        }
        setAllPieces()
    }

    fun setAllPieces() {
        Utility.boardArray.forEachIndexed { index, s ->
            setPiece(Utility.idxTOcoord[index], s)
        }
    }


    /**
     * Marks the targets of the legal moves that mention the cell. Captures starting on the cell
     * are marked red, captures that only end there are skipped, and quiet moves are marked green.
     */
    private fun doColor(cell: String) {
        if (!in_edit) {
            perftMoves.filter { it.contains(cell) }.forEach {
                val to = it.substring(3, 5)
                val from = it.substring(0, 2)
                val cellFrom = cell.substring(0, 2)
                fun toMark() {
                    setColor(to, if (it.contains("*")) { // mark
                        if (cellFrom == from) {
                            Highlight.RED
                        } else {
                            return
                        }
                    } else {
                        Highlight.GREEN
                    }
                    )
                }
                toMark()
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // A second back press within 1000 ms leaves the screen. The reminder toast is shown only
        // the first time in the activity's life.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        if (doubleBackToExitAlert) {
            doubleBackToExitAlert = false
            Toast.makeText(this, getString(R.string.click_back), Toast.LENGTH_SHORT).show()
        }

        Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
    }

    /**
     * Builds a layered background for the cell: its current image, then a faded copy (alpha 60) of
     * the selected piece if one is selected, then the colour square at alpha 100 unless the colour
     * is GREEN. Raising z keeps the marked cell above its neighbours.
     */
    private fun setColor(pos: String, color: Highlight) {
        if (pos.isEmpty()) return
        val view = viewByIdMap[pos]!!
        if (gameBean.rotate != 0.0f) view.animate().rotation(gameBean.rotate).setDuration(1).start()
        val backGroundFirstClicked = if (firstClicked != null) {
            val text = firstClicked!!.tag as String
            val viewByText = viewByIdMap[text]!!
            viewByText.background.constantState!!.newDrawable().mutate().apply{ alpha = 60 }
        } else null
        val coloredDrawable = when (color) {
            Highlight.RED -> getRed()
            Highlight.PINK -> getPink()
            else -> getYellow()
        }
        val originalDrawable = view.background
        val drawables = coloredDrawable.apply { alpha = 100 }
        val isDraw = color == Highlight.RED || color == Highlight.YELLOW || color == Highlight.PINK
        fun getDrawables() : Array<Drawable?> {
            val drwArray: Array<Drawable?> = when {
                backGroundFirstClicked != null -> Array(2 + if (isDraw) 1 else 0) { null }
                else -> Array(1 + if (isDraw) 1 else 0) { null }
            }
            drwArray[0] = originalDrawable
            var ix=1
            if (backGroundFirstClicked != null) {
                drwArray[ix++] = backGroundFirstClicked
            }
            if (isDraw) {
                drwArray[ix] = drawables
            }
            return drwArray
        }
        val layerDrawable = LayerDrawable(getDrawables() )
        view.z = 10f
        view.background = layerDrawable
    }

    private fun getRed() = resources.getDrawable(R.drawable.red_square)

    private fun getYellow() = resources.getDrawable(R.drawable.yellow_square)

    private fun getPink() = resources.getDrawable(R.drawable.pink_square)


    /**
     * Places a cell view at the given offsets plus KX/KY, sizes it to one cell and records the
     * position for getCoord.
     */
    private fun setCoord(pos: String, x: Float, y: Float) {
        val viw: View = findViewById(resources.getIdentifier(pos, "id", packageName))
        viw.x = KX + x
        viw.y = y + KY
        viw.layoutParams.width = SIZE_CELL.toInt()
        viw.layoutParams.height = SIZE_CELL.toInt()
        Utility.pos2Coord[pos] = Pair(viw.x, viw.y)
    }

    /**
     * Copies the background of the view whose id is the piece code plus the layout number, such as
     * "rw4", onto the cell. An empty square gets holeBackground. A cell matching toYellow gets a
     * yellow overlay once.
     */
    fun setPiece(pos: String, piece: String) {
        if (piece == "-") {
            viewByIdMap[pos]!!.background = holeBackground
            return
        }
        val viw = getViewByIdMap(piece + currentPiecesLayout)
        val viwPos = viewByIdMap[pos]!!
        viwPos.z = 10f
        if (gameBean.rotate != 0.0f) {
            viwPos.animate().rotation(gameBean.rotate).setDuration(1000).start()
        }

        if (toYellow.isNotEmpty() && pos == toYellow) {
            val arDr = arrayOf(
                viw.background,
                resources.getDrawable(R.drawable.yellow)
            )
            viwPos.background = LayerDrawable(arDr)
            toYellow = ""
        } else {
            viwPos.background = viw.background
        }
    }

    /**
     * Finds a view by resource name once and keeps it in viewByIdMap.
     */
    private fun getViewByIdMap(id: String): View {
        var v = viewByIdMap[id]
        if (v == null) {
            v = findViewById(resources.getIdentifier(id, "id", packageName))
            viewByIdMap[id] = v
        }
        return v
    }

    /**
     * side is in check if any current legal move ends on the square holding its king.
     */
    private fun isInCheck(side: Char): Boolean {
        perftMoves.forEach {
            val to = it.substring(3, 5)
            val p = Utility.boardArray[Utility.decodePos(to)]
            if (p == "k$side") return true
        }
        return false
    }

    /**
     * Mate is reported when side has no legal move and is in check. Example: human plays white and
     * black is mated, so side is 'b', side1 is 'w', and WIN is shown.
     */
    private fun checkLose(side: Char): Boolean {
        val side1 = if (gameBean.humanBlack) 'b' else 'w'
        val playerPerft: Vector<String> = Vector<String>()
        perftMoves.forEach {
            val from = it.substring(0, 2)
            val p = Utility.boardArray[Utility.decodePos(from)]
            val c = if (p == "-") p else p[1] // side
            if (c == side) {
                playerPerft.add(it)
            }
        }
        return if (playerPerft.isEmpty() && isInCheck(side)) { // CHECK MATE
            if (side != side1) {
                show_win_lose_pass(TheResult.WIN)
            } else {
                show_win_lose_pass(TheResult.LOSE)
            }
            SoundHelper.playSound(this, SoundEnum.CHECK_MATE)
            true
        } else {
            false
        }
    }

    fun writeHeader(s: String) {
        supportActionBar?.title = s
    }

    fun getXside() = if ( sideToMove() == 'w') 'b' else 'w'

    private fun getSide(): String {
        return getString(if (sideToMove() == 'b') R.string.black else R.string.white)
    }

    private fun writeThinking() {
        writeHeader(getString(R.string.thinking))
    }

    /**
     * Asks for the engine's reply to the current FEN, applies it to boardArray at once, then
     * animates it. After the animation it repaints, writes the FEN with the other side to move,
     * checks for mate, refreshes legal moves, marks red the captures from the moved piece onto
     * white pieces, pushes and saves the move. Game-over states only rewrite the header.
     */
    private fun doGoEngine() {
        if (gameBean.result != "*") {
            write_win_loss()
            return
        }
        val bestmove: String = when (level_time) {
            // Builds text in the engine's output format so the parser below handles random moves
            // the same way. The score is the negated score of the current FEN.
            0 -> { // random legal move
                doPerft()
                val playerMov: Vector<String> = Vector<String>()
                perftMoves.forEach {
                    if (Utility.boardArray[Utility.decodePos(it.substring(0, 2))][1] == sideToMove()) playerMov.add(
                        it
                    )
                }

                if (playerMov.isEmpty()) {
                    // No legal move: mate counts as a win, otherwise a draw, and the side letter
                    // is switched.
                    if (checkLose(sideToMove())) show_win_lose_pass(TheResult.WIN) else {
                        show_win_lose_pass(TheResult.DRAW)
                        writeSideToMove()
                    }
                    switchSide()
                    writeScores()
                    return
                }
                playerMov.random().replace("-", "").replace("*", "").let { a ->
                    (Utility.add1(a)).let { b ->
                        Thread.sleep(200)
                        "info depth 0 score cp ${-engine_get_score(gameBean.fen)} time 0\nbestmove $b"
                    }
                }
            }
            1 -> engine_go(3, 0, gameBean.fen)
            else -> engine_go(0, level_time, gameBean.fen)
        }
        if (bestmove == "DRAW") {
            show_win_lose_pass(TheResult.DRAW)
            return
        }
        // individuo lo score
        val (mov1, score) = getBestMoveScore(bestmove)

        writeScore(score)
        val pgn = moveToPgn(mov1)
        val sf = mov1.substring(0, 2)
        val st = mov1.substring(2, 4)
        val enpassantTo = getEnpassant(Utility.plus2(sf), Utility.plus2(st))
        var isCapture = true
        // Castling was already made on the board by tryCastle. Otherwise a fifth character in the
        // move is the promotion piece, given the side to move.
        if (!tryCastle(Utility.decodePos(sf), Utility.decodePos(st))) {
            val movingPiece = if (mov1.length == 5) mov1[4] + sideToMove().toString() // promote
            else Utility.boardArray[Utility.decodePos(sf)]
            val isCapture2 = getPieceAt(st) == "-"
            val enpassantCapture = movingPiece.startsWith("p") && gameBean.getEnpassant() == Utility.plus2(st)
            if (enpassantCapture) {
                Utility.boardArray[Utility.decodeEnpassant(gameBean.getEnpassant())] = "-"
            }
            Utility.boardArray[Utility.decodePos(st)] = movingPiece
            Utility.boardArray[Utility.decodePos(sf)] = "-"
            // The move counts as a capture unless the target was empty and it was not an en
            // passant capture; castling never counts.
            if (isCapture2 && !enpassantCapture) isCapture = false
        } else {
            isCapture = false
        }
        doAnim(sf, st, viewByIdMap[sf]!!) {
            IconHintObject.scorePerMovesStop(this)
            SoundHelper.playSound(this, if (isCapture) SoundEnum.CAPTURE else SoundEnum.MOVE)
            Utility.boardArray.forEachIndexed { index, s ->
                setPiece(Utility.idxTOcoord[index], s)
            }
            setColor(sf, Highlight.YELLOW)
            setColor(st, Highlight.YELLOW)
            updateFen(getXside(), enpassantTo)
            checkLose(sideToMove())
            doPerft()
            if (show_move) {
                perftMoves.forEach {
                    if (it.contains("*")) {
                        val to2 = it.substring(3, 5)
                        val from3 = it.substring(0, 2)

                        if (st == from3) if (Utility.boardArray[Utility.decodePos(to2)].contains("w")) setColor(
                            to2, Highlight.RED
                        )
                    }
                }
            }
            pushStack(MoveStack(gameBean.fen, pgn, mov1, score))
            saveGame()
            writeSideToMove()
            iconHnt.iconHintList = ""
            if (showAnnotation) Handler(Looper.getMainLooper()).postDelayed({
                IconHintObject.calculateIconHintThreadSafe(this)
            }, 400)
        }
        writeScores()
    }

    /**
     * Scores with absolute value above 39000 (such as NO_SCORE) give an empty text. Above 29999
     * shows "∞" and below -29999 "-∞", so the 32000 given for a mate shows as "∞".
     */
    private fun writeScore(score: Int) {
        val b =  findViewById<Button>(R.id.score_white_engine)

        if (abs(score) > 39000) { b.text = "";return }
        val s = getString(R.string.white_engine)
        if (score > 29999) { b.text = "$s ∞";return }
        if (score < -29999) { b.text = "$s -∞"; return }
        b.text = "$s $score"
    }

    // best move and info from engine
    private fun getBestMoveScore(bestmove: String): Pair<String, Int> {
        // Takes the text after "bestmove" and removes dashes. It then scans lines from the last
        // up: the first "score cp N" gives N (an unreadable number leaves 0), and "score mate"
        // gives 32000. Example: "info depth 5 score cp 34 time 10" with black to move yields -34.
        val retmossa = bestmove.split("bestmove")[1].trim().replace("-", "")
        var punt = 0

        if (bestmove.contains("info depth")) {
            // the last line with a score wins
            for (lineRev in bestmove.split("\n").reversed()) {
                if (lineRev.contains("score cp")) {
                    try {
                        punt = lineRev.split("score cp ")[1].split(" ")[0].toInt()
                    } catch (e: Exception) {
                    }
                    break
                }
                if (lineRev.contains("score mate")) {
                    punt = 32000
                    break
                }
            }
        }

        return Pair(Utility.minus4(retmossa), if (sideToMove() == 'b') -punt else punt)
    }

    // score of fen by engine
    fun engine_get_score(fen: String): Int {
        // Negated when black is to move, as getBestMoveScore does, so scores from both paths use
        // one sign convention.
        val score = cinnamonEngine.get_score(fen)
        return if (sideToMove() == 'b') -score else (score)
    }

    // stop engine
    fun engine_stop() {
        cinnamonEngine.stop()
    }

    // text fen generated by engine
    fun engine_generate_puzzle(pieces: String) = cinnamonEngine.generatePuzzle(pieces)

    // text move and eval fen by engine
    fun engine_go(depth: Int, levelTime: Int, fen: String) = cinnamonEngine.go(fen, levelTime, depth)

    /**
     * Only the side letter, surrounded by spaces, changes; the rest of the FEN stays as it is.
     */
    fun flipSide(fen: String): String {
        return if (sideToMove() == 'w')
            fen.replace(" w ", " b ")
        else
            fen.replace(" b ", " w ")
    }

    // switch the side to move
    private fun switchSide() {
        gameBean.fen = flipSide(gameBean.fen)
    }

    /**
     * True when any capture in the legal move list ends on a square whose code contains "k", a
     * king of either colour.
     */
    private fun inCheck(): Boolean {
        perftMoves.forEach {
            if (it.contains("*")) {
                val cellDest = it.substring(3, 5)
                val dest = Utility.decodePos(cellDest)
                if (Utility.boardArray[dest].contains("k")) {
                    return true
                }
            }
        }
        return false
    }

    fun doToast(s: String) {
        Toast.makeText(this.applicationContext, s, Toast.LENGTH_LONG).show()
    }

    /**
     * Posts to the UI thread, so other threads may call it.
     */
    fun doToastUI(s: String) {
        runOnUiThread {
            Toast.makeText(
                this.applicationContext, s, Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun doToastShort(s: String) {
        Toast.makeText(this.applicationContext, s, Toast.LENGTH_SHORT).show()
    }

    /**
     * Replaces perftMoves with the engine's legal moves for gameBean.fen. A check sound plays only
     * when the side to move is in check but not mated; checkLose itself shows the result dialog.
     */
    fun doPerft() {
        perftMoves = cinnamonEngine.perft(gameBean.fen)
        if (!checkLose(sideToMove()) && inCheck()) {
            SoundHelper.playSound(this, SoundEnum.CHECK)
        }
    }

    private fun write_win_loss() {
        // Only the three results set by show_win_lose_pass change the header; "*" leaves it as it
        // is.
        if (gameBean.result == WIN_RESULT) {
            writeHeader(getString(R.string.you_win))
        } else if (gameBean.result == LOSE_RESULT) {
            writeHeader(getString(R.string.you_lose))
        } else if (gameBean.result == "1-1") {
            writeHeader(getString(R.string.draw))
        }
    }

    /**
     * Stores the result, writes it into the header, saves the game, and shows an image dialog for
     * the outcome.
     */
    private fun show_win_lose_pass(a: TheResult) {
        when (a) {
            TheResult.WIN -> {
                gameBean.result = WIN_RESULT
                write_win_loss()
                db.upsert(gameBean)
                val audienceView = ImageView(this)
                audienceView.setImageResource(R.drawable.you_win)
                showAlert(getString(R.string.you_win), "", false, {}, audienceView)
            }
            TheResult.LOSE -> {
                gameBean.result = LOSE_RESULT
                write_win_loss()
                db.upsert(gameBean)
                val audienceView = ImageView(this)
                audienceView.setImageResource(R.drawable.you_lose)
                showAlert(getString(R.string.you_lose_score), "", false, {}, audienceView)
            }
            TheResult.DRAW -> {
                gameBean.result = "1-1"
                write_win_loss()
                db.upsert(gameBean)
                val audienceView = ImageView(this)
                audienceView.setImageResource(R.drawable.draw)
                showAlert(getString(R.string.draw), "", false, {}, audienceView)
            }
        }
    }

    /**
     * When showNO is true the buttons are yes/no and f runs only on yes; otherwise the single "OK"
     * button runs f.
     */
    private fun showAlert(title: String, message: String, showNO: Boolean, f: () -> Unit, image: ImageView? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        if (image != null)
            builder.setView(image)
        builder.setPositiveButton(if (showNO) getString(R.string.yes) else "OK") { dialog, _ ->
            f()
            dialog.dismiss()
        }
        if (showNO)
            builder.setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.dismiss() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Loads a FEN as a fresh game: clears the selection and the stack, pushes a base entry and
     * resets the result. Castling rights are then checked against the board.
     */
    fun init(fen: String) {
        gameBean.fen = fen
        firstClicked = null
        fenToBoard()
        setAllPieces()
        clearStack()
        // The base stack entry carries placeholder move strings and NO_SCORE as its score,
        // marking it as the start rather than a played move.
        pushStack(MoveStack(gameBean.fen, "CC", "xx", NO_SCORE))
        gameBean.result = "*"
        fixCastle()
    }

    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun goneAllButtons() {
        findViewById<Button>(R.id.scores_bar_black).visibility = View.GONE
        findViewById<Button>(R.id.scores_bar_white).visibility = View.GONE
        findViewById<Button>(R.id.score_white_engine).visibility = View.GONE
        findViewById<EditText>(R.id.pos_text_input).visibility = View.GONE
        findViewById<ImageButton>(R.id.button_fen_960_random).visibility = View.GONE
        findViewById<LinearLayout>(R.id.toolbar_castle).visibility = View.GONE
        findViewById<LinearLayout>(R.id.toolbar_new_param).visibility = View.GONE
        findViewById<View>(R.id.add_pieces).visibility = View.GONE
        findViewById<View>(R.id.button_clear).visibility = View.GONE
        findViewById<View>(R.id.button_fen_start).visibility = View.GONE
        findViewById<View>(R.id.button_first).visibility = View.GONE
        findViewById<View>(R.id.button_hint).visibility = View.GONE
        findViewById<View>(R.id.button_last).visibility = View.GONE
        findViewById<View>(R.id.button_left).visibility = View.GONE
        findViewById<View>(R.id.button_ok).visibility = View.GONE
        findViewById<View>(R.id.button_right).visibility = View.GONE
        findViewById<View>(R.id.button_saved_pos).visibility = View.GONE
        findViewById<View>(R.id.button_stop).visibility = View.GONE
        findViewById<View>(R.id.button_unclear).visibility = View.GONE
        findViewById<View>(R.id.graphic_pieces).visibility = View.GONE
    }

    // button to load favourites
    fun do_load_favourite(v: View) {
        val favouritePos = fenPositionDB.getNext()
        if (favouritePos != null) {
            currentSavedPos = favouritePos.id
            init(favouritePos.fen)
            writeHeader(favouritePos.description)
        } else {
            currentSavedPos = null
            doToastShort(getString(R.string.no_favourites_found))
        }
    }

    // load numbers for puzzle generator
    private fun setNumberPicker() {
        // Sets each picker to 0..max with wrap-around: up to 2 rooks, bishops and knights, 1 queen
        // and 8 pawns per side.
        fun f(id: Int, max: Int) {
            val np = findViewById<NumberPicker>(id)
            np.minValue = 0
            np.maxValue = max
            np.wrapSelectorWheel = true
        }

        f(R.id.gen_puzze_num_rw, 2)
        f(R.id.gen_puzze_num_qw, 1)
        f(R.id.gen_puzze_num_bw, 2)
        f(R.id.gen_puzze_num_nw, 2)
        f(R.id.gen_puzze_num_pw, 8)
        f(R.id.gen_puzze_num_rb, 2)
        f(R.id.gen_puzze_num_qb, 1)
        f(R.id.gen_puzze_num_bb, 2)
        f(R.id.gen_puzze_num_nb, 2)
        f(R.id.gen_puzze_num_pb, 8)
    }

    // button to generate puzzle fen
    fun do_gen_puzzle(v: View) {
        val np_rw = findViewById<NumberPicker>(R.id.gen_puzze_num_rw)
        val np_qw = findViewById<NumberPicker>(R.id.gen_puzze_num_qw)
        val np_bw = findViewById<NumberPicker>(R.id.gen_puzze_num_bw)
        val np_nw = findViewById<NumberPicker>(R.id.gen_puzze_num_nw)
        val np_pw = findViewById<NumberPicker>(R.id.gen_puzze_num_pw)
        val np_rb = findViewById<NumberPicker>(R.id.gen_puzze_num_rb)
        val np_qb = findViewById<NumberPicker>(R.id.gen_puzze_num_qb)
        val np_bb = findViewById<NumberPicker>(R.id.gen_puzze_num_bb)
        val np_nb = findViewById<NumberPicker>(R.id.gen_puzze_num_nb)
        val np_pb = findViewById<NumberPicker>(R.id.gen_puzze_num_pb)

        // Each side's part starts with "K", followed by the piece letters made by Utility.lpad
        // from the picker counts, white first then black.
        val pieces = "K" + Utility.lpad('R', np_rw.value.toString().toInt()) + Utility.lpad('Q', np_qw.value.toString().toInt()) + Utility.lpad('B', np_bw.value.toString().toInt()) + Utility.lpad('N', np_nw.value.toString().toInt()) + Utility.lpad('P', np_pw.value.toString().toInt()) + "K" + Utility.lpad('R', np_rb.value.toString().toInt()) + Utility.lpad('Q', np_qb.value.toString().toInt()) + Utility.lpad('B', np_bb.value.toString().toInt()) + Utility.lpad('N', np_nb.value.toString().toInt()) + Utility.lpad('P', np_pb.value.toString().toInt())

        val fen = engine_generate_puzzle(pieces)
        // An empty FEN from the engine means no puzzle was produced.
        if (fen.isEmpty()) doToastShort("Try again")
        else
            init(fen)
    }

    // button to load startup position
    fun do_fen_start(v: View) {
        // A standard start always comes with all four castling rights set.
        init(START_POS)
        addAllCastle()
    }

    // button to load a random Chess 960 position
    fun do_fen_960_random(v: View) {
        val (a, b) = Chess960.random()
        init(b)
        // Setting the text also runs the position-number watcher on this field.
        findViewById<EditText>(R.id.pos_text_input).setText(a.toString())
        addAllCastle()
    }

    // button to clear or unclear board
    fun do_clear(v: View) {
        gameBean.fen = if (boardCleared) emptyBoard else {
            oldBoard
        }
        fenToBoard()
        setAllPieces()
        if (boardCleared) {
            findViewById<ImageButton>(R.id.button_clear).visibility = View.GONE
            findViewById<ImageButton>(R.id.button_unclear).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.button_clear).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.button_unclear).visibility = View.GONE
        }
        boardCleared = !boardCleared
    }

    /**
     * The normal play toolbar: hint, move navigation and the score bars.
     */
    private fun setButtons1() {
        goneAllButtons()
        findViewById<View>(R.id.button_hint).visibility = View.VISIBLE
        findViewById<View>(R.id.button_right).visibility = View.VISIBLE
        findViewById<View>(R.id.button_left).visibility = View.VISIBLE
        findViewById<View>(R.id.button_first).visibility = View.VISIBLE
        findViewById<View>(R.id.button_last).visibility = View.VISIBLE
        findViewById<Button>(R.id.scores_bar_white).visibility = View.VISIBLE
        findViewById<Button>(R.id.score_white_engine).visibility = View.VISIBLE
        findViewById<Button>(R.id.scores_bar_black).visibility = View.VISIBLE
    }

    // button ok in main toolbar
    fun do_ok(v: View) {
        do_ok()
    }

    /**
     * Handles the ok button by mode, in this priority: leaving the layout picker, showing the
     * result of a stopped analysis, starting the analyzer, or starting play from the edited
     * position.
     */
    private fun do_ok() {
        generatingPuzzle = false
        findViewById<View>(R.id.get_puzzle_pieces).visibility = View.GONE
        findViewById<View>(R.id.button_gen_puzzle).visibility = View.GONE

        when {
            changeLayoutMode -> {
                findViewById<View>(R.id.scroll_pgn_bar).visibility = View.VISIBLE
                setButtons1()
                Settings.updateSettings(this, "board_image_layout", currentBoardLayout)
                Settings.updateSettings(this, "background_layout2", currentBackgroundLayout)
                showMenu(theMenu, true)
                changeLayoutMode = false
                writeSideToMove()
                canvas!!.setViewHistogram(show_graph)
            }

            analyze_stopping -> {
                goneAllButtons()
                findViewById<View>(R.id.button_right).visibility = View.VISIBLE
                findViewById<View>(R.id.button_left).visibility = View.VISIBLE
                findViewById<View>(R.id.button_first).visibility = View.VISIBLE
                findViewById<View>(R.id.button_last).visibility = View.VISIBLE
                findViewById<Button>(R.id.scores_bar_white).visibility = View.VISIBLE
                findViewById<Button>(R.id.scores_bar_black).visibility = View.VISIBLE
                findViewById<View>(R.id.scroll_pgn_bar).visibility = View.VISIBLE
                saveGame()
                writeHeader(getString(R.string.browse_analyze))
            }

            isAnalyzerFlag -> {
                showMenu(theMenu, false)
                // The analyzer starts only if a video ad can be shown; otherwise the connection
                // error is shown.
                if (ADmob.showADvideo()) {
                    in_edit = false
                    goneAllButtons()
                    findViewById<View>(R.id.button_stop).visibility = View.VISIBLE
                    analyzer.startAnalyzer()
                } else {
                    showNoConnection()
                }
            }

            else -> {

                if (in_edit) {
                    // The castling checkboxes are applied first, then fixCastle removes any right
                    // the board cannot support.
                    if (findViewById<CheckBox>(R.id.castle_wq_check).isChecked) addQCastleW()
                    if (findViewById<CheckBox>(R.id.castle_wk_check).isChecked) addKCastleW()
                    if (findViewById<CheckBox>(R.id.castle_bq_check).isChecked) addQCastleB()
                    if (findViewById<CheckBox>(R.id.castle_bk_check).isChecked) addKCastleB()

                    fixCastle()

                    findViewById<View>(R.id.content_main).background = getDrawable(R.drawable.background2)
                    updateFen(getXside(), "-")
                    canvas!!.setViewHistogram(show_graph)
                    writeSideToMove()
                }
                findViewById<Button>(R.id.score_white_engine).text = ""

                // Play always starts with white to move, whatever side letter the edited FEN had.
                setSide('w')

                hideKeyboard()

                currentPgnButton = -1
                gameBean.id = UUID.randomUUID()
                gameBean.name = ""

                findViewById<View>(R.id.scroll_pgn_bar).visibility = View.VISIBLE
                supportActionBar?.show()
                forbidden3repetitions = arrayOf("", "")

                setBackGround(currentBackgroundLayout)

                setButtons1()

                writeScores()

                if (gameBean.humanVShuman) writeSideToMove()

                clearStack()

                gameBean.chess960 = findViewById<CheckBox>(R.id.chess_960_check).isChecked

                // The stack restarts at the edited position, and the engine's Chess960 flag is set
                // from the checkbox before the first perft.
                pushStack(MoveStack(gameBean.fen, "", "", NO_SCORE))
                cinnamonEngine.chess960 = gameBean.chess960

                doPerft()

                in_edit = false

                writeSideToMove()

                gameBean.humanVShuman = findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked

                gameBean.humanBlack = findViewById<CheckBox>(R.id.human_black).isChecked
                gameBean = gameBean.copy(fen = gameBean.fen)

                draw(!gameBean.humanBlack)

                saveGame()

                    // White is always to move here, so when the human plays black the engine makes
                    // the first move after a one-second pause.
                    if (gameBean.humanBlack) {
                        writeThinking()
                        // the engine moves first when the human plays black
                        Handler(Looper.getMainLooper()).post {
                            Thread.sleep(1000)
                            doGoEngine()
                        }
                    } else {
                        IconHintObject.calculateIconHintThreadSafe(this)
                    }

            }
        }
    }

    /**
     * Each of these helpers changes the castling rights in gameBean and sets the matching edit
     * checkbox, so the two stay in step.
     */
    fun removeAllCastleW() {
        gameBean.removeAllCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wk_check).isChecked = false
        findViewById<CheckBox>(R.id.castle_wq_check).isChecked = false
    }

    fun removeAllCastleB() {
        gameBean.removeAllCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bk_check).isChecked = false
        findViewById<CheckBox>(R.id.castle_bq_check).isChecked = false
    }

    fun removeKCastleW() {
        gameBean.removeKCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wk_check).isChecked = false
    }

    fun removeQCastleW() {
        gameBean.removeQCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wq_check).isChecked = false
    }

    fun removeKCastleB() {
        gameBean.removeKCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bk_check).isChecked = false
    }

    fun removeQCastleB() {
        gameBean.removeQCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bq_check).isChecked = false
    }

    fun addAllCastle() {
        addQCastleW()
        addQCastleB()
        addKCastleW()
        addKCastleB()
    }

    fun addQCastleW() {
        gameBean.addQCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wq_check).isChecked = true
    }

    fun addQCastleB() {
        gameBean.addQCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bq_check).isChecked = true
    }

    fun addKCastleW() {
        gameBean.addKCastle1(SIDE.WHITE_ENUM)
        findViewById<CheckBox>(R.id.castle_wk_check).isChecked = true
    }

    fun addKCastleB() {
        gameBean.addKCastle1(SIDE.BLACK_ENUM)
        findViewById<CheckBox>(R.id.castle_bk_check).isChecked = true
    }

    /**
     * Standard rules: a missing king on e1/e8 removes that side's rights, and a missing corner
     * rook removes the right on its side.
     */
    private fun fixCastle() {
        if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            fixCastleWhite()
            fixCastleBlack()
            return
        }

        if (Utility.boardArray[E1] != "kw") removeAllCastleW()

        if (Utility.boardArray[E8] != "kb") removeAllCastleB()

        if (Utility.boardArray[A1] != "rw") removeQCastleW()

        if (Utility.boardArray[A8] != "rb") removeQCastleB()

        if (Utility.boardArray[H1] != "rw") removeKCastleW()

        if (Utility.boardArray[H8] != "rb") removeKCastleB()
    }

    // Chess960: castling rights need the king on the back rank with a rook on each side
    private fun fixCastleWhite() {
        // The last king found on rank 1 counts. Example: king on g1 (62) keeps the queen-side
        // right only with a rook on 56..61 and the king-side right only with a rook on 63.
        var r = -1
        for (i in A1..H1) {
            if (Utility.boardArray[i] == "kw")
                r = i
        }
        if (r == -1) {
            removeAllCastleW()
            return
        }

        var s = -1
        for (i in A1..<r) {
            if (Utility.boardArray[i] == "rw")
                s = i
        }
        if (s == -1) removeQCastleW()

        s = -1
        for (i in r + 1..H1) {
            if (Utility.boardArray[i] == "rw")
                s = i
        }
        if (s == -1) removeKCastleW()
    }

    private fun fixCastleBlack() {
        var r = -1
        for (i in A8..H8) {
            if (Utility.boardArray[i] == "kb")
                r = i
        }
        if (r == -1) {
            removeAllCastleB()
            return
        }

        var s = -1
        for (i in A8..<r) {
            if (Utility.boardArray[i] == "rb")
                s = i
        }
        if (s == -1) removeQCastleB()

        s = -1
        for (i in r + 1..H8) {
            if (Utility.boardArray[i] == "rb")
                s = i
        }
        if (s == -1) removeKCastleB()
    }

    /**
     * Both side letters are replaced by c, so the FEN ends up with c to move whichever side it
     * had.
     */
    private fun setSide(c: Char) {
        gameBean.fen = gameBean.fen.replace(" w ", " $c ")
        gameBean.fen = gameBean.fen.replace(" b ", " $c ")
    }

    /**
     * Enters edit mode like a new game but shows the puzzle piece pickers and generate button, and
     * hides the start-position, clear and saved-position buttons.
     */
    private fun genPuzzle() {
        if (in_edit) return
        analyze_stopping = false
        canvas!!.setViewHistogram(false)
        generatingPuzzle = true
        setNewGame()
        findViewById<View>(R.id.button_fen_960_random).visibility = View.GONE
        findViewById<View>(R.id.pos_text_input).visibility = View.GONE
        findViewById<View>(R.id.get_puzzle_pieces).visibility = View.VISIBLE
        findViewById<View>(R.id.toolbar_new_param).visibility = View.VISIBLE
        findViewById<View>(R.id.toolbar_castle).visibility = View.VISIBLE
        findViewById<View>(R.id.button_retry).visibility = View.GONE
        findViewById<View>(R.id.add_pieces).visibility = View.GONE
        canvas!!.setViewHistogram(false)
        findViewById<View>(R.id.button_clear).visibility = View.GONE
        findViewById<View>(R.id.button_fen_start).visibility = View.GONE
        findViewById<View>(R.id.button_saved_pos).visibility = View.GONE
        findViewById<View>(R.id.button_gen_puzzle).visibility = View.VISIBLE
    }

    /**
     * After the user confirms, opens edit mode with the new-game options and the castling toolbar.
     */
    private fun newGame() {
        if (in_edit) return

        analyze_stopping = false
        showAlert(getString(R.string.start_new_game),
            getString(R.string.are_you_sure), true, {
                canvas!!.setViewHistogram(false)
                setNewGame()
                findViewById<View>(R.id.toolbar_new_param).visibility = View.VISIBLE
                findViewById<View>(R.id.toolbar_castle).visibility = View.VISIBLE
                findViewById<View>(R.id.button_retry).visibility = View.GONE
                fixCastle()
            }
        )
    }

    /**
     * Stops the engine and hint work, shows the pieces in the palette, turns the board upright
     * with white down and enters edit mode. Edit mode starts from the current FEN with a one-entry
     * stack.
     */
    private fun setNewGame() {
        cinnamonEngine.stop()
        findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
        IconHintObject.scorePerMovesStop(this)
        iconHnt.iconHintList = ""
        canvas?.clear()

        setPiece("wr", "rw")
        setPiece("wn", "nw")
        setPiece("wb", "bw")
        setPiece("wp", "pw")
        setPiece("wq", "qw")

        setPiece("br", "rb")
        setPiece("bn", "nb")
        setPiece("bb", "bb")
        setPiece("bp", "pb")
        setPiece("bq", "qb")

        if (isRotate()) {
            gameBean.rotate = -0.001f
            setAllPieces()
        }
        draw(true)
        in_edit = true
        firstClicked = null
        clearStack()
        pushStack(MoveStack(gameBean.fen, "CC", "xx", NO_SCORE))
        gameBean.result = "*"

        boardCleared = true
        oldBoard = gameBean.fen
        findViewById<View>(R.id.scroll_pgn_bar).visibility = View.GONE
        findViewById<CheckBox>(R.id.human_black).isChecked = false
        findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked = false

        writeHeader(getString(R.string.setup_board))

        goneAllButtons()
        findViewById<View>(R.id.button_ok).visibility = View.VISIBLE
        findViewById<View>(R.id.button_clear).visibility = View.VISIBLE
        findViewById<View>(R.id.button_saved_pos).visibility = View.VISIBLE
        findViewById<View>(R.id.add_pieces).visibility = View.VISIBLE

        if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            findViewById<View>(R.id.button_fen_960_random).visibility = View.VISIBLE
            findViewById<View>(R.id.pos_text_input).visibility = View.VISIBLE
        } else
            findViewById<View>(R.id.button_fen_start).visibility = View.VISIBLE
    }

    /**
     * After confirmation, enters edit mode with the analyzer flag set, so the next ok starts the
     * analyzer on the edited position.
     */
    private fun go_analyzer() {
        if (in_edit) return
        showAlert(getString(R.string.analyze_position), getString(R.string.are_you_sure_analyze), true, {
                analyze_stopping = false
                findViewById<ImageView>(R.id.iconHint).visibility = View.GONE
                canvas!!.setViewHistogram(false)
                isAnalyzerFlag = true
                setNewGame()
            })
    }

    /**
     * Connects to the billing service first; purchases are looked up only after a successful
     * setup, and other response codes are shown as a toast.
     */
    private fun openBuy() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) processPurchases()
                else doToast("code: $responseCode")
            }
        })
    }

    private fun showBuy(s: String) {
        AlertDialog.Builder(this)
            .apply {
                setTitle(s)
                setPositiveButton("OK") { _, _ -> }
                show()
            }
    }


    private enum class AnimationType {
        NORMAL,
        REVERSE,
        NONE
    }

    /**
     * Result code 0 reopens settings. Result code 2 carries an action from the games list: export
     * (a purchase prompt while ads are on), delete all, export all, rename, delete or show. Each
     * action is chosen by which extra is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uuidgame: UUID?
        var s: String
        var gameBean: GameBean
        // This local store shadows Companion.db, so game-database calls below name Companion.db.
        val db = FenPositionDB(this)
        when (resultCode) {
            0 -> Settings.openSettings(this, data)
            2 -> {
                if (data != null) {
                    if (Utility.isUUID(data.getStringExtra("export"))) {
                        if (ADmob.adMobEnable) {
                            showBuy(getString(R.string.buy_app_export_pgn))
                            return
                        }
                        uuidgame = UUID.fromString(data.getStringExtra("export"))
                        // Request code 1 comes from openPgn and exports a game as PGN. Any other
                        // code reads the text from the FEN position store.
                        if (requestCode == 1) {
                            s = getPgnShow(Companion.db.readGame(uuidgame!!))
                        } else {
                            s = db.read(uuidgame!!)
                        }
                        share(s)
                        return
                    }
                    if (data.getStringExtra("delete_all") == "-1") {
                        Companion.db.deleteAllGame()
                        openPgn()
                        return
                    }
                    if (data.getStringExtra("export_all") == "-1") {
                        if (ADmob.adMobEnable) {
                            showBuy(getString(R.string.buy_app_export_pgn))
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
                        clearStack()
                        // The game is opened as a copy with a new id and " copy" appended to its
                        // name, so saving it does not overwrite the original.
                        gameBean = gameBean.copy(name = gameBean.name + " copy")
                        gameBean = gameBean.copy(id = UUID.randomUUID())
                        loadPgnGame(gameBean)
                        canvas!!.setScoreList(this.gameBean.movesStack)
                    }
                }
            }
        }
    }


    /**
     * Keeps the board number for the layout save in do_ok and repaints the canvas with the "board"
     * drawable of that number.
     */
    fun setBoardImage(boardImage: Int) {
        this.boardImage = boardImage
        currentBoardLayout = boardImage
        val id = resources.getIdentifier("board$boardImage", "drawable", packageName)
        canvas?.setImage(id)
        canvas?.invalidate()
    }


    /**
     * A number with no "background" drawable makes getDrawable throw, and layout 1 is used
     * instead.
     */
    fun setBackGround(layout: Int) {
        currentBackgroundLayout = layout
        val it = findViewById<View>(R.id.content_main)
        try {
            it.background = getDrawable(resources.getIdentifier("background$layout", "drawable", packageName))
        } catch (e: Exception) {
            currentBackgroundLayout = 1
            setBackGround(1)
        }
    }


    private fun getPieceColorAt(mov: String): String {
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

    /**
     * Empties the move stack, removes every PGN button, and resets currentPgnMove to 0.
     */
    private fun clearStack() {
        gameBean.movesStack.clear()
        val scroll_pgn_buttons = findViewById<LinearLayout>(R.id.scroll_pgn_buttons)
        currentPgnMove = 0
        arrayPgnButton.forEach {
            scroll_pgn_buttons.removeView(it)
        }
        arrayPgnButton.clear()
    }

    /**
     * Only acts while an earlier position is being viewed. Example: 10 entries with button 4
     * viewed keeps entries 0..4, removes buttons 5..9, and makes currentPgnMove 5 for the move
     * about to be pushed.
     */
    private fun clearStackUp() {
        if (currentPgnButton == -1) return
        if (gameBean.movesStack.size == currentPgnButton) return
        gameBean.movesStack.setSize(currentPgnButton + 1)
        currentPgnMove = currentPgnButton + 1
        val scroll_pgn_buttons = findViewById<LinearLayout>(R.id.scroll_pgn_buttons)

        arrayPgnButton.forEach {

            if (it.tag.toString().toInt() > currentPgnButton) {
                scroll_pgn_buttons.removeView(it)
            }
        }
        arrayPgnButton = arrayPgnButton.filter {
            it.tag.toString().toInt() <= currentPgnButton
        } as ArrayList<Button>
        currentPgnButton = -1
    }

    /**
     * Only the button whose tag equals s gets the square background; all others turn transparent.
     */
    private fun colorPgnButton(s: Int) {
        arrayPgnButton.forEach {
            if (it.tag.toString() == s.toString()) {
                it.background = resources.getDrawable(R.drawable.square)
            } else {
                it.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Odd tags are white moves, shown with their move number and aligned right; even tags are
     * black moves, aligned left. Example: tag 1 "1. e4", tag 2 "e5", tag 3 "2. Nf3". Tag 0 is the
     * start entry "0.".
     */
    fun addPgnButton(s: String, tag: Int) {
        val short = findViewById<Button>(R.id.btn_template)
        val scroll_pgn_buttons = findViewById<LinearLayout>(R.id.scroll_pgn_buttons)
        val b = Button(this)
        arrayPgnButton.add(b)
        b.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (tag == 0)
            b.text = "0."
        else {
            b.text = if (tag % 2 != 0) (((tag + 1) / 2)).toString() + ". " + s else s
        }
        b.isAllCaps = false
        b.layoutParams = short.layoutParams

        b.setTextColor(Color.WHITE)
        b.minHeight = 10
        b.minimumHeight = 10
        b.minWidth = 90
        b.minimumWidth = 90
        if (tag == 0) b.gravity = Gravity.CENTER else
            b.gravity = if (tag % 2 != 0) Gravity.RIGHT else Gravity.LEFT
        b.tag = tag.toString()
        b.setOnClickListener {
            val s = it.tag.toString()
            currentPgnMove = s.toInt()
            clickPgnButton(s.toInt(), AnimationType.NONE)
        }
        // The newest button is highlighted and the strip scrolls to the end after layout.
        colorPgnButton(b.tag.toString().toInt())

        scroll_pgn_buttons.addView(b)
        val scroll_pgn = findViewById<HorizontalScrollView>(R.id.scroll_pgn)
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
            // Going back shows entry i-1, the position before move i, while forward shows entry i
            // itself.
            colorPgnButton(i - 1)
            gameBean.movesStack.getAt(i - 1)
        } else {
            colorPgnButton(i)
            gameBean.movesStack.getAt(i)
        }.fen

        writeSideToMove()
        fenToBoard()
        doPerft()
        setColor(s, Highlight.YELLOW)
        setColor(s1, Highlight.YELLOW)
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

    /**
     * Shows stack entry tag, optionally animating its move forward or backward. Viewing any entry
     * but the last reopens play by setting the result to "*". In two-player games the piece
     * rotation is adjusted to the side to move of the entry shown.
     */
    private fun clickPgnButton(tag: Int, anim: AnimationType) {
        IconHintObject.scorePerMovesStop(this)
        if (gameBean.movesStack.size - 1 != tag) {
            gameBean.result = "*"
        }

        val ps = gameBean.movesStack.getAt(tag)
        if (gameBean.humanVShuman) {
            if (anim != AnimationType.NONE) {
                if (!isRotate() && sideToMove() == 'w') {
                    tryRotatePieces()
                } else if (isRotate() && sideToMove() == 'b') {
                    tryRotatePieces()
                }
            } else {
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

        // The start entry has no real move, so it is shown without animation.
        if (tag == 0 && anim == AnimationType.NONE) {
            clickPgnButtonOnEnd(anim, this, tag, "", "").invoke()
            return;
        }
        if (anim == AnimationType.REVERSE) {
            // Going back, the piece slides from the move's target to its source.
            s = Pair(move.substring(2, 4), move.substring(0, 2))
        } else {
            s = Pair(move.substring(0, 2), move.substring(2, 4))
        }
        val (cellFrom, cellTo) = s
        if (anim == AnimationType.NONE) {
            clickPgnButtonOnEnd(anim, this, tag, cellFrom, cellTo).invoke()
            return
        }
        //do anim
        doAnim(cellFrom, cellTo, clickPgnButtonOnEnd(anim, this, tag, cellFrom, cellTo))
    }

    /**
     * True only for exactly 180; the -0.001 set when turning back counts as upright.
     */
    fun isRotate() = gameBean.rotate == 180f

    private fun goSettings() {
        // Settings returns result code 0, handled in onActivityResult.
        startActivityForResult(Intent(this, Settings::class.java), 0)
    }

    /**
     * Adopts a loaded game, including its move stack. Buttons are numbered 0..size-1, the board
     * shows the last entry, and the Chess960 checkbox and engine flag follow the game.
     * currentPgnMove ends at size - 1.
     */
    fun loadPgnGame(pgnBean: GameBean) {
        gameBean = pgnBean
        draw(!pgnBean.humanBlack)
        currentPgnMove = 0
        for (i in 0 until pgnBean.movesStack.size) {
            addPgnButton(pgnBean.movesStack.getAt(i).movePgn, currentPgnMove++)
        }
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

    /**
     * A game with only its base entry is not stored.
     */
    private fun saveGame() {
        if (gameBean.movesStack.size > 1) db.upsert(gameBean)
    }

    fun keepScreenAlwaysOn(b: Boolean) {
        if (b)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun map2(id: Int, s: String) {
        // Board cells also accept drops, unlike the palette views set up by map3 alone.
        map3(id, s).setOnDragListener(this)
    }

    // Registers the view for touches and remembers it under the given cell name
    private fun map3(id: Int, s: String): View {
        val it = findViewById<View>(id)
        it.setOnTouchListener(this)
        viewByIdMap[s] = it
        return it
    }



    /**
     * The root view takes drops that remove pieces, and a touch on it clears highlights by
     * repainting. Cells a..i for ranks 0..7 and the palette views are then registered.
     */
    private fun map() {
        findViewById<View>(R.id.content_main).setOnDragListener(this)
        findViewById<View>(R.id.content_main).setOnTouchListener { _, _ ->
            setAllPieces();true
        }
        map2(R.id.a7, "a7");map2(R.id.b7, "b7");map2(R.id.c7, "c7");map2(R.id.d7, "d7");map2(R.id.e7, "e7");map2(R.id.f7, "f7");map2(R.id.g7, "g7");map2(R.id.h7, "h7");map2(R.id.i7, "i7");map2(R.id.a6, "a6");map2(R.id.b6, "b6");map2(R.id.c6, "c6");map2(R.id.d6, "d6");map2(R.id.e6, "e6");map2(R.id.f6, "f6");map2(R.id.g6, "g6");map2(R.id.h6, "h6");map2(R.id.i6, "i6");map2(R.id.a5, "a5");map2(R.id.b5, "b5");map2(R.id.c5, "c5");map2(R.id.d5, "d5");map2(R.id.e5, "e5");map2(R.id.f5, "f5");map2(R.id.g5, "g5");map2(R.id.h5, "h5");map2(R.id.i5, "i5");map2(R.id.a4, "a4");map2(R.id.b4, "b4");map2(R.id.c4, "c4");map2(R.id.d4, "d4");map2(R.id.e4, "e4");map2(R.id.f4, "f4");map2(R.id.g4, "g4");map2(R.id.h4, "h4");map2(R.id.i4, "i4");map2(R.id.a3, "a3");map2(R.id.b3, "b3");map2(R.id.c3, "c3");map2(R.id.d3, "d3");map2(R.id.e3, "e3");map2(R.id.f3, "f3");map2(R.id.g3, "g3");map2(R.id.h3, "h3");map2(R.id.i3, "i3");map2(R.id.a2, "a2");map2(R.id.b2, "b2");map2(R.id.c2, "c2");map2(R.id.d2, "d2");map2(R.id.e2, "e2");map2(R.id.f2, "f2");map2(R.id.g2, "g2");map2(R.id.h2, "h2");map2(R.id.i2, "i2");map2(R.id.a1, "a1");map2(R.id.b1, "b1");map2(R.id.c1, "c1");map2(R.id.d1, "d1");map2(R.id.e1, "e1");map2(R.id.f1, "f1");map2(R.id.g1, "g1");map2(R.id.h1, "h1");map2(R.id.i1, "i1");map2(R.id.a0, "a0");map2(R.id.b0, "b0");map2(R.id.c0, "c0");map2(R.id.d0, "d0");map2(R.id.e0, "e0");map2(R.id.f0, "f0");map2(R.id.g0, "g0");map2(R.id.h0, "h0");map2(R.id.i0, "i0")

        map3(R.id.wr,"wr");map3(R.id.wn,"wn");map3(R.id.wq,"wq");map3(R.id.wb,"wb");map3(R.id.wp,"wp");
        map3(R.id.br,"br");map3(R.id.bn,"bn");map3(R.id.bq,"bq");map3(R.id.bb,"bb"); map3(R.id.bp,"bp")
    }

    fun showNoConnection() {
        val line1 = getString(R.string.connection_error)
        val line2 = getString(R.string.free_app_ad)
        showAlert(line1, line2, false, {})
    }

    private fun openPgn() {
        val intent = Intent(this, PgnActivity::class.java)
        intent.putExtra("target", "pgn")
        startActivityForResult(intent, 1)
    }

    fun share(s: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, s)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Builds PGN headers from the game: players are "Human" or the engine name depending on who
     * played black, and a Variant header is added for Chess960. The moves follow.
     */
    fun getPgnShow(pgnBean: GameBean): String {
        val engineName = "Cinnamon v.$cinnamonVersion"
        val (white, black) = if (pgnBean.humanVShuman) {
            Pair("Human", "Human")
        } else {
            if (pgnBean.humanBlack) Pair(engineName, "Human") else Pair("Human", engineName)
        }
        val variant = if (pgnBean.chess960) "[Variant \"Chess 960\"]" else ""
        return "[Event \"${pgnBean.name}\"]\n[Site \"" +
                getString(R.string.app_name) + " v.1.20\"]\n[Date \"" +
                Utility.formatDateTime(Date(pgnBean.date)) + "\"]\n[Fen \"${pgnBean.startFen}" +
                "\"]\n[White \"$white\"]\n[Black \"$black\"]$variant\n[Result \"${pgnBean.result}" +
                "\"]\n\n${pgnBean.pgn}\n\n"
    }

    /**
     * Each castling checkbox adds or removes its right, then fixCastle removes it again if the
     * board cannot support it.
     */
    fun click_castle_wq_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_wq_check).isChecked) {
            addQCastleW()
        } else {
            removeQCastleW()
        }
        fixCastle()
    }

    fun click_castle_wk_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_wk_check).isChecked) {
            addKCastleW()
        } else {
            removeKCastleW()
        }
        fixCastle()
    }

    fun click_castle_bq_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_bq_check).isChecked) {
            addQCastleB()
        } else {
            removeQCastleB()
        }
        fixCastle()
    }

    fun click_castle_bk_check(view: View) {
        if (findViewById<CheckBox>(R.id.castle_bk_check).isChecked) {
            addKCastleB()
        } else {
            removeKCastleB()
        }
        fixCastle()
    }

    /**
     * Switches the edit toolbar between the standard start button and the Chess960 random button
     * with its position-number field.
     */
    fun click_chess_960_check(view: View) {

        if (generatingPuzzle) return

        if (findViewById<CheckBox>(R.id.chess_960_check).isChecked) {
            findViewById<ImageButton>(R.id.button_fen_start).visibility = View.GONE
            findViewById<ImageButton>(R.id.button_fen_960_random).visibility = View.VISIBLE
            findViewById<EditText>(R.id.pos_text_input).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.button_fen_start).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.button_fen_960_random).visibility = View.GONE
            findViewById<EditText>(R.id.pos_text_input).visibility = View.GONE
        }
    }

    /**
     * These two checkboxes cannot both be ticked; checking one unchecks the other.
     */
    fun hum_vs_hum_click(view: View) {
        if (findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked) {
            findViewById<CheckBox>(R.id.human_black).isChecked = false
        }
    }

    fun human_black_click(view: View) {
        if (findViewById<CheckBox>(R.id.human_black).isChecked) {
            findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked = false
        }
    }

    /**
     * Example: with currentPgnMove 3, move 3 slides back, position 2 is shown and currentPgnMove
     * becomes 2. At 0 only an error sound plays.
     */
    fun clickLeft(view: View) {
        if (currentPgnMove - 1 < 0) {
            SoundHelper.playSound(this, SoundEnum.ERROR_NO_POPUP)
            return
        }
        canvas?.clear()

        if (show_annotation) {
            IconHintObject.scorePerMovesStop(this)
            iconHnt.iconHintList = ""
        }

        clickPgnButton(currentPgnMove--, AnimationType.REVERSE)

        currentPgnButton = currentPgnMove

    }

    /**
     * Stops at the last entry. Otherwise the next move is animated forward, and hints are
     * recomputed when the human is to move.
     */
    fun clickRight(view: View) {
        if (currentPgnMove > gameBean.movesStack.size - 2) {
            SoundHelper.playSound(this, SoundEnum.ERROR_NO_POPUP)
            return
        }

        IconHintObject.scorePerMovesStop(this)

        clickPgnButton(++currentPgnMove, AnimationType.NORMAL)
        if (show_annotation && (sideToMove() == 'w') == gameBean.humanBlack) IconHintObject.calculateIconHintThreadSafe(this)

    }

    /**
     * Moves the piece on boardArray and rewrites the FEN with the other side to move and any
     * double-pawn en passant square. The new FEN is returned. Equal cells leave everything
     * unchanged.
     */
    private fun calculateFen(from: String, to: String): String {
        if (from == to) return gameBean.fen
        val fromP = Utility.boardArray[Utility.decodePos(from)]
        val enpassant = getEnpassant(Utility.plus2(from), Utility.plus2(to))
        Utility.boardArray[Utility.decodePos(to)] = fromP
        Utility.boardArray[Utility.decodePos(from)] = "-"
        updateFen(getXside(), enpassant)
        return gameBean.fen
    }


    fun setAnalyzerList(analyzerList: ArrayList<IconHintObject.FromToText>) {
        this.analyzerList.clear()
        this.analyzerList.addAll(analyzerList)
    }

    /**
     * Turns the analyzer's line into a move stack starting at the current position. Each step's
     * PGN text is built before calculateFen changes the board, and its score is taken from the FEN
     * after the move. The view then returns to the first entry.
     */
    private fun showAnalyzer() {
        clearStack()
        if (analyzerList.isEmpty()) return
        // The first entry holds the position before the analyzed line, with placeholder move text
        // and NO_SCORE as its score, so navigation can return to the start.
        pushStack(MoveStack(gameBean.fen, "CC", "xx", NO_SCORE))

        for (move in analyzerList) {
            val pgn = moveToPgn(move.from + move.to)
            pushStack(MoveStack(calculateFen(move.from, move.to), pgn, move.from + move.to, engine_get_score(gameBean.fen)))
        }

        currentPgnMove++
        clickFirst()
    }


    /**
     * Asks the engine for a move with a 500 limit and depth 0, and marks its from and to cells
     * pink. The hint is stored in iconHnt.
     */
    private fun clickHintCallBack(activity: MainActivity) {
        activity.doHint = true
        activity.setAllPieces()
        activity.firstClicked = null
        val res = activity.engine_go(0, 500, activity.gameBean.fen).split("bestmove")[1].trim()
        val fromTo = Utility.minus4(res)
        val to = fromTo.substring(2, 4)
        val from = fromTo.substring(0, 2)
        iconHnt.targetHint = "$from$to"
        activity.setColor(from, Highlight.PINK)
        activity.setColor(to, Highlight.PINK)
        activity.doHint = false
    }

    /**
     * An ad is shown first, at random a full-screen banner or a video; the hint runs from the ad's
     * callback, and if no ad can be shown only the connection error appears.
     */
    fun clickHint(view: View) {
        if (!doHint) {
            if (Utility.isRandom_2_of_3()) {
                if (!ADmob.showADbannerFullScreen { clickHintCallBack(this) }) showNoConnection()
            } else {
                if (!ADmob.showADvideo { clickHintCallBack(this) }) showNoConnection()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        if (!ADmob.adMobEnable) {
            menu.findItem(R.id.action_remove_ads).isVisible = false
        }
        // The puzzle item is hidden outside edit mode when the menu is first built.
        if (!in_edit) menu.findItem(R.id.action_gen_puzzle).isVisible = false
        return true
    }

    /**
     * f gets the trimmed text only when OK is pressed; cancel just closes the dialog.
     */
    fun showEnterDialog(title: String, hint: String, f: (line1: String) -> Unit) {

        AlertDialog.Builder(this).let {
            it.setTitle(title)

            EditText(this).let {
                it.hint = hint
                it.inputType = InputType.TYPE_CLASS_TEXT
                it
            }.let { input ->
                it.setView(input)
                it.setPositiveButton("OK") { _, _ ->
                    f(input.text.toString().trim())
                }
            }
            it.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }
            it.show()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                val name = getString(R.string.app_name)
                val s = "\n" +
                        "Cinnamon chess engine v.${cinnamonVersion}.\n" +
                        "\n" +
                        "Pieces by lichess: https://github.com/lichess-org/lila"
                showAlert("$name v.1.20", s, false, { })
                return true
            }
            R.id.action_share_fen -> {
                shareFen()
                return true
            }
            R.id.action_save_fen -> {
                MainActivity.askFenName(this)
                return true
            }
            // Removes only the favourite loaded last, and only when the store reports the
            // deletion.
            R.id.delete_saved_pos -> {
                currentSavedPos?.let {
                    if (MainActivity.fenPositionDB.delete(it)) {
                        currentSavedPos = null
                        doToastShort(getString(R.string.removed))
                    }
                }
                return true
            }
            R.id.action_rename_game -> {
                val name = if (gameBean.name.isEmpty()) getString(R.string.enter_name) else gameBean.name
                showEnterDialog(getString(R.string.rename_game), name) {
                    gameBean.name = it
                    saveGame()
                }
                return true
            }
            R.id.action_analyzer -> {
                go_analyzer()
                return true
            }
            R.id.action_new_game -> {
                newGame()
                return true
            }
            R.id.action_my_games -> {
                openPgn()
                return true
            }
            R.id.action_settings -> {
                goSettings()
                return true
            }
            R.id.action_enter_fen -> {
                // A valid FEN replaces the board. If black is to move, the human-black box is
                // ticked and the human-against-human box cleared, so the engine plays first once
                // do_ok starts the game with white to move.
                showEnterDialog(getString(R.string.enter_fen), "<FEN>") {
                    val fen = it.trim()
                    if (fen.isNotEmpty()) {
                        if (Utility.isValidFen(fen)) {
                            gameBean.fen = fen
                            fenToBoard()
                            setAllPieces()
                            if (fen.contains(" b ")) {
                                findViewById<CheckBox>(R.id.human_black).isChecked = true
                                findViewById<CheckBox>(R.id.human_vs_human_checkBox).isChecked = false
                            } else
                                findViewById<CheckBox>(R.id.human_black).isChecked = false
                        } else {
                            doToast(getString(R.string.wrong_string))
                        }
                    }
                }
                return true
            }
            R.id.action_gen_puzzle -> {
                genPuzzle()
                return true
            }
            R.id.action_remove_ads -> {

                openBuy()

                return true
            }
            R.id.action_import_pgn -> {
                // PGN import is offered only when ads are disabled. Otherwise the purchase prompt
                // is shown; a PGN that is not read shows its error text.
                if (ADmob.adMobEnable) {
                    showBuy(getString(R.string.buy_app_import_pgn))
                } else
                    showEnterDialog(getString(R.string.import_pgn), getString(R.string.enter_pgn)) {
                        val (error, pgnBean) = GameBean.pgntext2PgnBean(this, it)
                        if (pgnBean == null) doToast(error) else {
                            clearStack()
                            loadPgnGame(pgnBean)
                            canvas!!.setScoreList(gameBean.movesStack)
                            doPerft()
                        }
                    }
                return true
            }
            R.id.action_layout -> {
                clickChangeLayout()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sharing the FEN, like PGN export, needs ads removed; otherwise the purchase prompt is shown.
     */
    private fun shareFen() {
        if (ADmob.adMobEnable) {
            showBuy(getString(R.string.buy_app_export_fen))
        } else
            share(gameBean.fen)
    }

    /**
     * Opens the layout picker: menus, toolbar buttons and the PGN strip are hidden until do_ok.
     */
    fun clickChangeLayout() {
        changeLayoutMode = true
        showMenu(theMenu, false)
        goneAllButtons()
        findViewById<LinearLayout>(R.id.scroll_pgn_bar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.graphic_pieces).visibility = View.VISIBLE
        findViewById<View>(R.id.button_ok).visibility = View.VISIBLE
        canvas!!.setViewHistogram(false)
    }

    fun do_change_piece(view: View) {
        // The tag of the pressed view is the layout number. Repainting with fenToBoard applies it
        // at once, and it is stored as "pieces_layout2".
        currentPiecesLayout = view.tag.toString().toInt()
        fenToBoard()
        Settings.updateSettings(this, "pieces_layout2", currentPiecesLayout)
    }

    fun clickNextBoard(view: View) {
        // Board images cycle through numbers 0..13 and backgrounds through 0..12.
        currentBoardLayout = (currentBoardLayout + 1) % 14
        setBoardImage(currentBoardLayout)
    }

    fun clickNextBackground(view: View) {

        currentBackgroundLayout = (currentBackgroundLayout + 1) % 13
        setBackGround(currentBackgroundLayout)
    }

    /**
     * Jumps to the newest entry without animation and scrolls the strip to its end.
     */
    fun clickLast(view: View) {
        if (show_annotation) IconHintObject.scorePerMovesStop(this)
        currentPgnMove = gameBean.movesStack.size - 1
        clickPgnButton(currentPgnMove, AnimationType.NONE)
        val scrollView = findViewById<HorizontalScrollView>(R.id.scroll_pgn)
        scrollView.post { scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT) }
        if (show_annotation && ((sideToMove() == 'w') == gameBean.humanBlack)) IconHintObject.calculateIconHintThreadSafe(this)
    }

    fun clickFirst(view: View) {
        clickFirst()
    }

    /**
     * Jumps to the start entry without animation and scrolls the strip to its start; hints are
     * recomputed when the human is to move.
     */
    private fun clickFirst() {
        canvas?.clear()
        IconHintObject.scorePerMovesStop(this)
        currentPgnMove = 0
        clickPgnButton(0, AnimationType.NONE)
        val scrollView = findViewById<HorizontalScrollView>(R.id.scroll_pgn)
        scrollView.post { scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT) }
        if (show_annotation && ((sideToMove() == 'w') == gameBean.humanBlack)) IconHintObject.calculateIconHintThreadSafe(this)
    }

    fun clickRetry(view: View) {
        findViewById<View>(R.id.button_retry).visibility = View.GONE
    }

    fun do_stop(view: View) {
        do_stop()
    }

    /**
     * Order matters: the flags change before showAnalyzer fills the stack, and do_ok then takes
     * its browse-analysis branch because analyze_stopping is true.
     */
    fun do_stop() {
        analyze_stopping = true
        engine_stop()
        findViewById<View>(R.id.button_stop).visibility = View.GONE
        gameBean.ponder = old_use_ponder
        isAnalyzerFlag = false
        showMenu(theMenu, true)
        canvas!!.clear()
        showAnalyzer()
        do_ok()
    }

    fun clearAnalyzerList() {
        analyzerList.clear()
    }

    /**
     * Shows or hides the score graph on the canvas and redraws it.
     */
    fun setShowGraph(b: Boolean) {
        show_graph = b
        canvas!!.setViewHistogram(b)
        canvas!!.invalidate()
    }

    fun setHashSize(i: Int, engine_name: String) {
        // The hash size goes to the Cinnamon engine whatever engine_name says.
        cinnamonEngine.setHashTable(i)
    }

    /**
     * cpu, ponder and the hash size are read from and written to the engine directly; the activity
     * stores no copy of them.
     */
    var cpu: Int
        get() = cinnamonEngine.cpu
        set(i) {
            cinnamonEngine.cpu = i
        }

    var ponder: Boolean
        get() = cinnamonEngine.ponder
        set(i) {
            cinnamonEngine.ponder = i
        }

    fun getHashSize(): Int {
        return cinnamonEngine.hashTableSize
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns true without navigating, so the toolbar's up action leaves the screen as it is.
        return true
    }

}
