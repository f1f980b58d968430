/*
 * Declares PBXSiteStorageManager as a class with no members or behavior.
 */
package com.zalrelia.browser.browser.privacy

class PBXSiteStorageManager
