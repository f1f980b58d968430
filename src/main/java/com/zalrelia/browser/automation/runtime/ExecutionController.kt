/*
 * Declares ExecutionController, a class with no members.
 */
package com.zalrelia.browser.automation.runtime

class ExecutionController {
}
