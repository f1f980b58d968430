package com.zalrelia.browser.browser.pages.internal.scriptbuilder

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.automation.builder.command.CommandValidator
import com.zalrelia.browser.automation.builder.command.ScriptValidationResult
import com.zalrelia.browser.automation.builder.manager.BuilderHistoryManager
import com.zalrelia.browser.automation.builder.manager.ScriptBuilderManager
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.forgetAutomationManager
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.pages.BrowserPageType
import com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor.ScriptEditorPage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J16 on pbx://script-builder and J17 on pbx://script-editor?id=…, each page shown in the tab it routes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h900dp")
class ScriptBuilderPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        forgetAutomationManager()
        BrowserManager.initialize(app)
        runBlocking { AutomationManager.initialize(app) }
    }

    @After
    fun tearDown() {
        BrowserManager.shutdown()
        forgetAutomationManager()
    }

    private fun show(content: @Composable (BrowserPageContext) -> Unit) {
        val context = BrowserPageContext(BrowserManager.getActiveTab()!!)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { content(context) }
        compose.mainClock.autoAdvance = false
    }

    // The clock is stepped by hand: a text field in a dialog window keeps the auto-advanced clock
    // from ever going idle.
    private fun SemanticsNodeInteraction.enter(text: String) {
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        compose.mainClock.advanceTimeBy(100)
    }

    private fun SemanticsNodeInteraction.tap() {
        performClick()
        compose.mainClock.advanceTimeBy(100)
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The script is created as the Create dialog's onCreateClicked creates it: a text field in the
    // dialog window keeps Robolectric's Compose from going idle.
    @Test
    fun createdScriptIsListedOpensInTheEditorAndDeletes() {
        val scriptId = runBlocking { ScriptBuilderManager(app).createScript("Builder Test", "1.0.0", "Dev", "Acme") }.getOrThrow()
        assertTrue(AutomationScriptStorage(app).getDirectory(scriptId)!!.exists())
        assertTrue(runBlocking { BuilderHistoryManager(app).getHistory() }.any { it.scriptId == scriptId })

        show { ScriptBuilderPage(it) }
        waitFor { shown("Builder Test") }
        compose.onNodeWithText("Edit").tap()
        val tab = BrowserManager.getActiveTab()!!
        waitFor { tab.url == "pbx://script-editor?id=$scriptId" }
        assertEquals(BrowserPageType.SCRIPT_EDITOR, tab.internalPage?.type)

        compose.onNodeWithText("Delete").tap()
        waitFor { shown("No scripts yet") }
    }

    @Test
    fun editorAddsCommandsFromPickerValidatesAndSaves() {
        val scriptId = runBlocking { ScriptBuilderManager(app).createScript("Editor Test", "1.0.0", "Dev") }.getOrThrow()
        show { ScriptEditorPage(it, scriptId) }
        waitFor { shown("Editor Test") }

        fun addFromPicker(search: String, title: String) {
            compose.onNodeWithText("Add").tap()
            compose.onNodeWithText("Search commands").enter(search)
            compose.onNodeWithText(title).tap()
        }
        addFromPicker("navigate", "Navigate")
        compose.onNodeWithText("URL *").enter("https://start-page.example")
        addFromPicker("if", "If")
        compose.onNodeWithText("Condition *").enter("1 == 1")
        addFromPicker("end if", "End If")
        compose.onNodeWithText("Save").tap()

        val saved = ScriptDefinitionParser.parse(AutomationScriptStorage(app).getDirectory(scriptId)!!.script.readText())
        assertEquals(listOf("navigate", "if", "endif"), saved.commands.map { it.type })
        assertEquals("https://start-page.example", saved.commands[0].parameters["url"])
        assertEquals(ScriptValidationResult.Valid, CommandValidator().validateScript(saved.commands))

        // Without its endif the if is reported under its own row.
        compose.onAllNodesWithContentDescription("Delete command")[2].tap()
        compose.onNodeWithText("Save").tap()
        compose.onNodeWithText("IF has no matching ENDIF.").assertExists()
    }
}
