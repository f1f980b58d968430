/*
 * Declares an empty class with no members, state or behavior.
 */
package com.zalrelia.browser.browser.webview

class WebViewUpdatePrompt
