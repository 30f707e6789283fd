// Stand-in for Expo's AppContext (expo-modules-core): what the host hands modules and views.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?) {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
}
