/*
 * Stores a value under a name through the context's setVariable after checking the name. value may
 * be null and is passed on as is; only the name is checked.
 */
package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Automation action responsible for defining or updating runtime variables.
 */
class SetVariableAction(

    private val name: String,

    private val value: Any?

) : AutomationAction {

    override suspend fun execute(

        context: AutomationContext

    ): AutomationResult {

        return try {

            // Blank covers both empty and whitespace-only names such as "  ". These return Failure
            // before setVariable is called, so the context stays unchanged.
            if (name.isBlank()) {

                return AutomationResult.Failure(
                    message = "Variable name cannot be empty."
                )

            }

            context.setVariable(name, value)

            AutomationResult.Success(
                data = "Variable '$name' set successfully."
            )

        } catch (exception: Throwable) {

            // Any Throwable from setVariable, including errors, becomes a Failure. When the
            // exception has no message, the fallback text names the variable.
            AutomationResult.Failure(
                message = exception.message ?: "Failed to set variable: $name",
                cause = exception
            )

        }

    }

}
