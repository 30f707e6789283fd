/*
 * Lets JavaScript store the widget config as unparsed JSON and then has BookmarkWidgetProvider
 * refresh placed widgets; with no React context it does nothing.
 */
package jp.nordario.nori.widget

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NoriWidgetModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("NoriWidget")

        Function("setConfig") { json: String ->
            appContext.reactContext?.let {
                WidgetStorage.writeConfig(it, json)
                BookmarkWidgetProvider.updateAll(it)
            }
        }
    }
}
