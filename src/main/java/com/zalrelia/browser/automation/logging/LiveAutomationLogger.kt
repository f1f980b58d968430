/*
 * Declares an internal class that currently defines no fields or methods.
 */
package com.zalrelia.browser.automation.logging

internal class LiveAutomationLogger
