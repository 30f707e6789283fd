/*
 * Supplies the rows of one widget's list: onDataSetChanged reads the stored config with the
 * widget's saved option and mode, and caches that option's history or bookmarks, which getCount
 * and getViewAt then serve as tappable title rows.
 */
package jp.nordario.nori.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import jp.nordario.nori.R

class BookmarkRemoteViewsFactory(
    private val context: Context,
    private val appWidgetId: Int,
) : RemoteViewsService.RemoteViewsFactory {
    private var items = emptyList<WidgetItem>()

    override fun onDataSetChanged() {
        val option = WidgetStorage.selectedOption(context, WidgetStorage.readConfig(context), appWidgetId)
        // With no options in the config, option is null and the list is empty, so the widget shows
        // no rows.
        items = (if (WidgetStorage.showsHistory(context, appWidgetId)) option?.history else option?.bookmarks)
            .orEmpty()
    }

    override fun getViewAt(position: Int) = RemoteViews(context.packageName, R.layout.bookmark_widget_item).apply {
        setTextViewText(R.id.widget_item, items[position].title)
        // WidgetOpenActivity opens the url that the tap fills into the list's template intent.
        setOnClickFillInIntent(R.id.widget_item, Intent().setData(Uri.parse(items[position].url)))
    }

    override fun getCount() = items.size

    /**
     * Ids are plain positions, hence hasStableIds returns false.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount() = 1

    override fun hasStableIds() = false

    override fun onCreate() {}

    override fun onDestroy() {}
}
