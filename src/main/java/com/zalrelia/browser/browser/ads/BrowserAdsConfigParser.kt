/*
 * Turns a JSON string into a BrowserAdsConfig, reading snake_case keys and falling back to the
 * data classes' own defaults for any key that is missing.
 */
package com.zalrelia.browser.browser.ads

import org.json.JSONObject

object BrowserAdsConfigParser {
    fun parse(json: String): BrowserAdsConfig {
        // Malformed JSON makes this constructor throw a JSONException, and parse does not catch
        // it.
        val root = JSONObject(json)

        return BrowserAdsConfig(
            enabled = root.optBoolean("enabled", false),
            viewportScale = root.optDouble("viewport_scale", 1.0).toFloat(),
            top = parseSlot(root.optJSONObject("top")),
            bottom = parseSlot(root.optJSONObject("bottom")),
            version = root.optString("version", "1.0"),
            sessionId = root.optString("session_id", "0"),
            testMode = root.optBoolean("test_mode", false)
        )
    }

    private fun parseSlot(obj: JSONObject?): BrowserAdSlotConfig {
        // A missing or non-object slot entry yields a disabled default slot, so input with no
        // "bottom" key leaves the bottom slot unavailable.
        if (obj == null) return BrowserAdSlotConfig()
        return BrowserAdSlotConfig(
            enabled = obj.optBoolean("enabled", false),
            format = obj.optString("format", "iframe"),
            width = obj.optInt("width", 0),
            height = obj.optInt("height", 0),
            html = obj.optString("html", "")
        )
    }
}
