package jp.nordario.nori.widget

import V8.m_2

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.browser.customtabs.d_2 as CustomTabsIntent

class WidgetOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        val scheme = uri?.scheme?.lowercase()

        // Only http and https URLs are opened; the scheme is lowercased so HTTPS also matches.
        // Anything else just finishes.
        if (uri != null && (scheme == "http" || scheme == "https")) {
            // Failures such as no activity to handle the URL are swallowed.
            runCatching {
                if (m_2.f(this@WidgetOpenActivity).d()) {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } else {
                    CustomTabsIntent.d_3()
                        .g(true)
                        .h(true)
                        .a()
                        .run {
                            a.data = uri
                            a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // NEW_DOCUMENT with MULTIPLE_TASK opens each link in a separate task.
                            a.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                            a.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                            startActivity(a)
                        }
                }
            }
        }
        // Always finishes; this activity shows no UI of its own.
        finish()
    }
}
