/*
 * Tags set only on disabled items in BrowserMenuBuilder; enabled items leave the tag null.
 */
package com.zalrelia.browser.browser.menu

enum class BrowserMenuVersion {
    V1, V2, V3
}
