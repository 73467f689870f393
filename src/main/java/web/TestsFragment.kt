/*
 * Shows a remote exam page in a WebView, built from the grade, app version, dark-mode flag, device
 * id and preparation goal. A WebViewClient shows the progress bar while each page loads and loads
 * a local error page when a load fails. It also sends certain links out of the app, either to an
 * external view intent or to a custom tab. A back callback tied to the view lifecycle first walks
 * back through the WebView history. After that, it wants a second press within two seconds before
 * leaving through an interstitial or finishing the activity.
 */
package web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.melleza.MainActivity
import com.melleza.R

import app.ads.AdEligibility
import app.ads.AppInfo
import app.ads.AppUtil
import app.ads.UrlOpener

class TestsFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * The first back press with no history left sets this, and a main-thread post clears it 2000
     * ms later; a press in that window takes the exit branch.
     */
    private var exitArmed = false

    private var pageIndex = 1
    private lateinit var appContext: Context

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tests, container, false)
        // Stored so the back callback can show its toast later without calling requireContext
        // again.
        appContext = requireContext()

        val grade = MainActivity.grade
        val version = AppInfo.getVersionName(appContext)
        val isDark = AdEligibility.isDarkMode()
        val deviceId = AppUtil.getDeviceId(appContext, false)
        // Only the preparing value and nothing else goes through Uri.encode; the other values go
        // in as their plain string form.
        val url = "https://classroom.example/exams?ref=com.melleza&grade=$grade&v=$version" +
                "&dark=$isDark&d=$deviceId&userPreparingFor=${Uri.encode(MainActivity.preparing)}"

        // Reset each time the view is created, so a recreated view starts from 1.
        pageIndex = 1

        webView = view.findViewById(R.id._TestWebview)
        webView.isLongClickable = false
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        webView.setOnLongClickListener { consumeLongClick() }

        // Transparent so the fragment's background shows through until a page paints; the error
        // path switches this to black.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        progressBar = view.findViewById(R.id._TestBar)

        webView.settings.apply {
            javaScriptEnabled = true
            allowContentAccess = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = "NCERT Books A/v${AppInfo.getVersionName(appContext)}"
            javaScriptCanOpenWindowsAutomatically = true
        }
        // Third-party cookies are enabled only for this WebView instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String, failingUrl: String?
            ) {
                // The fragment may already be detached when this callback fires; then no toast is
                // shown and no error page is loaded.
                val ctx = context ?: return
                Toast.makeText(ctx, "Visit Later", Toast.LENGTH_SHORT).show()
                // The failing URL is encoded before it goes in as a query value, but the
                // description is inserted as it is.
                webView.loadUrl("file:///android_asset/void.html?&d=$description&u=${Uri.encode(failingUrl)}&e=0")
                webView.setBackgroundColor(Color.BLACK)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // When the request or its URL is null, this becomes the string "null", which
                // matches no pattern below, so the default handling decides.
                val targetUrl = request?.url.toString()
                // Payment pages and links asking for the browser open outside the app.
                if (targetUrl.contains("instamojo.com/")
                    || targetUrl.contains("imjo.in/")
                    || targetUrl.contains("rzp.io/")
                    || targetUrl.contains("razorpay.com/")
                    || targetUrl.contains("browser=chrome")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(targetUrl)
                    // Returning true stops the WebView from also loading this URL itself.
                    startActivity(intent)
                    return true
                }
                if (targetUrl.contains("browser=custom_tab")) {
                    UrlOpener.openUrl(requireContext(), targetUrl, true)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        webView.loadUrl(url)

        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In-page history is used up before any exit logic runs.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                if (exitArmed) {
                    // The interstitial is shown only when the user is not ad-free and one is
                    // loaded; otherwise the activity finishes directly.
                    if (!MainActivity.isAdFreeState() && MainActivity.interstitial != null) {
                        MainActivity.showInterstitial(activity as MainActivity, true)
                    } else {
                        activity?.finish()
                    }
                }
                exitArmed = true
                Toast.makeText(appContext, "Press BACK again to Exit", Toast.LENGTH_SHORT).show()
                // For example, a press at 0 s arms the exit, and a press at 1.5 s exits. A press
                // at 2.5 s finds the flag cleared and only arms it again.
                Handler(Looper.getMainLooper()).postDelayed({ exitArmed = false }, 2000)
            }
        }
        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed, so
        // callbacks do not stack up when the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)

        return view
    }

    private fun consumeLongClick(): Boolean = true
}
