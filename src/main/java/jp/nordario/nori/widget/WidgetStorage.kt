/*
 * Keeps all widget state in one private SharedPreferences file: the app's config as raw JSON, plus
 * an option id and a history switch per widget id. readConfig parses the JSON again on every call,
 * and deleteWidgets clears the per-widget keys of removed widgets.
 */
package jp.nordario.nori.widget

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WidgetStorage {
    private fun prefs(context: Context) = context.getSharedPreferences("nori_widget", Context.MODE_PRIVATE)

    fun writeConfig(context: Context, json: String) = prefs(context).edit().putString("config", json).apply()

    /** An empty config when none is stored or it doesn't parse. */
    fun readConfig(context: Context): WidgetConfig = try {
        JSONObject(prefs(context).getString("config", null) ?: "{}").run {
            WidgetConfig(
                text("title"),
                text("emptyText"),
                optJSONArray("options").objects {
                    // getString throws when id or label is missing, and the catch below then drops
                    // the whole config, not just this option.
                    WidgetOption(getString("id"), getString("label"), items("bookmarks"), items("history"))
                },
                optBoolean("openInBrowser"),
                text("bookmarksLabel"),
                text("historyLabel"),
            )
        }
    } catch (e: JSONException) {
        WidgetConfig()
    }

    /**
     * isNull is true for an absent key and for JSON null alike, so neither becomes the text
     * "null".
     */
    private fun JSONObject.text(name: String) = if (isNull(name)) null else getString(name)

    private fun JSONObject.items(name: String) =
        optJSONArray(name).objects { WidgetItem(getString("title"), getString("url")) }

    /**
     * A null array gives length 0, so the lambda and its !! never run; a non-object entry throws
     * JSONException.
     */
    private fun <T> JSONArray?.objects(read: JSONObject.() -> T) =
        List(this?.length() ?: 0) { this!!.getJSONObject(it).read() }

    /** The option saved for the widget, else the first; null when there are none. */
    fun selectedOption(context: Context, config: WidgetConfig, appWidgetId: Int): WidgetOption? {
        val id = prefs(context).getString("option_$appWidgetId", null)
        // An id that is unsaved or no longer among the options falls back to the first option.
        return config.options.firstOrNull { it.id == id } ?: config.options.firstOrNull()
    }

    fun showsHistory(context: Context, appWidgetId: Int) = prefs(context).getBoolean("history_$appWidgetId", false)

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
