/*
 * Address bar text is trimmed, given https when it has no scheme, kept when it has one, and sent
 * to a search url when it is words; blank text gives an empty string.
 */
package com.zalrelia.browser.common

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlHelperTest {
    @Test
    fun addressBarTextBecomesUrlOrSearch() {
        assertEquals("https://example.com", UrlHelper.normalize("  example.com "))
        assertEquals("http://example.com/a", UrlHelper.normalize("http://example.com/a"))
        assertEquals("https://www.google.com/search?q=pbx+browser", UrlHelper.normalize("pbx browser"))
        assertEquals("", UrlHelper.normalize("   "))
    }
}
