/*
 * Declares an empty ClickByLocationAction class that has no members and no behavior.
 */
package com.zalrelia.browser.automation.actions.element

class ClickByLocationAction
