package com.github.torrozo.chess_master

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.github.torrozo.chess_master.engines.CinnamonEngine
import com.github.torrozo.chess_master.model.FenPositionDB
import com.github.torrozo.chess_master.model.GameBean
import com.github.torrozo.chess_master.sql.DbManager
import com.github.torrozo.chess_master.utility.ADmob
import com.github.torrozo.chess_master.utility.Utility
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.UUID
import java.util.Vector

class MainActivity : AppCompatActivity() , View.OnTouchListener, View.OnDragListener {

    private lateinit var consentInformation: ConsentInformation
    private var billingClient: BillingClient? = null

    fun getShowAnnotation(): Boolean {
        return show_annotation
    }

    /**
     * Positions the board's square views for the given orientation
     */
    fun draw(whiteDown: Boolean) {
        // Stored before any square is positioned, so the Drawer's own orientation already matches
        // when the views are laid out.
        Drawer.whiteDown = whiteDown
        // SIZE_CELL starts at -1 and stays negative until a cell size has been set, so calling
        // draw before that gives negative offsets.
        val i = SIZE_CELL
        // Index table for the eight board columns and rows; flipping it for black-at-bottom
        // mirrors both x and y, so a1 moves to the top-left corner.
        val coords = if (whiteDown) {
            arrayOf(0, 1, 2, 3, 4, 5, 6, 7)
        } else {
            arrayOf(7, 6, 5, 4, 3, 2, 1, 0)
        }
        // Square names here use ranks 0 to 7, and the name's digit is seven minus the row index
        // used for y: "a7" sits at row 0, the top edge when white is down.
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
    
    private fun processPurchases() {
        // Only the single in-app product "premium" is asked for, so when details come back the
        // purchase flow uses productDetailsList[0].
        val queryProductDetailsParams=QueryProductDetailsParams.newBuilder().setProductList(
                listOf(QueryProductDetailsParams.Product.newBuilder().setProductId("premium").setProductType(BillingClient.ProductType.INAPP).build())
        ).build()
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) {
            billingResult,productDetailsList->
            run {
                // An empty product list also turns ads off, so any failure to get product details
                // leaves ads disabled, and billingResult is never checked.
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
                    // The callback may not run on the main thread; buy is reached through the
                    // outer activity reference because "this" inside the lambda is not the
                    // activity.
                    this@MainActivity.buy(billingFlowParams)
                }
            }
        }
    }

    /** Purchase item  */
    private fun buy(billingFlowParams: BillingFlowParams) {
        billingClient?.launchBillingFlow(this, billingFlowParams)
    }

    override fun onResume() {
        super.onResume()
       // The purchase query is skipped entirely once ads are off, so a purchase is looked up again
       // on every resume only while ads are still enabled.
       if ( ADmob.adMobEnable){
        billingClient?.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()){
            billingResult: BillingResult, list: List<Purchase> -> run {
            // Any in-app purchase at all disables ads; purchase state and product id are not
            // checked.
            if (!list.isNullOrEmpty()) {
                disableAdmob()
            }
        }
        }
        }
    }

    /**
     * Requests a consent-info update and shows the consent form only if the platform says one is
     * required; both failure paths just log a warning and let the app go on.
     */
    private fun gdpr() {

        val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // consentInformation is lateinit and is set here, so it must not be read before gdpr has
        // run.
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
     * Square constants count from 0 at a8 across to 63 at h1, with index = (8 - rank) * 8 + file;
     * e.g. E4 = 4 * 8 + 4 = 36.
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
        const val H6 = 15
        /**
         * H7 holds the same value as H6 (15), while the layout used by the other squares gives h7
         * the index 15 and h6 the index 23.
         */
        const val H7 = 15
        const val A7 = 8
        const val C8 = 2

        const val cinnamon_engine = "Cinnamon"
        const val AD_EVERY_CLICK = 20

        private val TOT_CPU = Runtime.getRuntime().availableProcessors()
        /**
         * Upper bound on search plies, used as a fixed limit.
         */
        const val MAX_PLY = 96

        /**
         * Int.MAX_VALUE marks a missing evaluation, so a real score must never reach that value.
         */
        const val NO_SCORE = Int.MAX_VALUE

        private var currentPgnMove = 0

        private var currentSavedPos: UUID? = null


         var iconHnt = IconHintBean("", "")


        /**
         * Volatile because analysis is stopped from a thread other than the one running it.
         */
        @Volatile
        private var analyze_stopping = false
        private var generatingPuzzle = false
        fun setGeneratinPuzzle(b: Boolean) {
            generatingPuzzle = b
        }

        lateinit var fenPositionDB: FenPositionDB

        private var old_use_ponder = false


        const val emptyBoard = "4k3/8/8/8/8/8/8/4K3 w - - 0 1"

        private var pieces_layout_default = 4

        /**
         * Maps square names such as "e4" to their views; the key type is nullable, so a null key
         * is accepted.
         */
        private val viewByIdMap = HashMap<String?, View>()

        private var canvas: Drawer? = null

        private var show_coordinates = true
        fun setShow_coordinates(b: Boolean) {
            show_coordinates = b
        }

        /**
         * These sizes stay at -1 until layout measures the screen and sets them, and must be
         * checked before they are used for drawing.
         */
        private var SIZE_CELL = -1F
        private var KY = -1
        private var KX = -1
        private var KX_board = -1
        private var KY_board = -1
        private var changeLayoutMode = false

        lateinit var db: DbManager
        const val START_POS = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        const val LOSE_RESULT = "0-1"
        const val WIN_RESULT = "1-0"
        /**
         * Volatile because the analyzer mode is read from engine threads as well as the UI.
         */
        @Volatile
        var isAnalyzerFlag = false
        fun isAnalyzer(): Boolean {
            return isAnalyzerFlag
        }

    }


    private var theMenu: Menu? = null
    private var analyzer: Analyzer? = null

    /**
     * The engine is built during construction with a reference to the activity, before onCreate,
     * so its constructor must not touch views or the context.
     */
    val cinnamonEngine = CinnamonEngine(this)
    val cinnamonVersion = cinnamonEngine.version


    var show_battery_drain_cpu = true
    var show_battery_drain_ponder = true
    var rotate_pieces_on_2_player = true

    private var holeBackground: Drawable? = null

    var draw_on_repetition = true
    private var boardImage = 0
    private var in_edit = false
    private var show_annotation = false

    /**
     * Volatile because the board-cleared state is read and written across threads.
     */
    @Volatile
    private var boardCleared = true

    var show_move = true
    private var show_graph = true

    private var oldBoard = ""

    var three_move_repetition = true

    /**
     * A new game starts from START_POS with a fresh random id and the result "*" (still in
     * progress).
     */
    var gameBean =
            GameBean(START_POS, UUID.randomUUID(), Utility.getCurrentDateTime(), System.currentTimeMillis(),
                    false, false, false, false, "*", 0F, START_POS, "", StackMoves())
    private var currentPgnButton = -1
    private var toYellow = ""
    private var arrayPgnButton = ArrayList<Button>()
    /**
     * Two slots, both empty at the start; an empty string means no position is banned yet.
     */
    private var forbidden3repetitions = arrayOf("", "")

    /**
     * Starts at 1, not 0.
     */
    var countNplayed: Long = 1

    private var perftMoves = Vector<String>()

    var currenPiecestLayout = pieces_layout_default
    private var currentBackgroundLayout = 2
    private var currentBoardLayout = 1

    private val analyzerList = ArrayList<IconHintObject.FromToText>()
    private var doubleBackToExitPressedOnce = false

    var sound = true
    private var size = Point()
    var level_time = 500
    var engine = cinnamon_engine
    private var doHint = false
    private var doubleBackToExitAlert = true

    private var dropped = false
    var firstClicked: View? = null


}
