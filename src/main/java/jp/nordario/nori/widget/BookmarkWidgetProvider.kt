/*
 * Builds the home-screen widget's RemoteViews. It sets a title from the widget's selected option
 * and an empty-state text. It binds a list backed by BookmarkWidgetService and sets three click
 * targets: app header, settings and list items. onUpdate and updateAll read the shared
 * WidgetConfig once and call updateWidget for each widget id. WidgetConfigActivity calls
 * updateWidget directly after saving a choice. onDeleted clears per-widget state kept by
 * WidgetStorage. Each rebuild ends by marking the list data as changed so its factory reloads
 * rows.
 */
package jp.nordario.nori.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import jp.nordario.nori.R

class BookmarkWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // One config read serves every widget id in this batch.
        val config = WidgetStorage.readConfig(context)
        for (appWidgetId in appWidgetIds) {
            updateWidget(
                context = context,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                config = config,
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the stored per-widget choices for the removed ids.
        WidgetStorage.deleteWidgets(context, appWidgetIds)
    }

    companion object {
        fun updateAll(context: Context) {
            // Returns without work when no widget manager is available or no instances of this
            // provider exist, so readConfig runs only when needed.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, BookmarkWidgetProvider::class.java)
            )
            if (appWidgetIds.isEmpty()) return
            val config = WidgetStorage.readConfig(context)
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId, config)
            }
        }

        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            config: WidgetConfig,
        ) {
            val rv = RemoteViews(context.packageName, R.layout.bookmark_widget)
            val selectedOption = WidgetStorage.selectedOption(context, config, appWidgetId)

            // Falls back to the default title when no option is selected or its label is blank;
            // for example, a label of "  " shows R.string.widget_title.
            rv.setTextViewText(
                R.id.widget_title,
                selectedOption?.label?.takeIf { it.isNotBlank() } ?: context.getString(R.string.widget_title),
            )
            val emptyText = config.emptyText ?: context.getString(R.string.widget_empty)
            rv.setTextViewText(R.id.widget_empty, emptyText)

            val intent = Intent(context, BookmarkWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Intent equality ignores extras, so a per-widget data URI keeps each widget's
                // adapter intent distinct; without it, two widgets could share one list factory.
                data = Uri.parse("nori-widget://widget/$appWidgetId")
            }
            rv.setRemoteAdapter(R.id.widget_list, intent)
            rv.setEmptyView(R.id.widget_list, R.id.widget_empty)

            // The header opens the app's launcher activity; if the package has none, the header is
            // left without a click action.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launchIntent != null) {
                val pending = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                rv.setOnClickPendingIntent(R.id.widget_header, pending)
            }

            val configIntent = Intent(context, WidgetConfigActivity::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Gives each widget its own URI and request code, so each widget keeps a separate
                // configure PendingIntent instead of one overwritten by FLAG_UPDATE_CURRENT.
                data = Uri.parse("nori-widget://widget/$appWidgetId")
                // CLEAR_TASK starts the settings screen in a fresh task rather than on top of an
                // existing app screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            val configPending = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            rv.setOnClickPendingIntent(R.id.widget_settings, configPending)
            rv.setContentDescription(R.id.widget_settings, config.title ?: context.getString(R.string.widget_settings_title))

            // Open site when the widget item is clicked.
            val openIntent = Intent(context, WidgetOpenActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // This shares request code appWidgetId with configPending but targets a different
            // activity, so the two PendingIntents stay separate. On Android 12 and later the
            // template must be explicitly mutable so each row's fill-in intent can add its URL;
            // earlier versions default to mutable.
            val openPending = PendingIntent.getActivity(
                context,
                appWidgetId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
            )
            rv.setPendingIntentTemplate(R.id.widget_list, openPending)

            appWidgetManager.updateAppWidget(appWidgetId, rv)
            // Prompts the list's RemoteViewsFactory to reload its data, not just the widget frame.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
        }
    }
}
