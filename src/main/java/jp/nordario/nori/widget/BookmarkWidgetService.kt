/*
 * Gives each widget's list a BookmarkRemoteViewsFactory bound to the widget id from the intent; a
 * missing id arrives as INVALID_APPWIDGET_ID.
 */
package jp.nordario.nori.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

class BookmarkWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        return BookmarkRemoteViewsFactory(applicationContext, appWidgetId)
    }
}
