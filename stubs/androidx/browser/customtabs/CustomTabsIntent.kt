// Stand-in for androidx.browser's CustomTabsIntent: a VIEW intent with the custom-tabs extras.
package androidx.browser.customtabs

import android.content.Intent
import android.os.Bundle

class CustomTabsIntent private constructor(@JvmField val intent: Intent) {
    class Builder {
        // The session extra, even an empty one, is what marks the intent as a custom tab.
        private val intent = Intent(Intent.ACTION_VIEW)
            .putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", null) })

        fun setShowTitle(showTitle: Boolean) =
            apply { intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", if (showTitle) 1 else 0) }

        fun setUrlBarHidingEnabled(enabled: Boolean) =
            apply { intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", enabled) }

        fun build() = CustomTabsIntent(intent)
    }
}
