package com.zalrelia.browser.common

import java.net.URLEncoder

object UrlHelper {

    fun normalize(input: String): String {
        val trimmed = input.trim()
        // Blank or whitespace-only input yields an empty string, not a search URL.
        if (trimmed.isEmpty()) return ""

        // Only http and https are kept as-is; other schemes fall through to the domain or search
        // checks below.
        val hasScheme = trimmed.startsWith("http://") || trimmed.startsWith("https://")
        if (hasScheme) return trimmed

        // If it looks like a domain, add https
        if (looksLikeDomain(trimmed)) {
            return "https://$trimmed"
        }

        // Otherwise, treat as a search query
        val encoded = URLEncoder.encode(trimmed, "UTF-8")
        return "https://www.google.com/search?q=$encoded"
    }

    private fun looksLikeDomain(text: String): Boolean {
        // Very simple heuristic.
        if (text.contains(" ")) return false
        // Any dot without spaces counts, so "file.txt" or "1.5" becomes an https URL.
        if (text.contains(".")) return true
        return false
    }
}
