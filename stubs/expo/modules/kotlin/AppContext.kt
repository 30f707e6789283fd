// Stand-in for Expo's AppContext (expo-modules-core, which the registries here don't serve): what
// the host hands each view; the events that views dispatch reach the host here.
package expo.modules.kotlin

class AppContext {
    /** Each event a view dispatched: its name and payload, in order. */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
}
