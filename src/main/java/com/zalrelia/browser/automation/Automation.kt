/*
 * Wraps an AutomationEngine in a small facade bound to one browser tab. forTab builds a new
 * VariableStore, puts it with the tab into an AutomationContext, and hands that context to a new
 * engine, so each forTab call starts from its own store. Every call, whether a raw action through
 * execute or one of the navigate, click and type helpers, ends in engine.execute and returns its
 * AutomationResult unchanged.
 */
package com.zalrelia.browser.automation

import com.zalrelia.browser.automation.actions.interaction.ClickAction
import com.zalrelia.browser.automation.actions.interaction.TypeAction
import com.zalrelia.browser.automation.actions.navigation.NavigateAction
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationEngine
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.runtime.VariableStore
import com.zalrelia.browser.browser.tab.BrowserTab

/**
 * High-level Automation facade. It wraps an
 * [AutomationEngine] configured for a single [BrowserTab].
 */
class Automation private constructor(
    private val engine: AutomationEngine
) {

    /**
     * The constructor is private, so outside this class forTab is the only way to get an instance.
     */
    companion object {

        /**
         * Create an [Automation] instance bound to a specific [BrowserTab].
         */
        fun forTab(tab: BrowserTab): Automation {

            // Create a fresh VariableStore for this context
            val variableStore = VariableStore()

            // Create the automation context
            val context = AutomationContext(
                tab = tab,
                variables = variableStore
            )

            // Create the execution engine
            val engine = AutomationEngine(context)

            return Automation(engine)
        }
    }

    /**
     * Execute a single [AutomationAction] using the underlying engine.
     */
    suspend fun execute(action: AutomationAction): AutomationResult {
        // The action is passed through as given; the helpers below build their own action and take
        // this same path.
        return engine.execute(action)
    }

    // High-level helpers

    suspend fun navigate(
        url: String,
        timeout: Long = AutomationDefaults.NAVIGATION_TIMEOUT
    ): AutomationResult {
        // The timeout defaults to AutomationDefaults.NAVIGATION_TIMEOUT (90_000), nine times the
        // 10_000 element timeout that click and type use.
        return engine.execute(
            NavigateAction(
                url = url,
                timeout = timeout
            )
        )
    }

    suspend fun click(
        selector: String,
        timeout: Long = AutomationDefaults.ELEMENT_TIMEOUT
    ): AutomationResult {
        // The selector and timeout are passed to ClickAction as given, with no check here.
        return engine.execute(
            ClickAction(
                selector = selector,
                timeout = timeout
            )
        )
    }

    suspend fun type(
        selector: String,
        text: String,
        timeout: Long = AutomationDefaults.ELEMENT_TIMEOUT
    ): AutomationResult {
        // The text goes to TypeAction alongside the selector, so the engine resolves both in one
        // action.
        return engine.execute(
            TypeAction(
                selector = selector,
                text = text,
                timeout = timeout
            )
        )
    }
}
