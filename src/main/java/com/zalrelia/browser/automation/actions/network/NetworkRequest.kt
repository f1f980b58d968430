/*
 * Declares an empty top-level NetworkRequest class with no members.
 */
package com.zalrelia.browser.automation.actions.network

class NetworkRequest
