/*
 * Declares a public class, visible outside its module, with no members.
 */
package com.zalrelia.browser.automation.logging

class AutomationLogger
