/*
 * Opens the URL of a tapped widget item and finishes at once. Only http and https URIs are opened.
 * They go to an external handler when the config's openInBrowser flag is set, otherwise to a
 * Custom Tab.
 */
package jp.nordario.nori.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsIntent

class WidgetOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        val scheme = uri?.scheme?.lowercase()

        if (uri != null && (scheme == "http" || scheme == "https")) {
            // Failures such as a missing handler activity or a config read error are swallowed, so
            // the activity still finishes.
            runCatching {
                if (WidgetStorage.readConfig(this@WidgetOpenActivity).openInBrowser) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } else {
                    CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setUrlBarHidingEnabled(true)
                        .build()
                        .run {
                            intent.data = uri
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // NEW_DOCUMENT with MULTIPLE_TASK gives each opened link its own task
                            // and recents entry.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                            startActivity(intent)
                        }
                }
            }
        }
        // Finishes on every path, so a missing or non-web URI is silently ignored.
        finish()
    }
}
