/*
 * Under Robolectric, the web run sets props and a blocklist, fires the page callbacks by hand and
 * tries two sub-resource requests; the widget run stores CONFIG, places and configures a widget,
 * renders its rows and follows a tap through WidgetOpenActivity.
 */
package jp.nordario.nori

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.webkit.WebView
import android.widget.*
import expo.modules.kotlin.AppContext
import jp.nordario.nori.view.*
import jp.nordario.nori.widget.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** Plays Expo's and the launcher's part for the app's native jobs, and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Events dispatched by the view pile up in this context's events list, which is printed after
     * the page callbacks.
     */
    private val expo = AppContext(app)

    @Test
    fun webView() {
        val module = NoriWebViewModule().definition()
        val views = module.view!!
        val view = views.createView(app, expo) as NoriWebView
        val web = view.getChildAt(0) as WebView
        views.setProps(view, mapOf("url" to "https://news.example/", "injectedJavaScript" to "1", "userAgent" to "Host"))
        // The map is turned into a BlocklistRecord through its @Field names; revision 1 is new, so
        // both host lists are parsed.
        module.call("setBlocklist", mapOf("blockedHosts" to "ads.example", "revision" to 1, "enabled" to true))
        views.call("reload", view)
        views.call("injectJavaScript", view, "2")
        println("loaded ${shadowOf(web).lastLoadedUrl} as ${web.settings.userAgentString}")
        // Robolectric loads no pages: the page engine's callbacks are called here.
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://news.example/", null)
        client.onPageFinished(web, "https://news.example/")
        println("events: ${expo.events}")
        for (url in listOf("https://cdn.ads.example/ad.js", "https://news.example/app.js")) {
            // Only cdn.ads.example has ads.example among its domains, so only the first request
            // should be answered; a null response lets the request through.
            println("$url answered empty: ${client.shouldInterceptRequest(web, request(url)) != null}")
        }
        views.destroyView(view)
    }

    @Test
    fun widget() {
        NoriWidgetModule().apply { appContext = expo }.definition().call("setConfig", CONFIG)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(BookmarkWidgetProvider::class.java, R.layout.bookmark_widget)
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val configuration = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // Picks Home with History, so the rows come from Home's history, A and B.
        chooseSecondWithHistory(configuration)
        val title = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title)!!.text
        println("configured: result ${shadowOf(configuration).resultCode}, widget title $title")

        val list = widgets.getViewFor(id).findViewById<ListView>(R.id.widget_list)!!
        val factory = Robolectric.setupService(BookmarkWidgetService::class.java).onGetViewFactory(intent)
        println("rows: ${showRows(factory, list)}")
        // A click on row 1 combines B's fill-in url with the list's template intent; that started
        // intent is then handed to WidgetOpenActivity, which opens the url in turn.
        list.performItemClick(list.getChildAt(1), 1, 1)
        val tap = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(WidgetOpenActivity::class.java, tap).create()
        println("tapped ${tap.dataString}, opens ${shadowOf(app).nextStartedActivity}")
    }
}
