/*
 * Tests the widget and web-view paths under Robolectric by making the calls Expo and a launcher
 * would make, and shares helpers with HostExample. Each test goes from setConfig, stored widget
 * state or view props through storage and the WebView shadow to what is shown, started or
 * answered.
 */
package jp.nordario.nori

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.webkit.*
import android.widget.*
import expo.modules.kotlin.AppContext
import jp.nordario.nori.view.*
import jp.nordario.nori.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/**
 * Only the url and the main-frame flag vary; every request is a plain GET with no headers or
 * gesture.
 */
fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Option w has no lists and option h has two history items; no title is given, and the first test
 * shows the widget title taken from the selected option's label.
 */
const val CONFIG = """{"emptyText":"None","options":[{"id":"w","label":"Work"},{"id":"h","label":"Home",
    "history":[{"title":"A","url":"https://a.test/"},{"title":"B","url":"https://b.test/"}]}]}"""

/** Chooses the second option and History, and presses OK. */
fun chooseSecondWithHistory(activity: Activity) {
    // The form's first child is the option list and its third the OK button, so this depends on
    // that child order.
    val form = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    (form.getChildAt(0) as ListView).setItemChecked(1, true)
    activity.findViewById<RadioButton>(R.id.widget_mode_history)!!.isChecked = true
    form.getChildAt(2).performClick()
}

/** Shows the factory's rows in the widget's list as a launcher does; a tap on one starts its intent. */
fun showRows(factory: RemoteViewsService.RemoteViewsFactory, list: ListView): List<CharSequence> {
    factory.onDataSetChanged()
    val rows = List(factory.count) {
        // Without the collection-child flag, apply would not attach the row's fill-in intent, and
        // a row click would start nothing.
        factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(list.context, list)
    }
    list.adapter = object : ArrayAdapter<View>(list.context, 0, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows[position]
    }
    // Layout creates the list's children, which getChildAt and performItemClick need.
    list.layout(0, 0, 100, 500)
    return rows.map { (it as TextView).text }
}

