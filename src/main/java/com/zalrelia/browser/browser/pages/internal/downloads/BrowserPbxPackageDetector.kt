/*
 * Declares an empty class that holds no state and defines no methods.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

class BrowserPbxPackageDetector
