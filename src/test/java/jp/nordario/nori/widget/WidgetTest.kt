package jp.nordario.nori.widget

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RemoteViews
import android.widget.TextView
import jp.nordario.nori.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val config = """{"emptyText":"Nothing","options":[
        {"id":"work","label":"Work","bookmarks":[{"title":"Docs","url":"https://docs.test/"}]},
        {"id":"home","label":"Home","history":[{"title":"A","url":"https://a.test/"},{"title":"B","url":"https://b.test/"}]}]}"""

    private fun place(json: String = config): Int {
        WidgetStorage.writeConfig(app, json)
        return widgets.createWidget(BookmarkWidgetProvider::class.java, R.layout.bookmark_widget)
    }

    private fun <T : View> view(appWidgetId: Int, id: Int) = widgets.getViewFor(appWidgetId).findViewById<T>(id)!!

    private fun configure(appWidgetId: Int?) = Robolectric.buildActivity(
        WidgetConfigActivity::class.java,
        Intent().apply { appWidgetId?.let { putExtra(EXTRA_APPWIDGET_ID, it) } },
    ).setup().get()

    private fun open(url: String) =
        Robolectric.buildActivity(WidgetOpenActivity::class.java, Intent().setData(Uri.parse(url))).create().get()

    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun drawsStoredConfig() {
        val id = place()
        assertEquals("Work", view<TextView>(id, R.id.widget_title).text)
        assertEquals("Nothing", view<TextView>(id, R.id.widget_empty).text)
        assertEquals(R.id.widget_empty, view<ListView>(id, R.id.widget_list).emptyView.id)
        view<View>(id, R.id.widget_settings).performClick()
        assertEquals(id, started().getIntExtra(EXTRA_APPWIDGET_ID, 0))

        assertFalse(view<View>(id, R.id.widget_header).hasOnClickListeners())
        val main = ComponentName(app, "jp.nordario.nori.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        BookmarkWidgetProvider.updateAll(app)
        view<View>(id, R.id.widget_header).performClick()
        assertEquals(main, started().component)
    }

    @Test
    fun configuresPlacedWidget() {
        val id = place()
        val activity = configure(id)
        val form = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(0) as ListView).setItemChecked(1, true)
        activity.findViewById<RadioButton>(R.id.widget_mode_history)!!.isChecked = true
        form.getChildAt(2).performClick()
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Home", view<TextView>(id, R.id.widget_title).text)
        assertTrue(WidgetStorage.showsHistory(app, id))

        assertEquals(RESULT_CANCELED, shadowOf(configure(null)).resultCode)
        val withoutOptions = place("{}")
        assertEquals(RESULT_OK, shadowOf(configure(withoutOptions)).resultCode)
        assertEquals(app.getString(R.string.widget_title), view<TextView>(withoutOptions, R.id.widget_title).text)
    }

    @Test
    fun listsRowsOfChosenOptionAndModeWithTheirUrls() {
        val id = place()
        WidgetStorage.saveOption(app, id, "home")
        WidgetStorage.saveShowsHistory(app, id, true)
        val factory = Robolectric.setupService(BookmarkWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(EXTRA_APPWIDGET_ID, id))
        factory.onDataSetChanged()
        // The rows are applied as a launcher applies a collection's items, then one is tapped.
        val list = view<ListView>(id, R.id.widget_list)
        val rows = List(factory.count) {
            factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, list)
        }
        assertEquals(listOf("A", "B"), rows.map { (it as TextView).text })
        list.adapter = object : ArrayAdapter<View>(app, 0, rows) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows[position]
        }
        list.layout(0, 0, 100, 500)
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals("https://b.test/", started().dataString)
    }

    @Test
    fun opensTappedUrl() {
        assertTrue(open("HTTPS://docs.test/").isFinishing)
        val tab = started()
        assertEquals("HTTPS://docs.test/", tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        val flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        assertEquals(flags, tab.flags and flags)

        WidgetStorage.writeConfig(app, """{"openInBrowser":true}""")
        open("http://docs.test/")
        assertEquals(Intent.ACTION_VIEW, started().apply { assertFalse(hasExtra("android.support.customtabs.extra.SESSION")) }.action)

        assertTrue(open("javascript:alert(1)").isFinishing)
        assertNull(started())
    }

    @Test
    fun removingWidgetForgetsItsChoices() {
        val id = place()
        WidgetStorage.saveOption(app, id, "home")
        WidgetStorage.saveShowsHistory(app, id, true)
        BookmarkWidgetProvider().onReceive(
            app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, id),
        )
        assertFalse(WidgetStorage.showsHistory(app, id))
        assertEquals("work", WidgetStorage.selectedOption(app, WidgetStorage.readConfig(app), id)!!.id)
    }

    @Test
    fun storageFallsBackToEmptyConfigWithoutOptions() {
        assertTrue(WidgetStorage.readConfig(app).options.isEmpty())
        WidgetStorage.writeConfig(app, "{broken")
        assertNull(WidgetStorage.selectedOption(app, WidgetStorage.readConfig(app), 1))
    }
}
