/*
 * Runs automation scripts end to end in MainActivity under Robolectric against a StubServer whose
 * ScriptStubs record each request, and also checks condition evaluation and script rules straight
 * through the runtime. install writes a package folder through AutomationScriptStorage, then
 * installs and enables it; startOnTheAutomationPage then drives the menu to the Automation page's
 * Start. play keeps the run moving: it waits for the UI to go idle, answers each new JavaScript
 * evaluation on a given WebView, and returns when a condition holds or fails after 20 seconds. run
 * skips the manager, builds a runtime with ScriptRuntimeFactory and executes parsed actions
 * directly. stopRun stops and resets the manager, uninstalls every script this test installed,
 * then stops the server.
 */
package com.zalrelia.browser.automation.runtime

import android.app.Application
import android.view.WindowManager
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manifest.DeveloperInfo
import com.zalrelia.browser.automation.manifest.LoginConfig
import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import com.zalrelia.browser.automation.runtime.ScriptExecutionController.ExecutionStartResult
import com.zalrelia.browser.automation.storage.AutomationScriptDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptLogDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.tab.BrowserTab
import com.zalrelia.browser.startBrowser
import com.zalrelia.browser.stubs.ScriptStubs
import com.zalrelia.browser.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Script runs in the app: the enabled script is started with the Automation page's Start in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ScriptRunTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One stub server for each test instance; it is started in startServer and stopped last in
     * stopRun.
     */
    private val server = StubServer()
    /**
     * received collects each request as a map of fields; the login test shows this email and
     * password are accepted while another email is refused.
     */
    private val stand = ScriptStubs("ada@example.com", "secret").register(server)
    /**
     * A getter, so baseUrl is read each time a script is written, which happens after startServer
     * has run.
     */
    private val record get() = "${server.baseUrl}/script/record"
    /**
     * Only ids whose install and enable both passed reach this list, because the check in install
     * throws before the id is added.
     */
    private val installed = mutableListOf<String>()

    @Before
    fun startServer() {
        server.start()
    }

    @After
    fun stopRun() {
        AutomationManager.stop()
        AutomationManager.reset()
        runBlocking { installed.forEach { AutomationManager.uninstall(it) } }
        server.stop()
    }

    /** Starts MainActivity and taps Start on the Automation page, reached from the ⋮ menu. */
    private fun startOnTheAutomationPage(): Pair<ActivityScenario<MainActivity>, BrowserTab> {
        val scenario = compose.startBrowser()
        compose.onNodeWithContentDescription("Menu").performClick()
        // The Automation item is matched only inside the popup menu, and it is scrolled into view
        // before the click.
        compose.onNode(hasText("Automation") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        // The page comes before the bottom bar drawn over it, which has a Start of its own.
        compose.onAllNodesWithText("Start").onFirst().performClick()
        // The run happens in the active tab, which is returned so tests can reach its WebView and
        // internal page.
        return scenario to BrowserManager.getActiveTab()!!
    }

    /**
     * onActivity sets the local before it returns, so the non-null assertion holds; each call
     * reads the current flags and brightness.
     */
    private fun ActivityScenario<MainActivity>.window(): WindowManager.LayoutParams {
        var attributes: WindowManager.LayoutParams? = null
        onActivity { attributes = it.window.attributes }
        return attributes!!
    }

    @Test
    fun startRunsTheEnabledScriptWithVariablesConditionLoopFunctionAndSubScript() {
        val page = "https://shop.example/list"
        // The function send is only defined where it appears, and its body runs at each
        // call_function, so ${mode} is read after the if has set it. Worked: the page answers "3",
        // so "3 > 2" holds and mode is "many"; the loop calls send twice, finish sends done, and
        // report sends last, which makes four requests, while the disabled request is never sent.
        val script = install(
            "run_demo",
            """
            {"type":"navigate","url":"$page"},
            {"type":"set_variable","name":"user","value":"ada"},
            {"type":"set_variable","name":"code","value":"007"},
            {"type":"execute_js","script":"document.querySelectorAll('li').length","variable":"items"},
            {"type":"function_start","function_name":"send"},
            {"type":"http_request","method":"POST","url":"$record","action":"item","data":"user=${'$'}{user}; items=${'$'}{items}; mode=${'$'}{mode}; code=${'$'}{code}"},
            {"type":"function_end"},
            {"type":"if","condition":"${'$'}{items} > 2"},{"type":"set_variable","name":"mode","value":"many"},
            {"type":"else"},{"type":"set_variable","name":"mode","value":"few"},{"type":"endif"},
            {"type":"loop_start","count":2},{"type":"call_function","function_name":"send"},{"type":"sleep","duration":"20"},{"type":"loop_end"},
            {"type":"connect_script","script_name":"finish"},
            {"type":"report","url":"$record","action":"last","data":"reply=${'$'}{reply}"},
            {"type":"http_request","method":"GET","url":"$record","action":"skipped","status":"disabled"},
            {"type":"navigate","url":"pbx://history"}
            """,
            subScripts = mapOf(
                "finish" to """{"type":"http_request","method":"GET","url":"$record","action":"done","data":"user=${'$'}{user}","variable":"reply"}"""
            )
        )
        val (scenario, tab) = startOnTheAutomationPage()
        scenario.use {
            // During the run the window brightness is held at 0.1 and keep-screen-on is set; both
            // are undone after the run ends.
            assertEquals(0.1f, scenario.window().screenBrightness, 0.001f)
            assertTrue(scenario.window().flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            // The page loads in the tab, then answers the run's JavaScript: three list items.
            val webView = tab.session.runtime.currentWebView()!!
            // Robolectric's WebView loads nothing, so after the navigate is seen, the end of the
            // load is reported by calling the clients directly.
            play(null) { shadowOf(webView).lastLoadedUrl == page }
            tab.session.runtime.chromeClient.onProgressChanged(webView, 100)
            tab.session.runtime.webViewClient.onPageFinished(webView, page)
            // Every evaluation is answered "3", which is the list item count the script stores in
            // items.
            play(webView, answer = { "3" }) { stand.received.size == 4 && !AutomationManager.isRunning() }

            val result = AutomationManager.executionResult.value as ExecutionStartResult.Completed
            assertTrue(result.result.toString(), result.result is AutomationResult.Success)
            assertEquals("document.querySelectorAll('li').length", shadowOf(webView).lastEvaluatedJavascript)
            val (first, second, done, last) = stand.received
            assertEquals(listOf("item", "ada", "3", "many", "007"), listOf(first["action"], first["user"], first["items"], first["mode"], first["code"]))
            assertEquals(first, second)
            // session_id and device_id are not in the script's data, so the runtime adds them to
            // the request.
            assertTrue(first["session_id"]!!.isNotBlank() && first["device_id"]!!.isNotBlank())
            assertEquals("done" to "ada", done["action"] to done["user"])
            // reply holds the body the stand returned to finish's GET; the sub-script stored it,
            // and the parent script's report sent it on.
            assertEquals(3, JSONObject(last["reply"]!!).getInt("count"))
            assertEquals(listOf("item", "item", "done", "last"), stand.received.map { it["action"] })
            // The run's last step opened an internal page in its tab.
            assertEquals("pbx://history", tab.internalPage?.route)
            // The run wrote one log, from its start to its end, and the screen came back once it ended.
            val log = script.directory.logs.listFiles()!!.single().readText()
            assertTrue(log.contains("AUTOMATION RUN STARTED") && log.contains("AUTOMATION COMPLETED"))
            // The flag may clear a little after the run ends, so it is polled; -1 is the window's
            // "no override" brightness.
            play(null) { scenario.window().flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0 }
            assertEquals(-1f, scenario.window().screenBrightness, 0.001f)
        }
    }

    @Test
    fun stopEndsARun() {
        // A loop count of 0 is not a stop: the loop keeps ticking until Stop is pressed.
        install(
            "run_forever",
            """{"type":"loop_start","count":0},{"type":"http_request","method":"POST","url":"$record","action":"tick"},{"type":"sleep","duration":"1000"},{"type":"loop_end"}"""
        )
        startOnTheAutomationPage().first.use {
            // Waits for the first tick so that Stop comes while the loop is running.
            play(null) { stand.received.size >= 1 }

            // Stopped in its sleep and started again at once: the stopped run ends when its sleep
            // does and leaves the new run running.
            compose.onAllNodesWithText("Stop").onFirst().performClick()
            compose.onAllNodesWithText("Start").onFirst().performClick()
            val ticks = stand.received.size
            // A new tick shows the second run has started.
            play(null) { stand.received.size > ticks }
            val restarted = System.currentTimeMillis()
            // Waiting 1.5 s outlasts the old run's 1000 ms sleep, so the old run has ended by now;
            // the new run must still be running.
            play(null) { System.currentTimeMillis() - restarted > 1_500 }
            assertTrue(AutomationManager.isRunning())

            compose.onAllNodesWithText("Stop").onFirst().performClick()
            // executionResult is null while a run goes on and is set when the run ends.
            play(null) { AutomationManager.executionResult.value != null }
            val result = (AutomationManager.executionResult.value as ExecutionStartResult.Completed).result
            assertEquals("Automation stopped by user.", (result as AutomationResult.Failure).message)
            val sent = stand.received.size
            // No tick arrives in the 200 ms after Stop, so the loop ended with the run.
            Thread.sleep(200)
            assertEquals(sent, stand.received.size)
        }
    }

    @Test
    fun loginScreenInTheTabRefusesThenAcceptsAndLogoutEndsTheSession() {
        val script = install(
            "login_demo",
            """{"type":"http_request","method":"POST","url":"$record","action":"after_login"}""",
            login = """{"enabled":true,"login_url":"${server.baseUrl}/script/login","signup_url":"${server.baseUrl}/signup"}"""
        )
        startOnTheAutomationPage().first.use {
            // With login enabled, Start stops at LoginRequired and the script's action has not
            // sent anything yet.
            play(null) { AutomationManager.executionResult.value is ExecutionStartResult.LoginRequired }
            assertTrue(stand.received.isEmpty())

            // BrowserView shows the login screen in the tab, headed with the script's name, not its developer's.
            compose.onNodeWithText("Email").performTextInput("eve@example.com")
            compose.onNodeWithText("Password").performTextInput("guess")
            compose.onNodeWithText("Login").performClick()
            play(null) { compose.onAllNodesWithText("No account matches eve@example.com.").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(script.name).assertExists()

            // performTextReplacement replaces the earlier text instead of adding to it.
            compose.onNodeWithText("Email").performTextReplacement("ada@example.com")
            compose.onNodeWithText("Password").performTextReplacement("secret")
            compose.onNodeWithText("Login").performClick()
            play(null) { AutomationManager.executionResult.value is ExecutionStartResult.Completed }
            // session.json in the script's folder records the logged-in email; logout keeps the
            // file but sets login_email to null.
            val session = File(script.directory.root, "session.json")
            assertEquals("ada@example.com", JSONObject(session.readText()).getString("login_email"))
            assertTrue((AutomationManager.executionResult.value as ExecutionStartResult.Completed).result is AutomationResult.Success)
            // The script's request carries the logged-in email, so the login session is passed
            // into the run.
            assertEquals("ada@example.com", stand.received.single()["login_email"])

            assertTrue(AutomationManager.logout(script.id))
            assertFalse(AutomationManager.isLoggedIn(script.id))
            assertTrue(JSONObject(session.readText()).isNull("login_email"))
        }
    }

    @Test
    fun conditionOperators() {
        // Sets a number, a string and a null value, so conditions can be checked against each
        // kind.
        val store = VariableStore().apply { setScript("n", 5L); setScript("name", "ada"); setScript("none", null) }
        val evaluator = ConditionEvaluator(VariableResolver(store))
        // Worked: "'10' > 9" compares the quoted text as the number 10; "!${missing}" holds
        // because a missing variable counts as false; "${n}" alone holds because 5 counts as true.
        val holds = listOf(
            "\${n} == 5", "\${n} != 4", "\${n} >= 5", "\${n} <= 5", "\${n} > 4.5", "\${n} < 6", "'10' > 9",
            "\${name} == 'ada'", "\${none} == null", "exists name", "not_exists other", "!\${missing}", "\${n}"
        )
        // Worked: the == inside quotes is not split as an operator, so "ada" is compared with
        // "a==b"; text that is not a number fails both > and <=; a null variable, "false" and the
        // empty string count as false.
        val fails = listOf("\${n} > 5", "\${name} == 'a==b'", "abc > 1", "abc <= 1", "exists other", "\${none}", "false", "")
        holds.forEach { assertTrue(it, evaluator.evaluate(it)) }
        fails.forEach { assertFalse(it, evaluator.evaluate(it)) }
    }

    @Test
    fun scriptRulesRefuseBadScripts() {
        // An unclosed if fails before any action runs, and the message names its index.
        val noEndif = run("""{"type":"if","condition":"1 == 2"},{"type":"set_variable","name":"a","value":"b"}""")
        assertEquals("IF at index 0 has no matching ELSE/ELSEIF/ENDIF.", (noEndif as AutomationResult.Failure).message)
        // A loop without loop_end repeats the rest of the script.
        assertTrue(run("""{"type":"loop_start","count":3},{"type":"report","url":"$record","action":"tick"}""") is AutomationResult.Success)
        play(null) { stand.received.size == 3 }
        assertEquals("Unsupported action type: fly", (run("""{"type":"fly"}""") as AutomationResult.Failure).message)
        // A script name that climbs out of the scripts folder is refused as invalid.
        val escape = run("""{"type":"connect_script","script_name":"../manifest"}""") as AutomationResult.Failure
        assertEquals("Failed to connect script '../manifest': Invalid script name: ../manifest", escape.message)
        // Functions that call each other in a cycle fail instead of nesting without end.
        val cycle = run(
            """{"type":"function_start","function_name":"a"},{"type":"call_function","function_name":"b"},{"type":"function_end"},
            {"type":"function_start","function_name":"b"},{"type":"call_function","function_name":"a"},{"type":"function_end"},
            {"type":"call_function","function_name":"a"}"""
        ) as AutomationResult.Failure
        assertTrue(cycle.message, cycle.message.endsWith("Function 'a' cannot call itself."))
        // Quoted text keeps its leading zeros.
        run("""{"type":"set_variable","name":"zip","value":"007"},{"type":"report","url":"$record","action":"zip","data":"zip=${'$'}{zip}"}""")
        // The fourth request is this zip report, after the three ticks.
        play(null) { stand.received.size == 4 }
        assertEquals("007", stand.received.last()["zip"])
    }

    private fun install(id: String, actions: String, subScripts: Map<String, String> = emptyMap(), login: String = """{"enabled":false}"""): AutomationScript =
        runBlocking {
            AutomationManager.initialize(context)
            val storage = AutomationScriptStorage(context)
            // Creates the package folder for this id, which install then fills with manifest,
            // script and config.
            val directory = storage.createWithId(id)
            directory.manifest.writeText(
                """{"id":"$id","author":"tests","name":"$id","version":"1.0.0","source":"CREATED","developer":{"name":"Tests","company":"Tests Ltd"},"login":$login}"""
            )
            storage.writeScript(directory, """{"version":1,"actions":[$actions]}""")
            storage.writeConfig(directory, """{"version":1}""")
            // Sub-scripts go in the package's scripts folder as <name>.json, which is the name
            // connect_script refers to.
            subScripts.forEach { (name, text) -> File(directory.scripts, "$name.json").writeText("""{"actions":[$text]}""") }
            // The manifest was just written, so readManifest is expected to return it.
            val script = AutomationScript.fromManifest(storage.readManifest(directory)!!, directory)
            check(AutomationManager.install(script) && AutomationManager.enable(id))
            installed += id
            script
        }

    /** Lets the run go on until [done], playing the page: each script sent to the WebView gets [answer]. */
    private fun play(webView: WebView?, answer: (String) -> String = { "null" }, done: () -> Boolean) {
        // Holds the last callback answered, compared by identity, so each evaluation gets one
        // answer.
        var answered: Any? = null
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Lets pending UI work settle before each check.
            compose.waitForIdle()
            val shadow = webView?.let { shadowOf(it) }
            val callback = shadow?.lastEvaluatedJavascriptCallback
            if (callback != null && callback !== answered) {
                answered = callback
                callback.onReceiveValue(answer(shadow.lastEvaluatedJavascript))
            }
            // The sleep gives the run's own threads time to go on between checks.
            Thread.sleep(10)
        }
    }

    /** Runs actions straight through the runtime a package run builds, without a manager. */
    private fun run(actions: String): AutomationResult {
        // Uses a "rules" folder apart from installed scripts; the "pkg" package folder is created
        // again on each call.
        val root = File(context.filesDir, "rules").apply { mkdirs() }
        val directory = AutomationScriptDirectory(root, "pkg").apply { create() }
        val manifest = ScriptManifest("pkg", "tests", "pkg", "1", ScriptSource.CREATED, DeveloperInfo("Tests"), LoginConfig(false))
        // The tab is built directly and is not shown in any activity.
        val runtime = ScriptRuntimeFactory().create(
            browserTab = BrowserTab("rules"),
            scriptDirectory = directory.root,
            manifest = manifest,
            scriptDirectoryForSubScripts = directory.scripts,
            scriptParser = ScriptDefinitionParser::parse,
            automationLogFile = AutomationScriptLogDirectory(directory).createRunLog()
        )
        // runBlocking waits for the whole run, so the result is final when it returns.
        return runBlocking { runtime.commandReader.execute(ScriptDefinitionParser.parse("""{"actions":[$actions]}"""), "rules") }
    }
}
