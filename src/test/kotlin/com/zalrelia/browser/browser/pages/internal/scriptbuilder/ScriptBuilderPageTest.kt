/*
 * Drives the script builder through the real screens under Robolectric. Each test starts the
 * browser with startBrowser and reaches the builder through openBuilder's three clicks. It then
 * checks both what is shown and what lands on disk, through AutomationScriptStorage and
 * ScriptDefinitionParser. setUp and tearDown both call forgetAutomationManager, so automation
 * state does not carry from one test into the next. The first test covers create validation, the
 * editor route and delete; the second edits commands, a sub script and the manifest of a script
 * made directly through ScriptBuilderManager.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.automation.builder.manager.ScriptBuilderManager
import com.zalrelia.browser.automation.manager.forgetAutomationManager
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.startBrowser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The script builder and editor in the running app: ⋮ → Automation → Build Script, its Create dialog, and the editor its Edit opens. */
@RunWith(RobolectricTestRunner::class)
// No wider than the platform's preferred dialog width: see the README on dialogs under Robolectric.
@Config(qualifiers = "w320dp-h1600dp")
class ScriptBuilderPageTest {
    /**
     * An empty rule launches no activity itself: startBrowser in each test brings up the screen,
     * and use closes it when the test body ends.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = forgetAutomationManager()

    @After
    fun tearDown() = forgetAutomationManager()

    /**
     * True once any node's text contains text, which suits waitUntil: it neither fails when
     * nothing matches nor when several nodes do, unlike a single-node finder.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun openBuilder() {
        compose.onNodeWithContentDescription("Menu").performClick()
        // Automation is matched only inside a popup, so a same-named label elsewhere on screen is
        // not clicked; performScrollTo brings it into view in the menu first.
        compose.onNode(hasText("Automation") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        compose.onNodeWithText("Build Script").performClick()
    }

    @Test
    fun createDialogMakesAScriptThatIsListedOpensInTheEditorAndDeletes(): Unit = compose.startBrowser().use {
        // The active tab is taken before Create so that its url can be polled afterwards, when the
        // editor opens in that same tab.
        val tab = BrowserManager.getActiveTab()!!
        openBuilder()
        compose.onNodeWithContentDescription("Create Script").performClick()

        // Create with an empty name shows the required-name error; then version 1.0 fails the
        // major.minor.patch check, and 1.2.0 passes.
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Script name is required").assertExists()
        compose.onNodeWithText("Script Name").performTextInput("Price Watch")
        compose.onNodeWithText("Version").performTextReplacement("1.0")
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Version must be in format: major.minor.patch (e.g., 1.0.0)").assertExists()
        compose.onNodeWithText("Version").performTextReplacement("1.2.0")
        compose.onNodeWithText("Developer").performTextInput("Ben")
        compose.onNodeWithText("Create").performClick()

        // For the name Price Watch, the tab moves to the editor url with id price_watch, and the
        // manifest stored under that id carries the typed name and version.
        compose.waitUntil(10_000) { tab.url == "pbx://script-editor?id=price_watch" }
        val manifest = JSONObject(AutomationScriptStorage(app).getDirectory("price_watch")!!.manifest.readText())
        assertEquals("Price Watch" to "1.2.0", manifest.getString("name") to manifest.getString("version"))

        openBuilder()
        // The list row shows Version 1.2.0 once loaded; the editor header then joins name and
        // version with a spaced dot.
        compose.waitUntil(10_000) { shown("Version 1.2.0") }
        compose.onNodeWithText("Edit").performClick()
        compose.waitUntil(10_000) { shown("Price Watch  ·  1.2.0") }
        openBuilder()
        compose.waitUntil(10_000) { shown("Version 1.2.0") }
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { shown("No scripts yet") }
    }

    @Test
    fun editorAddsFromThePickerSavesMakesASubScriptAndSavesTheManifest(): Unit = compose.startBrowser().use {
        // createScript suspends and gives a Result, so it runs under runBlocking, and getOrThrow
        // fails the test on error; the returned id names the script's directory.
        val scriptId = runBlocking { ScriptBuilderManager(app).createScript("Editor Test", "1.0.0", "Dev") }.getOrThrow()
        val directory = AutomationScriptStorage(app).getDirectory(scriptId)!!
        openBuilder()
        compose.waitUntil(10_000) { shown("Editor Test") }
        compose.onNodeWithText("Edit").performClick()
        compose.waitUntil(10_000) { shown("script.json") }

        // Opens the command picker, filters it by search and taps the entry titled title, which
        // adds that command at the end of the script.
        fun add(search: String, title: String) {
            compose.onNodeWithText("Add").performClick()
            compose.onNodeWithText("Search commands").performTextInput(search)
            compose.onNodeWithText(title).performClick()
        }
        add("navigate", "Navigate")
        compose.onNodeWithText("URL *").performTextInput("https://start-page.example")
        // A variable reference typed into the timeout, one character after another, is kept.
        compose.onNodeWithText("Timeout (sec)").performTextReplacement("$")
        compose.onNodeWithText("Timeout (sec)").performTextInput("{wait}")
        add("sleep", "Sleep")
        compose.onNodeWithText("Save").performClick()
        // Reading script.json back checks the commands' order and parameters as stored, not as the
        // editor shows them.
        val saved = ScriptDefinitionParser.parse(directory.script.readText()).commands
        assertEquals(listOf("navigate", "sleep"), saved.map { it.type })
        assertEquals("https://start-page.example", saved[0].parameters["url"])
        // The escaped dollar keeps the expected value the literal text ${wait}, not a Kotlin
        // template.
        assertEquals("\${wait}", saved[0].parameters["timeout"])

        // An if without its endif is reported under its own row and is not saved.
        add("if", "If")
        compose.onNodeWithText("Condition *").performTextInput("1 == 1")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("IF has no matching ENDIF.").assertExists()

        // A sub script becomes its own file in the directory's scripts folder, named after the
        // given name plus .json.
        compose.onNodeWithText("+ Create Sub Script").performClick()
        compose.onNodeWithText("Name").performTextInput("checkout")
        compose.onNodeWithText("Create").performClick()
        compose.waitUntil(10_000) { File(directory.scripts, "checkout.json").exists() }

        // The Files menu switches the editor from script.json to the manifest form.
        compose.onNodeWithText("Files ▼").performClick()
        compose.onNodeWithText("manifest.json").performClick()
        compose.onNodeWithText("Login URL").performTextReplacement("https://login.example/pbx")
        // Save Manifest sits below the form, so it is scrolled into view first; the login URL is
        // then read back from the manifest's login object.
        compose.onNodeWithText("Save Manifest").performScrollTo().performClick()
        compose.onNodeWithText("Manifest saved.").assertExists()
        assertEquals("https://login.example/pbx", JSONObject(directory.manifest.readText()).getJSONObject("login").getString("login_url"))
    }
}
