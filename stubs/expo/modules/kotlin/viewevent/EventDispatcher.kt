// Stand-in for Expo's EventDispatcher (expo-modules-core): `val onX by EventDispatcher()` sends "onX".
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
    operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
        { payload -> view.appContext.events += property.name to payload }
}
