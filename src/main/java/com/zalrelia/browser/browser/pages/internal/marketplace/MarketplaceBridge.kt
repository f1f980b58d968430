/*
 * Answers calls from page JavaScript through the WebView bridge, and each method returns a JSON
 * string. Apart from getBridgeVersion, every method wraps its work in try. On any Throwable it
 * logs the error and returns JSON with success false and an error text, so script can branch on
 * the success field instead of seeing an exception. Login state comes from BrowserManager and the
 * script list from AutomationManager.installedScripts at call time, and the class holds no state
 * of its own.
 */
package com.zalrelia.browser.browser.pages.internal.marketplace

import android.util.Log
import android.webkit.JavascriptInterface
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.browser.BrowserManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MarketplaceBridge {

    companion object {
        private const val TAG = "PBX_MARKETPLACE"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun isPBXBrowser(): String {
        return try {
            Log.d(TAG, "isPBXBrowser()")

            JSONObject().apply {
                put("success", true)
                put("isPBXBrowser", true)
                put("bridge", "PBXMarketplace")
                // Reuses getBridgeVersion, so the detection reply and the standalone version call
                // always report the same value.
                put("bridgeVersion", getBridgeVersion())
            }.toString().also {
                Log.d(TAG, "PBX Browser detected")
            }
        } catch (error: Throwable) {
            Log.e(TAG, "isPBXBrowser() failed", error)

            JSONObject().apply {
                put("success", false)
                put("isPBXBrowser", false)
                put("error", error.message ?: "Unable to detect PBX Browser")
            }.toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAccountState(): String {
        return try {
            JSONObject().apply {
                put("success", true)
                // A null session state counts as logged out, since only an authenticated value of
                // true reports loggedIn true.
                put("loggedIn", BrowserManager.getAccountSessionState()?.authenticated == true)
            }.toString()
        } catch (error: Throwable) {
            Log.e(TAG, "getAccountState() failed", error)
            JSONObject().apply {
                put("success", false)
                put("loggedIn", false)
                put("error", error.message ?: "Unable to read account state")
            }.toString()
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getInstalledScripts(): String {
        return try {
            Log.d(TAG, "getInstalledScripts()")
            // Reads the value once, so the array and the logged count below come from the same
            // list.
            val installedScripts = AutomationManager.installedScripts.value

            JSONArray().apply {
                installedScripts.forEach { script ->
                    put(JSONObject().apply {
                        put("scriptId", script.id)
                        put("name", script.name)
                        put("version", script.version)
                        put("author", script.author)
                        put("source", script.source.name)
                    })
                }
            }.let { scriptsArray ->
                JSONObject().apply {
                    put("success", true)
                    put("scripts", scriptsArray)
                }
            }.toString().also {
                Log.d(TAG, "Returning ${installedScripts.size} installed scripts")
            }
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to get installed scripts", error)

            JSONObject().apply {
                put("success", false)
                put("scripts", JSONArray())
                put("error", error.message ?: "Unable to read installed scripts")
            }.toString()
        }
    }

    @JavascriptInterface
    fun getBridgeVersion(): String {
        return "1.0"
    }
}
