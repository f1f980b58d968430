/*
 * Gives automation actions access to one browser tab, that tab's runtime and web view, and a
 * variable store. It also provides suspending helpers that wait for page loads by listening to the
 * global browser event dispatcher. Each wait registers a listener, then resumes once with true
 * when its load condition is met. It removes the listener on success or cancellation and yields
 * false when the millisecond timeout expires.
 */
package com.zalrelia.browser.automation.engine

import com.zalrelia.browser.automation.runtime.VariableStore
import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventListener
import com.zalrelia.browser.browser.events.BrowserEventType
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.session.BrowserRuntime
import com.zalrelia.browser.browser.tab.BrowserTab
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class AutomationContext(
    val tab: BrowserTab,
    val variables: VariableStore,
) {
    /**
     * These getters are recomputed on every access, so webView reflects whichever web view the
     * runtime reports at call time.
     */
    val runtime: BrowserRuntime get() = tab.session.runtime
    val webView get() = runtime.currentWebView()
    val tabId: String get() = tab.id

    fun setVariable(name: String, value: Any?) {
        variables.setVisible(name, value)
    }

    suspend fun navigateAndWait(url: String, timeout: Long): Boolean {
        // The trimmed, lowercased form is used only for this check, and the router still receives
        // the url as given; for example, " About:Blank " matches and returns true at once.
        val normalized = url.trim().lowercase()
        // Blank and internal pages are opened by the router and count as loaded without waiting
        // for events.
        if (normalized == "about:blank" || normalized.startsWith("pbx://")) {
            BrowserRouter.navigate(tabId, url)
            return true
        }

        // The timeout is in milliseconds; on expiry the block is cancelled, the listener is
        // removed through invokeOnCancellation, and the null result becomes false.
        return withTimeoutOrNull(timeout.toDuration(DurationUnit.MILLISECONDS)) {
            suspendCancellableCoroutine { continuation ->
                var pending: BrowserEventListener? = null

                // Resolves only when the tab reports not loading and progress of at least 100;
                // progress 100 while isLoading is still true keeps waiting.
                fun checkPageState() {
                    val isLoading = tab.loading.isLoading
                    val progress = tab.loading.progress
                    if (!isLoading && progress >= 100) {
                        pending?.let(BrowserEventDispatcher::removeListener)
                        // Progress and finish events can both reach this point, so the isActive
                        // check keeps the continuation from being resumed twice.
                        if (continuation.isActive) continuation.resume(true)
                    }
                }

                val listener = object : BrowserEventListener {
                    override fun onBrowserEvent(event: BrowserEvent) {
                        if (event.tabId != tabId) return
                        // Error and start events are ignored, so a failed load keeps waiting until
                        // the tab's state reads as loaded or the timeout expires.
                        if (event.type == BrowserEventType.PAGE_ERROR) return
                        if (event.type == BrowserEventType.PAGE_STARTED) return

                        if (event.type == BrowserEventType.PAGE_PROGRESS_CHANGED) {
                            checkPageState()
                            return
                        }

                        if (event.type == BrowserEventType.PAGE_FINISHED) {
                            checkPageState()
                        }
                    }
                }
                // The listener is stored before registration so that checkPageState can unregister
                // it from inside the callback.
                pending = listener
                BrowserEventDispatcher.addListener(listener)

                try {
                    BrowserRouter.navigate(tabId, url)
                } catch (e: Throwable) {
                    BrowserEventDispatcher.removeListener(listener)
                    if (continuation.isActive) continuation.resume(false)
                }

                continuation.invokeOnCancellation {
                    BrowserEventDispatcher.removeListener(listener)
                }
            }
        } ?: false
    }

    fun getVariable(name: String): Any? = variables.get(name)
    fun hasVariable(name: String): Boolean = variables.contains(name)
    fun removeVariable(name: String): Any? = variables.remove(name)
    fun clearVariables() {
        variables.clearScript()
    }
    fun variablesSnapshot(): Map<String, Any?> = variables.snapshot()

    /**
     * Unlike navigateAndWait, this method does not check the current loading state and resolves
     * only on the next PAGE_FINISHED event for this tab.
     */
    suspend fun waitForPageLoad(timeout: Long): Boolean {
        return withTimeoutOrNull(timeout.toDuration(DurationUnit.MILLISECONDS)) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : BrowserEventListener {
                    override fun onBrowserEvent(event: BrowserEvent) {
                        if (event.tabId != tabId) return
                        if (event.type == BrowserEventType.PAGE_FINISHED) {
                            BrowserEventDispatcher.removeListener(this)
                            if (continuation.isActive) continuation.resume(true)
                        }
                    }
                }
                BrowserEventDispatcher.addListener(listener)
                continuation.invokeOnCancellation { BrowserEventDispatcher.removeListener(listener) }
            }
        } ?: false
    }
}
