/*
 * Declares a class with no members, constructor parameters or behavior.
 */
package com.zalrelia.browser.ui.navigation

class BrowserNavigationButtons
