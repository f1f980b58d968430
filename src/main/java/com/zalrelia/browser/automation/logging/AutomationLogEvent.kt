/*
 * Declares an internal class with no constructor parameters, fields or methods.
 */
package com.zalrelia.browser.automation.logging

internal class AutomationLogEvent
