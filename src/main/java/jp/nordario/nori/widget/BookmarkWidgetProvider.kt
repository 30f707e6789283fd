package jp.nordario.nori.widget

import V8.c_2
import V8.d_2
import V8.e_2
import V8.l_2
import V8.m_2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

class BookmarkWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The config is read once and shared by every widget in this update.
        val config = m_2.f(context)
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
        m_2.a(context, appWidgetIds)
    }

    companion object {
        fun updateAll(context: Context) {
            // The manager can be null where app widgets are unsupported; nothing is updated then.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, BookmarkWidgetProvider::class.java)
            )
            // Without placed widgets, the config is never read.
            if (appWidgetIds.isEmpty()) return
            val config = m_2.f(context)
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId, config)
            }
        }

        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            config: l_2,
        ) {
            val rv = RemoteViews(context.packageName, d_2.a)
            val selectedOption = m_2.g(context, config, appWidgetId)

            rv.setTextViewText(
                c_2.k,
                selectedOption?.c()?.takeIf { it.isNotBlank() } ?: context.getString(e_2.c),
            )
            val uri = config.b() ?: context.getString(e_2.b)
            rv.setTextViewText(c_2.b, uri)

            val intent = Intent(context, BookmarkWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Intent equality ignores extras, so this per-widget URI gives each widget its own
                // list factory instead of a shared one.
                data = Uri.parse("nori-widget://widget/$appWidgetId")
            }
            rv.setRemoteAdapter(c_2.j, intent)
            rv.setEmptyView(c_2.j, c_2.b)

            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launchIntent != null) {
                val pending = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                rv.setOnClickPendingIntent(c_2.c, pending)
            }

            val configIntent = Intent(context, WidgetConfigActivity::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse("nori-widget://widget/$appWidgetId")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            val configPending = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            rv.setOnClickPendingIntent(c_2.a, configPending)
            rv.setContentDescription(c_2.a, config.a() ?: context.getString(e_2.a))

            // Open site when the widget item is clicked.
            val openIntent = Intent(context, WidgetOpenActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val openPending = PendingIntent.getActivity(
                context,
                appWidgetId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
            )
            rv.setPendingIntentTemplate(c_2.j, openPending)

            appWidgetManager.updateAppWidget(appWidgetId, rv)
            // Forces the list factory to reload its items even when the adapter intent has not
            // changed.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, c_2.j)
        }
    }
}
