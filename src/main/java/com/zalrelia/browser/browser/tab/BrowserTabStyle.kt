/*
 * BrowserTabStyle has no properties or methods; it is only a type.
 */
package com.zalrelia.browser.browser.tab

class BrowserTabStyle
