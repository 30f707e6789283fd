/*
 * Exposes NoriWebView and a blocklist setter to JavaScript through Expo's module DSL; setBlocklist
 * writes to the singleton Blocklist, so one list holds for the whole process.
 */
package jp.nordario.nori.view

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NoriWebViewModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("NoriWebView")

        Function("setBlocklist") { record: BlocklistRecord -> Blocklist.update(record) }

        View(NoriWebView::class) {
            Events("onLoadStart", "onLoadEnd", "onError", "onHttpError", "onMessage")

            Prop("url") { view: NoriWebView, url: String? -> view.pendingUrl = url }
            Prop("injectedJavaScript") { view: NoriWebView, script: String? -> view.injectedJavaScript = script }
            Prop("userAgent") { view: NoriWebView, userAgent: String? -> view.setUserAgent(userAgent) }

            // The url prop only records pendingUrl; loading waits until all props of the batch are
            // set, so loadPending runs after the user agent and script set alongside it.
            OnViewDidUpdateProps { view: NoriWebView -> view.loadPending() }

            AsyncFunction("reload") { view: NoriWebView -> view.reload() }
            AsyncFunction("injectJavaScript") { view: NoriWebView, script: String -> view.evaluate(script) }

            OnViewDestroys { view: NoriWebView -> view.destroyWebView() }
        }
    }
}
