/*
 * Keeps process-wide AdMob state: a banner view plus two rewarded ads, one for video and one
 * full-screen. Each rewarded ad is preloaded into a nullable field. adMobInit must run first,
 * because it stores the activity and builds the requests that the load functions need. Each show
 * function uses the stored ad, attaches a dismissal callback, then clears the field and starts the
 * next load.
 */
package com.github.torrozo.chess_master.utility

import com.github.torrozo.chess_master.MainActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class ADmob {
    companion object {
        /**
         * Set only by adMobInit. Before that call both requests are null, so loads do nothing, and
         * with no ad stored the show functions return false.
         */
        private lateinit var activity: MainActivity
        private var adRequestVideo: AdRequest? = null
        private var adRequestBannFullScr: AdRequest? = null

        private const val adUnitIDvideo = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        private const val adUnitIDbanner = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"

        var mRewardedAdVideo: RewardedAd? = null
        var mRewardedAdBannFullScr: RewardedAd? = null
        /**
         * When false, both show functions return true at once without showing an ad or running p,
         * and loads are skipped.
         */
        var adMobEnable = true

        /**
         * Function to show the video ad
         */
        @JvmStatic
        fun showADvideo(p: () -> Unit = {}): Boolean {
            return if (!adMobEnable) {
                // ad disabled, then show always true
                true
            } else {

                // Loading is asynchronous and fills the field only in onAdLoaded. A call that
                // finds no ad therefore normally returns false, and a later call can show the ad.
                if (mRewardedAdVideo == null) {
                    loadADvideo()
                }
                if (mRewardedAdVideo == null) {
                    // video not loaded
                    return false
                }
                mRewardedAdVideo?.show(activity) {
                }
                // event ad closed
                mRewardedAdVideo?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        p()
                    }
                }

                // An ad shows once: it is dropped and a new load starts right away.
                mRewardedAdVideo = null
                // True here means show was called, not that the ad was watched or rewarded.
                loadADvideo()
                // video loaded
                return true
            }
        }
        /**
         * Function to show the banner ad
         */
        @JvmStatic
        fun showADbannerFullScreen(p: () -> Unit): Boolean {
            return if (!adMobEnable) {
                // ad disabled, then show always true
                true
            } else {

                // Follows the same pattern as showADvideo with its own field and ad unit, so the
                // two ads load and are used up independently.
                if (mRewardedAdBannFullScr == null) {
                    loadADbannerFullScreen()
                }
                if (mRewardedAdBannFullScr == null) {
                    // banner not loaded
                    return false
                }
                mRewardedAdBannFullScr?.show(activity) {
                }
                // event ad closed
                mRewardedAdBannFullScr?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        p()
                    }
                }

                mRewardedAdBannFullScr = null
                loadADbannerFullScreen()
                // banner loaded
                return true
            }
        }

        /**
         * Init AdMob
         */
        @JvmStatic
        fun adMobInit(activity: MainActivity, mAdView: AdView) {
            this.activity = activity
            MobileAds.initialize(activity) {}

            // During the first block the full-screen request is still null, so only the video load
            // starts there. The second block starts the full-screen load and a second video load.
            adRequestVideo = AdRequest.Builder().build()
            adRequestVideo?.also {
                mAdView.loadAd(it)
                loadADvideo()
                loadADbannerFullScreen()
            }
            adRequestBannFullScr = AdRequest.Builder().build()
            adRequestBannFullScr?.also {
                mAdView.loadAd(it)
                loadADvideo()
                loadADbannerFullScreen()
            }
        }

        /**
         * Function to load the video ad
         */
        @JvmStatic
        private fun loadADvideo() {
            // A failed load leaves the field null, and the next show call retries the load.
            adRequestVideo?.also { request ->
                if (adMobEnable)
                    RewardedAd.load(
                        activity,
                        adUnitIDvideo,
                        request, object : RewardedAdLoadCallback() {
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                            }

                            override fun onAdLoaded(rewardedAd: RewardedAd) {
                                // This is the only place the video field is filled, and it
                                // replaces any ad already held.
                                mRewardedAdVideo = rewardedAd
                            }
                        })
            }
        }
        /**
         * Function to load the banner ad
         */
        @JvmStatic
        private fun loadADbannerFullScreen() {
            adRequestBannFullScr?.also { request ->
                if (adMobEnable)
                    RewardedAd.load(
                        activity,
                        adUnitIDbanner,
                        request, object : RewardedAdLoadCallback() {
                            override fun onAdFailedToLoad(adError: LoadAdError) {
                            }

                            override fun onAdLoaded(rewardedAd: RewardedAd) {
                                mRewardedAdBannFullScr = rewardedAd
                            }
                        })
            }
        }
    }

}
