/*
 * Lifecycle stages a tab can be in, from CREATED to CLOSED.
 */
package com.zalrelia.browser.browser.tab

enum class BrowserTabStatus {
    CREATED,
    ACTIVE,
    BACKGROUND,
    LOADING,
    READY,
    ERROR,
    SUSPENDED,
    CLOSED
}