@RunWith(RobolectricTestRunner::class)
class NoriTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppContext(app)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val module = NoriWebViewModule().definition()
    /**
     * A fresh NoriWebView per test; its first child is the WebView, whose shadow gives the client
     * that the tests drive by hand.
     */
    private val view = module.view!!.createView(app, host) as NoriWebView
    private val web = view.getChildAt(0) as WebView
    private val page = shadowOf(web)
    private val client = page.webViewClient

    private fun setConfig(json: String) = NoriWidgetModule().apply { appContext = host }.definition().call("setConfig", json)

    private fun place() = widgets.createWidget(BookmarkWidgetProvider::class.java, R.layout.bookmark_widget)

    private fun <T : View> view(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<T>(id)!!

    private fun configure(widget: Int) =
        Robolectric.buildActivity(WidgetConfigActivity::class.java, Intent().putExtra(EXTRA_APPWIDGET_ID, widget)).setup().get()

    private fun open(url: String) = Robolectric.buildActivity(WidgetOpenActivity::class.java, Intent(null, Uri.parse(url))).create()

    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun setConfigRedrawsPlacedWidgetsWithTheStoredConfig() {
        val id = place()
        // The widget is placed first, so the checks show that setConfig redraws existing widgets.
        setConfig(CONFIG)
        assertEquals("Work", view<TextView>(id, R.id.widget_title).text)
        assertEquals("None", view<TextView>(id, R.id.widget_empty).text)
        view<View>(id, R.id.widget_settings).performClick()
        assertEquals(id, started().getIntExtra(EXTRA_APPWIDGET_ID, 0))

        val main = ComponentName(app, "jp.nordario.nori.MainActivity")
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        // A launcher activity is registered so the header tap has the app's main activity to
        // start.
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(main) }.addIntentFilterForActivity(main, launcher)
        // Broken JSON reads as an empty config, so the title falls back to the string resource.
        setConfig("{")
        assertEquals(app.getString(R.string.widget_title), view<TextView>(id, R.id.widget_title).text)
        view<View>(id, R.id.widget_header).performClick()
        assertEquals(main, started().component)
    }

    @Test
    fun configuresPlacedWidgetAndForgetsItWhenRemoved() {
        setConfig(CONFIG)
        val id = place()
        val activity = configure(id)
        chooseSecondWithHistory(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Home", view<TextView>(id, R.id.widget_title).text)
        // Without a valid widget id the activity cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure(AppWidgetManager.INVALID_APPWIDGET_ID)).resultCode)

        // After removal, reads fall back to no history and the first option, w.
        BookmarkWidgetProvider().onDeleted(app, intArrayOf(id))
        assertFalse(WidgetStorage.showsHistory(app, id))
        assertEquals("w", WidgetStorage.selectedOption(app, WidgetStorage.readConfig(app), id)!!.id)
        setConfig("{}")
        // With an empty config the activity gives RESULT_OK right after setup, with nothing
        // chosen.
        assertEquals(Activity.RESULT_OK, shadowOf(configure(id)).resultCode)
    }

    @Test
    fun listsRowsOfChosenOptionAndModeAndOpensATappedOne() {
        setConfig(CONFIG)
        val id = place()
        // The choice is saved directly, without the configuration activity.
        WidgetStorage.saveOption(app, id, "h")
        WidgetStorage.saveShowsHistory(app, id, true)
        val factory = Robolectric.setupService(BookmarkWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(EXTRA_APPWIDGET_ID, id))
        val list = view<ListView>(id, R.id.widget_list)
        assertEquals(listOf("A", "B"), showRows(factory, list))
        list.performItemClick(list.getChildAt(1), 1, 1)
        // The row's intent goes to WidgetOpenActivity, whose own started intent is checked below.
        Robolectric.buildActivity(WidgetOpenActivity::class.java, started()).create()
        val tab = started()
        val flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        assertEquals("https://b.test/", tab.dataString)
        assertEquals(flags, tab.flags and flags)

        // With openInBrowser the url starts without either document flag, and a javascript: url
        // starts nothing.
        setConfig("""{"openInBrowser":true}""")
        open("http://a.test/")
        assertEquals(0, started().flags and flags)
        open("javascript:alert(1)")
        assertNull(started())
    }

    @Test
    fun webViewLoadsItsPropsReportsPageEventsAndRunsItsFunctions() {
        val views = module.view!!
        views.setProps(view, mapOf("url" to "https://a.test/", "injectedJavaScript" to "init()", "userAgent" to "N"))
        assertEquals("N", web.settings.userAgentString)
        web.loadUrl("https://a.test/next")
        // The page moved to /next, but an unchanged url prop loads nothing; only a changed one
        // loads.
        views.setProps(view, mapOf("url" to "https://a.test/"))
        assertEquals("https://a.test/next", page.lastLoadedUrl)
        views.setProps(view, mapOf("url" to "https://b.test/"))
        assertEquals("https://b.test/", page.lastLoadedUrl)

        client.onPageFinished(web, "https://b.test/")
        // onPageFinished ran the injectedJavaScript prop.
        assertEquals("init()", page.lastEvaluatedJavascript)
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        // Of the two 404s only the main-frame one shows up, as the single onHttpError event.
        for (mainFrame in listOf(false, true)) client.onReceivedHttpError(web, request("https://b.test/", mainFrame), notFound)
        // A page's message is posted to the UI thread of the window that shows the view.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        val bridge = page.getJavascriptInterface("ReactNativeWebView")
        // Called by reflection, as page script would call the ReactNativeWebView interface.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, "hi")
        // Idling the main looper delivers the posted message.
        shadowOf(Looper.getMainLooper()).idle()
        // onPageStarted was not called here, so no onLoadStart appears; the string checks order
        // and payloads together.
        assertEquals(
            "[(onLoadEnd, {url=https://b.test/}), (onHttpError, {statusCode=404}), (onMessage, {data=hi})]",
            host.events.toString(),
        )

        views.call("reload", view)
        views.call("injectJavaScript", view, "go()")
        assertEquals(1, page.reloadInvocations)
        assertEquals("go()", page.lastEvaluatedJavascript)
        views.destroyView(view)
        // Destroying removes the WebView from the view and destroys it.
        assertTrue(view.childCount == 0 && page.wasDestroyCalled())
    }

    @Test
    fun blocklistAnswersSubResourcesOfBlockedHostsEmpty() {
        fun blocks(url: String, mainFrame: Boolean = false) = client.shouldInterceptRequest(web, request(url, mainFrame)) != null
        fun setBlocklist(revision: Int, enabled: Boolean, blocked: String) = module.call(
            "setBlocklist",
            mapOf("blockedHosts" to blocked, "allowedHosts" to "ok.ads.test", "revision" to revision, "enabled" to enabled),
        )
        // Commas and tabs both separate hosts.
        setBlocklist(7, true, "ads.test,\ttrack.test")
        assertTrue(blocks("https://cdn.ADS.test/a.js") && blocks("https://track.test/p"))
        // A main-frame load of a blocked host is not answered, and ok.ads.test is allowed though
        // ads.test is blocked.
        assertFalse(blocks("https://track.test/", mainFrame = true) || blocks("https://ok.ads.test/a.js"))
        // A data URL has no host, so nothing is blocked.
        assertFalse(blocks("data:text/plain,x"))
        // Same revision 7, so the empty list is not parsed and track.test stays blocked.
        setBlocklist(7, true, "")
        assertTrue(blocks("https://track.test/p"))
        // The switch is stored even on a repeated revision, so blocking stops.
        setBlocklist(7, false, "")
        assertFalse(blocks("https://track.test/p"))
    }
}
