/*
 * Hosts an Android WebView inside an Expo view and reports its page starts, finishes, main-frame
 * failures and page-posted messages to JavaScript as events. A caller sets pendingUrl and
 * injectedJavaScript, then calls loadPending. After each page finishes, the WebView client runs
 * the injected script. It lets sub-resources through unless Blocklist rejects their host. Pages
 * send strings through a bridge object named ReactNativeWebView, which arrive as onMessage events.
 */
package jp.nordario.nori.view

import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import java.io.ByteArrayInputStream

class NoriWebView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private val onLoadStart by EventDispatcher()
    private val onLoadEnd by EventDispatcher()
    private val onError by EventDispatcher()
    private val onHttpError by EventDispatcher()
    private val onMessage by EventDispatcher()

    internal var pendingUrl: String? = null
    private var loadedUrl: String? = null
    internal var injectedJavaScript: String? = null

    /**
     * JavascriptInterface methods run on a WebView background thread, so post hands the event
     * dispatch to this view's UI thread.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun postMessage(data: String) {
            post { onMessage(mapOf("data" to data)) }
        }
    }

    private val webView = WebView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        )
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Exposes window.ReactNativeWebView.postMessage to every page loaded here, because
        // JavaScript is enabled above.
        addJavascriptInterface(JsBridge(), "ReactNativeWebView")
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                onLoadStart(mapOf("url" to url))
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Runs on every finished load, reloads included, before onLoadEnd fires; the null
                // callback discards the script's result.
                injectedJavaScript?.let { view.evaluateJavascript(it, null) }
                onLoadEnd(mapOf("url" to url))
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failures of sub-resources such as images are ignored; only the main document's
                // failure reaches onError, with its description text.
                if (request.isForMainFrame) onError(mapOf("description" to error.description.toString()))
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                if (request.isForMainFrame) onHttpError(mapOf("statusCode" to errorResponse.statusCode))
            }

            // Sub-resources from blocked hosts get an empty response.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Main-frame navigations are never intercepted, and returning null lets the
                // WebView fetch the request normally.
                if (!request.isForMainFrame && Blocklist.isBlocked(request.url.host)) {
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                return null
            }
        }
    }

    fun setUserAgent(userAgent: String?) {
        // A null user agent makes the WebView use its default, so an empty or missing value resets
        // any earlier custom agent.
        webView.settings.userAgentString =
            if (userAgent.isNullOrEmpty()) null else userAgent
    }

    /**
     * Loads only when a URL is set and differs from the last one passed to loadUrl. For example,
     * setting pendingUrl to the same page twice triggers one load. loadedUrl is recorded before
     * the load completes or fails, so a failed URL is not retried by calling again.
     */
    fun loadPending() {
        val url = pendingUrl ?: return
        if (url == loadedUrl) return
        loadedUrl = url
        webView.loadUrl(url)
    }

    fun reload() = webView.reload()

    fun evaluate(script: String) = webView.evaluateJavascript(script, null)

    /**
     * Stops loading before detaching and destroying the WebView, so no callbacks arrive for a view
     * that is being torn down.
     */
    fun destroyWebView() {
        webView.stopLoading()
        removeView(webView)
        webView.destroy()
    }

    /**
     * Opts into ExpoView's Android layout handling so the MATCH_PARENT child WebView is measured
     * and laid out.
     */
    override val shouldUseAndroidLayout = true

    /**
     * This block runs after the webView initializer above because Kotlin runs initializers in
     * declaration order, so the view already exists.
     */
    init {
        addView(webView)
    }
}
