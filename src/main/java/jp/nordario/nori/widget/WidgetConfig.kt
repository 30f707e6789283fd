/*
 * Plain data that WidgetStorage.readConfig builds from the stored JSON: widget texts, the
 * openInBrowser switch, and options that each hold a bookmark list and a history list.
 */
package jp.nordario.nori.widget

/** What the app hands the widget. */
class WidgetConfig(
    val title: String? = null,
    val emptyText: String? = null,
    val options: List<WidgetOption> = emptyList(),
    val openInBrowser: Boolean = false,
    val bookmarksLabel: String? = null,
    val historyLabel: String? = null,
)

class WidgetOption(
    val id: String,
    val label: String,
    val bookmarks: List<WidgetItem>,
    val history: List<WidgetItem>,
)

class WidgetItem(val title: String, val url: String)
