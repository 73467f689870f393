/*
 * Drives the home screen: a three-page grid of class numbers with navigation cells, shortcut tiles
 * that start activities or open built URLs, a server-driven info button, and one native ad. The
 * page index saved in shared preferences picks the grid row when the view is created, and it is
 * rewritten on every page turn. Ad loading runs from loadAd through the ad SDK callback
 * handleAdLoaded into bindNativeAd. canShowAd is checked at each step because the view may be gone
 * by the time a result arrives. onResume, lastAdTime and the video flags decide when a fresh ad is
 * requested, and onDestroyView cancels the job and releases the current ad.
 */
package read

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.ads.AdEligibility
import app.ads.AppConfig
import app.ads.AppUtil
import app.ads.BookDatabase
import app.ads.GridAdapter
import app.ads.UrlOpener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melleza.MainActivity
import com.melleza.R
import com.melleza.activity.BooksActivity
import com.melleza.activity.DownloadHistory
import com.melleza.activity.Favourite
import com.melleza.activity.SendQuestion
import com.melleza.utils.WebViewBrowser
import com.melleza.utils.billing.Iab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home fragment: paged class grid, shortcut tiles and a native ad.
 */
class ReadFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var gridView: GridView
    private lateinit var gridAdapter: GridAdapter
    /**
     * Index into gradeRows of the page on screen. It is restored from preferences in onCreateView
     * and written back by savePage, so it must stay in 0..2.
     */
    private var pageIndex = 0
    /**
     * One row per grid page, six cells each. The '>' and '<' cells are navigation handled by the
     * click listener, not grades. Grade 4 appears on both the second and third pages.
     */
    private val gradeRows: List<List<String>> = listOf(
        listOf("12", "11", "10", "9", "8", ">"),
        listOf("7", "6", "5", "<", "4", ">"),
        listOf("4", "3", "2", "<", "1", ">")
    )
    /**
     * Maps a grade to the string sent as the action extra when a class cell is tapped; for
     * example, tapping '12' sends '185'. Navigation cells have no entry here.
     */
    private val bookCounts: Map<String, String> = mapOf(
        "12" to "185",
        "11" to "171",
        "10" to "64",
        "9" to "70",
        "8" to "57",
        "7" to "49",
        "6" to "54",
        "5" to "18",
        "4" to "18",
        "3" to "18",
        "2" to "13",
        "1" to "13"
    )
    /**
     * Maps a grade to the Roman numeral used in the activity title, so '7' becomes 'Class VII'.
     */
    private val romanNumerals = mapOf(
        "12" to "XII",
        "11" to "XI",
        "10" to "X",
        "9" to "IX",
        "8" to "VIII",
        "7" to "VII",
        "6" to "VI",
        "5" to "V",
        "4" to "IV",
        "3" to "III",
        "2" to "II",
        "1" to "I"
    )
    private lateinit var dynamicButton: TextView
    /**
     * True for two seconds after a back press; a second back press inside that window leaves the
     * app.
     */
    private var exitPending = false
    private lateinit var contentHelper: BookDatabase
    private lateinit var copyrightTV: TextView
    private lateinit var openStore: LinearLayout
    private lateinit var ncertSolutions: LinearLayout
    private lateinit var qrScan: LinearLayout
    private lateinit var downloadedBooks: LinearLayout
    private lateinit var favouriteBooks: LinearLayout
    private lateinit var qrHistory: LinearLayout
    private lateinit var iab: LinearLayout
    /**
     * Ad currently shown, kept so it can be destroyed when it is replaced or when the view goes
     * away.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Counts onResume calls starting at 1; onResume treats the value 2 as the one resume that
     * skips an ad reload.
     */
    private var resumeCount = 1
    /**
     * Set at construction and again after each ad is bound. onResume requests a new ad only once
     * more than five minutes have passed since this time.
     */
    var lastAdTime = System.currentTimeMillis()

    /**
     * Coroutine that builds and fires the current ad request; it is cancelled before a new one
     * starts and in onDestroyView.
     */
    private var adJob: Job? = null
    private lateinit var appContext: Context
    /**
     * hasVideoAd is set when the bound ad carries video, and videoEnded is set when that video
     * finishes. Together they hold back a refresh until a playing video has ended.
     */
    private var hasVideoAd = false
    private var videoEnded = false
    /**
     * Native ad unit passed to AdLoader.Builder; readable from outside but only assigned here.
     */
    var adUnitId= "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        private set

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_read, container, false)
        // Cached so click handlers and URL builders can use a context without calling
        // requireContext each time.
        appContext = requireContext()

        sharedPreferences = requireContext().getSharedPreferences("LearnPrefs", Context.MODE_PRIVATE)
        // The stored page picks the row the adapter starts with, so a value outside 0..2 would
        // fail at gradeRows[pageIndex].
        pageIndex = sharedPreferences.getInt("currentPage", 0)
        gridView = view.findViewById(R.id.classListed)
        gridAdapter = GridAdapter(requireContext(), gradeRows[pageIndex], bookCounts)
        gridView.setAdapter(gridAdapter)

            gridView.setOnItemClickListener(AdapterView.OnItemClickListener { adapterView, view1, position, id ->
                val selectedText = gradeRows[pageIndex][position]
                if (selectedText == ">") {
                    // '>' advances one page and wraps from the last page back to the first; for
                    // example, page 2 goes to 0.
                    if (pageIndex < gradeRows.size - 1) {
                        pageIndex++
                    } else {
                        pageIndex = 0 // wrap to the first page
                    }
                    // pageIndex is already updated here, so the delayed refresh inside
                    // animateGridPage shows the new row.
                    animateGridPage(true)
                    savePage()
                    return@OnItemClickListener
                } else if (selectedText == "<") {
                    // On page 0 the tap does nothing; pages 1 and 2 step back one page.
                    if (pageIndex > 0) {
                        pageIndex--
                        animateGridPage(false)
                        savePage()
                    }
                    return@OnItemClickListener
                }

                // Handle item click for other items
                val i = Intent()
                i.setClass(appContext, BooksActivity::class.java)
                i.putExtra("isDeep", "false")
                i.putExtra("fromDeepAct", "false")
                i.putExtra("action", bookCounts[selectedText])
                i.putExtra("title", "Class " + romanNumerals[selectedText])
                i.putExtra("class_id", selectedText)
                startActivity(i)
            })

        // DB Tasks
        contentHelper = BookDatabase.getInstance(appContext)
        copyrightTV = view.findViewById(R.id.copyrightTV)
        copyrightTV.text = "(v" + AppConfig.appVersion + ") from – L E A R N H U B"
        // Tapping the version line opens the system share chooser with a plain-text message.
        copyrightTV.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "NCERT 2025 Books")
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "NCERT (2025) Books, Solutions, Audio and Video for Free.\n\nvisit: https://play.google.com/store/apps/details?id=com.melleza&referrer=utm_source%3Dinappshare%26utm_medium%3Dcom.ncert%26utm_term%3DHome"
            )
            sendIntent.setType("text/plain")
            startActivity(Intent.createChooser(sendIntent, "Share NCERT Using"))
        }
        openStore = view.findViewById(R.id.store_cat)
        // The store tile opens category 0; whether it is visible is decided later by
        // updateDynamicButton.
        openStore.setOnClickListener(View.OnClickListener { view12: View? -> openStoreCategory(0) }) //Open the store to the user.
        ncertSolutions = view.findViewById(R.id.ncertSolution)
        ncertSolutions.setOnClickListener(View.OnClickListener { view1: View? -> showOptionsSheet() })
        qrHistory = view.findViewById(R.id.air_news)
        qrHistory.setOnClickListener(View.OnClickListener { view15: View? ->
            val i = Intent(appContext, WebViewBrowser::class.java)
            i.putExtra("url", "https://classroom.learnhub.example/upsc/air-news?menu=1&ref=com.melleza")
            i.putExtra("showAd", true)
            startActivity(i)
        })
        qrScan = view.findViewById(R.id.qr_scan)
        qrScan.setOnClickListener(View.OnClickListener { view14: View? -> launchQrApp() })
        downloadedBooks = view.findViewById(R.id.book_dowanloads)
        downloadedBooks.setOnClickListener(View.OnClickListener { view13: View? ->
            startActivity(
                Intent(
                    requireContext(),
                    DownloadHistory::class.java
                )
            )
        })
        favouriteBooks = view.findViewById(R.id.book_favourite)
        favouriteBooks.setOnClickListener(View.OnClickListener { view16: View? ->
            startActivity(Intent(appContext, Favourite::class.java))
        })
        iab = view.findViewById(R.id.book_iab)
        iab.setOnClickListener(View.OnClickListener { view17: View? ->
            startActivity(
                Intent(
                    appContext,
                    Iab::class.java
                )
            )
        })
        // The purchase tile is hidden once the ad-free state is on.
        if (MainActivity.isAdFreeState()) {
            iab.setVisibility(View.GONE)
        }
        dynamicButton = view.findViewById(R.id.dynamicInfoButton)
        dynamicButton.setOnClickListener(View.OnClickListener { view18: View? ->
            if (("none" != MainActivity.dynamicUrl)) {
                // URLs marked inapp=1 open in the in-app browser with grade and device id appended
                // using '&', which expects the URL to already hold a query string. Other URLs go
                // to any app that handles ACTION_VIEW.
                if ((MainActivity.dynamicUrl).contains("inapp=1")) {
                    val i = Intent(appContext, WebViewBrowser::class.java)
                    i.putExtra("url", MainActivity.dynamicUrl + "&grade=" + MainActivity.grade + "&d=" + AppUtil.getDeviceId(appContext, false))
                    startActivity(i)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.dynamicUrl))
                    startActivity(intent)
                }
            }
            // When dynamicHide is 'true', the button disappears after one tap.
            if (("true" == MainActivity.dynamicHide)) {
                dynamicButton.setVisibility(View.GONE)
            }
        })
        // Double press to exit. The first press arms exitPending and shows a toast. A second press
        // within 2000 ms shows the exit interstitial when ads are on and one is loaded, and
        // otherwise finishes the activity.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (exitPending) {
                    if(!MainActivity.isAdFreeState() && MainActivity.interstitial != null){
                        MainActivity.showInterstitial(requireActivity() as MainActivity, true)
                    }else{
                        getActivity()?.finish();
                    }

                }

                exitPending = true
                Toast.makeText(appContext, "Press BACK again to Exit", Toast.LENGTH_SHORT).show()

                val handler = Handler(Looper.getMainLooper())
                // Each press posts its own reset, so the two-second window counts from the latest
                // press.
                handler.postDelayed(Runnable { exitPending = false }, 2000)
            }
        }

        // Tied to the view lifecycle, so the callback is removed when this view is destroyed and
        // is not stacked again when the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback)

        return view
    }

    override fun onDestroyView() {
        // Cancelling the job stops a request that has not been fired yet. An ad that still arrives
        // is turned away by the canShowAd checks in handleAdLoaded, because view is null by then.
        adJob?.cancel()
        nativeAd?.destroy()
        nativeAd = null
        // Remove view from container to prevent leaks
        val container = view?.findViewById<FrameLayout>(R.id.ad_NativeFrame)
        container?.removeAllViews()
        super.onDestroyView()
    }

    override fun onResume() {
        // Trace: the first resume sees 1 and may reload, the second sees 2 and only refreshes the
        // dynamic button, and every later resume is a reload candidate.
        if (resumeCount == 2) {
            updateDynamicButton()
        } else if(MainActivity.isAdFreeState().not() && System.currentTimeMillis() - lastAdTime > 5 * 60 * 1000) {
            if(!hasVideoAd) loadAd() else {
                if(videoEnded) loadAd()
            }
        }
        resumeCount++
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the server-driven text and store flag to the views bound in onCreateView.
        updateDynamicButton()


        // Ad-free users never trigger a request, and the ad card and frame are removed from the
        // layout.
        if (MainActivity.isAdFreeState().not()){
            loadAd()
        }else {
            val adCard = view.findViewById<CardView>(R.id.nativeAdCard)
            val adContainer = view.findViewById<FrameLayout>(R.id.ad_NativeFrame)
            adCard.visibility = View.GONE
            adContainer.visibility = View.GONE
        }
    }


    /**
     * Only logs the failure; no retry is scheduled, so the next attempt comes from onResume.
     */
    class AdFailureListener : AdListener(){
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Log.e("ReadFragment", "Ad failed: " + loadAdError.getMessage());
        }
    }

    /**
     * Gate used before requesting an ad and twice after one arrives. The fragment must be attached
     * and not leaving, with a live view whose ad frame is still in the hierarchy.
     */
    private fun canShowAd(): Boolean {
        if (!isAdded || isRemoving || activity == null || isDetached || view == null || context == null) return false
        val container = view?.findViewById<View>(R.id.ad_NativeFrame)
        return container?.getParent() != null
    }

    /**
     * Plays the slide-out at once and swaps the data 150 ms later with the matching slide-in.
     * Forward exits to the left and enters from the right; backward mirrors it.
     */
    private fun animateGridPage(forward: Boolean) {
        // Load slide-out animation
        val slideOut = if (forward)
            AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_left)
        else
            AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_right)

        // Load slide-in animation
        val slideIn = if (forward)
            AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_right)
        else
            AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_left)

        gridView.startAnimation(slideOut)


        // Delay slightly before switching content so both exit and entry animation play smoothly
        gridView.postDelayed({
            refreshGrid(slideIn)
        }, 150) // Adjust timing for smoothness
    }

    /**
     * Pushes the row for the current pageIndex into the adapter and starts the entry animation; it
     * is reached only from the delayed block in animateGridPage.
     */
    private fun refreshGrid( slideIn:Animation?) {
        // Update the grid data for the current page

        gridAdapter.setData(gradeRows[pageIndex])

        gridView.startAnimation(slideIn)
    }

    /**
     * Tries the QR app's own launch intent, then an explicit launcher intent for its MainActivity.
     * If starting either throws, the user is sent to its store page.
     */
    private fun launchQrApp() {
        val pm = requireContext().getPackageManager()
        var intent = pm.getLaunchIntentForPackage("com.philoid.qr")
        if (intent == null) {
            // No launch intent found — try the app's main activity directly
            intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setComponent(
                ComponentName(
                    "com.philoid.qr",
                    "com.philoid.qr" + ".MainActivity"
                )
            )
            // NEW_TASK is added only on this fallback path, not to the launch intent returned by
            // the package manager.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // If forced launch fails → open Play Store
            e.printStackTrace()
            openPlayStore("com.philoid.qr")
        }
    }

    /**
     * Reads the server-driven values kept on MainActivity: any text other than 'none' is parsed
     * from HTML and shown, and the store tile shows only when enableStore is the string 'true'. It
     * runs from onViewCreated and the second onResume, so the views must already be bound.
     */
    private fun updateDynamicButton() {
        if (("none" != MainActivity.dynamicInfo)) {
            dynamicButton.setText(SendQuestion.htmlToSpanned(MainActivity.dynamicInfo))
            dynamicButton.visibility = View.VISIBLE
            if(AppConfig.adsEnabled) Log.e("dynamicTxt", MainActivity.dynamicInfo)
        } else {
            dynamicButton.visibility = View.GONE
            if(AppConfig.adsEnabled) Log.e("dynamicErr", MainActivity.dynamicUrl  + ":" + MainActivity.dynamicInfo)
        }

        if ("true" == MainActivity.enableStore) {
            openStore.visibility = View.VISIBLE
        } else {
            openStore.visibility = View.GONE
        }
    }

    /**
     * Prefers the market: scheme handled by the store app, and falls back to the web page when no
     * activity accepts it.
     */
    private fun openPlayStore(packageName: String) {
        try {
            // Try to open in the Play Store app
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (e: ActivityNotFoundException) {
            // If Play Store app is not installed → open in browser
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        }
    }

    private fun openSolutions(action: String) {
        // For "class/12" the path becomes ".../solutions/class/12?ref=com.melleza&grade=...",
        // followed by the device id, dark mode flag and app version.
        val url = ("https://learnhub.example/solutions/" + action + "?ref=com.melleza" + "&grade=" + MainActivity.grade + "&d=" + AppUtil.getDeviceId(appContext, false) + "&dark=" + AdEligibility.isDarkMode() + "&utm=com.melleza" + "&v=" + AppConfig.appVersion)
        // The finished URL, with grade, device id, dark-mode flag and version as query values, is
        // handed to UrlOpener together with the flag true.
        UrlOpener.openUrl(requireContext(),url, true)
    }

    /**
     * Builds the store URL for a category number, which is only 0 here, with grade, device id and
     * dark-mode flag as query values.
     */
    private fun openStoreCategory(cat: Int) {
        val url =  ("https://learnhub.example/store?cat=" + cat + "&ref=com.melleza" + "&grade=" + MainActivity.grade + "&d=" + AppUtil.getDeviceId(appContext, false) + "&dark=" + AdEligibility.isDarkMode())
        UrlOpener.openUrl(requireContext(), url, true)
    }

    /**
     * Fills the inflated ad layout from the ad's assets and registers each filled view with the
     * NativeAdView. Missing optional assets are hidden, while a missing headline hides the whole
     * ad frame and returns before setNativeAd.
     */
    private fun bindNativeAd(ad: NativeAd, adView: NativeAdView) {

        val mediaView: MediaView = adView.findViewById(R.id.ad_media)
        val headlineView: TextView =
            adView.findViewById(R.id.ad_headline)
        val bodyView: TextView =
            adView.findViewById(R.id.ad_body)
        val callToAction: Button =
            adView.findViewById(R.id.ad_call_to_action)
        val iconView: ImageView =
            adView.findViewById(R.id.ad_app_icon)
        val ratingBar: RatingBar =
            adView.findViewById(R.id.ad_stars)



        if (ad.getHeadline() == null) {
            (view?.findViewById<View>(R.id.ad_NativeFrame) as FrameLayout).visibility = View.GONE
            return;
        } else {
            headlineView.setText(ad.getHeadline())
            adView.headlineView = headlineView
        }

        // ✅ 1. Handle video or media safely
        val mediaContent = ad.getMediaContent()
        // Media, body, button and rating use INVISIBLE, which keeps their space in the layout; the
        // icon uses GONE and collapses.
        if ((mediaContent == null)) {
            mediaView.visibility = View.INVISIBLE
        } else {
            mediaView.setMediaContent(mediaContent)
            adView.mediaView = mediaView
        }
        // ✅ 2. Handle body
        if ((ad.getBody() == null)) {
            bodyView.visibility = View.INVISIBLE
        } else {
            bodyView.visibility = View.VISIBLE
            bodyView.setText(ad.getBody())
            adView.bodyView = bodyView
        }
        // ✅ 3. Handle CTA button
        if ((ad.getCallToAction() == null)) {
            callToAction.visibility = View.INVISIBLE
        } else {
            callToAction.setText(ad.getCallToAction())
            adView.callToActionView = callToAction
        }
        // ✅ 4. Handle app icon
        val icon = ad.getIcon()
        if ((icon == null)) {
            iconView.visibility = View.GONE
        } else {
            iconView.setImageDrawable(icon.getDrawable())
            adView.iconView = iconView
            iconView.visibility = View.VISIBLE
        }
        // ✅ 5. Handle star rating
        if ((ad.getStarRating() == null)) {
            ratingBar.visibility = View.INVISIBLE
        } else {
            ratingBar.setRating(ad.getStarRating().toFloat())
            adView.starRatingView = ratingBar
            ratingBar.visibility = View.VISIBLE
        }
        // ✅ 6. Assign NativeAd object last
        adView.setNativeAd(ad)
        // For video ads these flags feed onResume: hasVideoAd holds back refreshes until
        // onVideoEnd sets videoEnded.
        val vc = mediaContent?.videoController
        if (vc != null && vc.hasVideoContent()) {
            hasVideoAd = true
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    videoEnded = true
                    super.onVideoEnd()
                }
            }
        }
    }


    /**
     * Builds the loader on the IO dispatcher and fires the request on Main. The result comes back
     * through handleAdLoaded, while load failures reach only the log through AdFailureListener.
     */
    private fun loadAd() {
        if(!canShowAd()) return
        // Cancel previous job if any
        adJob?.cancel()
        adJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Returns quietly if the fragment lost its context while the coroutine was waiting
                // to start.
                val ctx = context ?: return@launch
                val builder = AdLoader.Builder(ctx, adUnitId)

                builder.forNativeAd { ad -> handleAdLoaded(ad) }

                val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
                val nativeOptions =
                    NativeAdOptions.Builder().setVideoOptions(videoOptions).build()

                val adLoader = builder
                    .withNativeAdOptions(nativeOptions)
                    .withAdListener(AdFailureListener())
                    .build()

                withContext(Dispatchers.Main) {
                    adLoader.loadAd(AdRequest.Builder().build())
                }
            }  catch (e: Exception) {
                Log.e("ReadFragment", "Ad Not loaded: " + e.message)
            }
        }
    }

    /**
     * Checks canShowAd when the ad arrives and again inside the Main coroutine, because the view
     * may be destroyed between the two. A rejected ad is destroyed so it is not kept alive.
     */
    private fun handleAdLoaded(ad: NativeAd) {
        if (!canShowAd()) {
            ad.destroy()
            return
        }

        lifecycleScope.launch(Dispatchers.Main) {
            if (!canShowAd()) {
                ad.destroy()
                return@launch
            }

            try {
                // The previous ad is released before the new one takes its place, so only one ad
                // is held at a time.
                nativeAd?.destroy()
                nativeAd = ad

                val container = view?.findViewById<View>(R.id.ad_NativeFrame) as? FrameLayout
                    ?: return@launch

                if (!isAdded || container.parent == null) {
                    ad.destroy()
                    return@launch
                }

                // Clears any earlier ad view so the frame holds a single inflated layout.
                container.removeAllViews()
                val adView =
                    layoutInflater.inflate(R.layout.ad_native_unified, null) as NativeAdView
                container.addView(adView)

                bindNativeAd(ad, adView)
                // Restarts the five-minute window that onResume checks.
                lastAdTime = System.currentTimeMillis()
            } catch (e: Exception) {
                Log.e("ReadFragment", "Exception updating nativeAd: " + e.message)
                // Any exception while inflating or binding is logged, and the new ad is destroyed.
                ad.destroy()
            }
        }
    }


        /**
         * Persists pageIndex asynchronously so the grid reopens on the same page next time.
         */
        private fun savePage() {
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putInt("currentPage", pageIndex)
        editor.apply()
    }

    /**
     * Shows a bottom sheet of solution shortcuts. The list position selects the path passed to
     * openSolutions, and every tap closes the sheet.
     */
    private fun showOptionsSheet() {
        val dialog= BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.bottom_sheet_list, null)

        // Prevent automatic window background from showing behind edges/cutouts
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(view)

        // Apply rounded background on your layout (no outer rectangle)
        (view.parent as? ViewGroup)?.background = null
        view.setBackgroundResource(R.drawable.bottom_sheet_background)

        // Peek height is in pixels; with fit-to-contents the expanded sheet is only as tall as the
        // list.
        dialog.behavior.setPeekHeight(700)
        dialog.behavior.setFitToContents(true)
        // This order must match the positions in the click handler and in OptionCircleAdapter:
        // positions 0 to 6 are classes 12 down to 6, and position 7 is search.
        val options: List<String> = listOf<String>(
            "Class 12 Solutions",
            "Class 11 Solutions",
            "Class 10 Solutions",
            "Class 9 Solutions",
            "Class 8 Solutions",
            "Class 7 Solutions",
            "Class 6 Solutions",
            "Search: LearnHub"
        )

        val listView = view.findViewById<ListView>(R.id.optionsListView)

            val adapter: ArrayAdapter<String> =
                OptionCircleAdapter(options,this, requireContext())
            listView.adapter = adapter

            // For example, tapping position 3 opens openSolutions("class/9"), and position 7 opens
            // the find path.
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, which, id ->
                when (which) {
                    0 -> openSolutions("class/12")
                    1 -> openSolutions("class/11")
                    2 -> openSolutions("class/10")
                    3 -> openSolutions("class/9")
                    4 -> openSolutions("class/8")
                    5 -> openSolutions("class/7")
                    6 -> openSolutions("class/6")
                    7 -> openSolutions("find")
                }
                dialog.dismiss()
            }
            dialog.show()

    }

    /**
     * Adds a coloured circle with a Roman numeral beside each option. The row text comes from
     * ArrayAdapter itself, and the fragment is held only to read display density.
     */
    private class OptionCircleAdapter internal constructor(
        data: List<String>,
        private val fragment: ReadFragment,
        context: Context
    ) : ArrayAdapter<String>(context, R.layout.bottomsheet_list_options, R.id.optionText, data) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            val circleTxt = v.findViewById<TextView>(R.id.circleText)

            // Roman class numbers, or a search emoji

            val label = when (position) {
                0 -> "XII"
                1 -> "XI"
                2 -> "X"
                3 -> "IX"
                4 -> "VIII"
                5 -> "VII"
                6 -> "VI"
                else -> "🔍"
            }

            circleTxt.setText(label)

            // Create circular drawable
            val circle = GradientDrawable()
            circle.shape = GradientDrawable.OVAL
            circle.setSize(40, 40)
            // The radius is 20 dp converted to pixels, for example 40 px at density 2.0, while
            // setSize above takes raw pixels.
            circle.setCornerRadius(20 * fragment.getResources().getDisplayMetrics().density)

            // Color per row
            val colorRes: Int = when (position) {
                0 -> -0xb350b0 // 12 green
                1 -> -0xde690d // 11 blue
                2 -> -0xc0ae4b // 10 indigo
                3 -> -0x63d850 // 9 purple
                4 -> -0x16e19d // 8 pink
                5 -> -0xbbcca // 7 red
                6 -> -0xa8de // 6 deep orange
                else -> -0x6800 // 🔍 orange
            }

            circle.setColor(colorRes)
            circleTxt.setBackground(circle)

            return v
        }
    }
}
