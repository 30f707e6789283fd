package jp.nordario.nori.widget

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The config that the app wrote, and each placed widget's option and mode. */
object WidgetStorage {
    private const val CONFIG = "config"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("nori_widget", Context.MODE_PRIVATE)

    fun writeConfig(context: Context, json: String) = prefs(context).edit().putString(CONFIG, json).apply()

    /** The stored config; an empty one when none is stored or it doesn't parse. */
    fun readConfig(context: Context): WidgetConfig {
        val json = prefs(context).getString(CONFIG, null) ?: return WidgetConfig()
        return try {
            JSONObject(json).run {
                WidgetConfig(
                    title = text("title"),
                    emptyText = text("emptyText"),
                    options = optJSONArray("options").objects {
                        WidgetOption(
                            id = getString("id"),
                            label = getString("label"),
                            bookmarks = optJSONArray("bookmarks").objects(::item),
                            history = optJSONArray("history").objects(::item),
                        )
                    },
                    openInBrowser = optBoolean("openInBrowser"),
                    bookmarksLabel = text("bookmarksLabel"),
                    historyLabel = text("historyLabel"),
                )
            }
        } catch (e: JSONException) {
            WidgetConfig()
        }
    }

    private fun JSONObject.text(name: String) = if (isNull(name)) null else getString(name)

    private fun item(json: JSONObject) = WidgetItem(json.getString("title"), json.getString("url"))

    private fun <T> JSONArray?.objects(read: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else List(length()) { read(getJSONObject(it)) }

    /** The option saved for the widget, else the first; null when there are none. */
    fun selectedOption(context: Context, config: WidgetConfig, appWidgetId: Int): WidgetOption? {
        val id = prefs(context).getString("option_$appWidgetId", null)
        return config.options.firstOrNull { it.id == id } ?: config.options.firstOrNull()
    }

    fun showsHistory(context: Context, appWidgetId: Int) =
        prefs(context).getBoolean("history_$appWidgetId", false)

    fun saveOption(context: Context, appWidgetId: Int, optionId: String) =
        prefs(context).edit().putString("option_$appWidgetId", optionId).apply()

    fun saveShowsHistory(context: Context, appWidgetId: Int, showsHistory: Boolean) =
        prefs(context).edit().putBoolean("history_$appWidgetId", showsHistory).apply()

    fun deleteWidgets(context: Context, appWidgetIds: IntArray) {
        val editor = prefs(context).edit()
        for (appWidgetId in appWidgetIds) editor.remove("option_$appWidgetId").remove("history_$appWidgetId")
        editor.apply()
    }
}
