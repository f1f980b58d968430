/*
 * Checks CommandValidator's rules for single commands and whole scripts, and ScriptEditorManager's
 * handling of sub-script names. Robolectric supplies the application Context that the storage and
 * the manager need. The command checks compare exact ValidationResult values and messages, so the
 * wording of each message is part of what is tested.
 */
package com.zalrelia.browser.automation.builder.editor

import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.automation.builder.command.CommandValidationError
import com.zalrelia.browser.automation.builder.command.CommandValidator
import com.zalrelia.browser.automation.builder.command.ScriptValidationResult
import com.zalrelia.browser.automation.builder.command.ValidationResult
import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptEditorRulesTest {

    private val validator = CommandValidator()

    /**
     * Builds a ScriptCommand from a type and parameter pairs. With no pairs, parameters is an
     * empty map, which is how the missing-URL case is made.
     */
    private fun command(type: String, vararg parameters: Pair<String, Any?>) =
        ScriptCommand(type = type, parameters = mapOf(*parameters))

    @Test
    fun validatorChecksPropertiesAndBlockPairs() {
        assertEquals(ValidationResult.Invalid("URL is required."), validator.validate(command("navigate")))
        assertEquals(ValidationResult.Invalid("Count must be a number."), validator.validate(command("loop_start", "count" to "abc")))
        // A ${...} placeholder passes the count check even though it is not a number, while abc
        // fails. For an unknown type such as teleport, only the Invalid result is checked, not its
        // message.
        assertEquals(ValidationResult.Valid, validator.validate(command("loop_start", "count" to "\${times}")))
        assertTrue(validator.validate(command("teleport")) is ValidationResult.Invalid)

        // Each error case appears once: the endif at 0 comes before any if, the if at 1 is never
        // closed, the loop at 2 and 3 is balanced and gives no error, and the function_end at 4
        // has no start.
        val script = listOf(
            command("endif"),
            command("if", "condition" to "1 == 1"),
            command("loop_start", "count" to 2L),
            command("loop_end"),
            command("function_end")
        )
        // The cast fails the test if validateScript returns anything but Invalid. The errors must
        // then match exactly, in index order.
        val errors = (validator.validateScript(script) as ScriptValidationResult.Invalid).errors
        assertEquals(
            listOf(
                CommandValidationError(0, "endif", "ENDIF has no matching IF."),
                CommandValidationError(1, "if", "IF has no matching ENDIF."),
                CommandValidationError(4, "function_end", "function_end has no matching function_start.")
            ),
            errors
        )
    }

    @Test
    fun subScriptNamesAreCleanedAndGuarded() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The parent script has to exist in storage before a manager is created for its id.
        AutomationScriptStorage(context).createWithId("rules_script")
        val manager = ScriptEditorManager(context, "rules_script")

        // Surrounding spaces and the .json suffix are stripped, so " login.json " is stored as
        // login. Creating login again then fails with the duplicate message.
        assertTrue(manager.createSubScript(" login.json "))
        assertEquals(setOf("login"), manager.subScriptNames)
        assertFalse(manager.createSubScript("login"))
        assertEquals("Sub-script already exists: login", manager.state.value.errorMessage)
        // A name with a path in it is refused. ".json" strips to an empty name, and its message
        // replaces the earlier one in state.
        assertFalse(manager.createSubScript("../escape"))
        assertFalse(manager.createSubScript(".json"))
        assertEquals("Sub-script name cannot be empty.", manager.state.value.errorMessage)
    }
}
