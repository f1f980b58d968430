/*
 * Checks how script packages are imported, validated, updated, enabled and kept across restarts,
 * using AutomationManager with a Robolectric application context. Each test starts from a fresh
 * manager: setUp calls restart, which clears the manager's initialized flag and the database
 * provider and then initializes again, and tearDown clears both. Packages are zip files written
 * into a temporary folder by writePbx. Their entries come from pbxEntries, and tests add, replace
 * or remove map keys to make broken packages. Calling restart in the middle of a test makes later
 * assertions read what was stored rather than what was held in memory.
 */
package com.zalrelia.browser.automation.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptPackageValidator
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.installPbxDownload
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules script packages rest on, through AutomationManager as the Automation page and the download path call it. */
@RunWith(RobolectricTestRunner::class)
class AutomationScriptPackagesTest {

    /**
     * Gives each test its own folder for .pbx files and loose package folders, and deletes it
     * after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so it is worked out on each use; it is checked only to show that a path-escaping
     * entry wrote nothing into it.
     */
    private val scriptsRoot get() = File(context.filesDir, "scripts")

    @Before
    fun setUp() = runBlocking {
        // Uses restart rather than initialize alone, so state left by an earlier test in the same
        // process is dropped first.
        restart()
    }

    @After
    fun tearDown() = forgetAutomationManager()

    @Test
    fun packageDownloadedFromTrustedHostInstallsAsMarketplace() = runBlocking {
        // BrowserManager is started for the download path and shut down in finally, so a failed
        // assertion still leaves it stopped for the next test.
        BrowserManager.initialize(context)
        try {
            val download = pbx("market.pbx", pbxEntries("market_script"))
            installPbxDownload(download)
            // single() also fails unless exactly one script is installed.
            assertEquals(ScriptSource.MARKETPLACE, AutomationManager.installedScripts.value.single().source)
            assertFalse(download.exists())
        } finally {
            BrowserManager.shutdown()
        }
    }

    @Test
    fun validatorRefusesBrokenPackages() = runBlocking {
        // Subtracting the key drops the script.json entry; the errors list is passed as the
        // assertion message so a failure shows every error.
        val noScript = AutomationManager.importPackage(pbx("a.pbx", pbxEntries("a") - "script.json"))
        assertTrue(noScript.errors.toString(), "Missing required file: script.json" in noScript.errors)

        // Adds one more entry whose relative path climbs out of the package folder.
        val escaping = AutomationManager.importPackage(pbx("b.pbx", pbxEntries("b") + ("../escape.txt" to "x")))
        assertEquals(listOf("PBX package contains an unsafe file path."), escaping.errors)
        assertFalse(File(scriptsRoot, "escape.txt").exists())

        // Adding an existing key replaces script.json with an action that has no type; the failed
        // import must leave nothing installed.
        val badScript = AutomationManager.importPackage(
            pbx("c.pbx", pbxEntries("c") + ("script.json" to """{"actions":[{"status":"on"}]}"""))
        )
        assertFalse(badScript.success)
        assertTrue(AutomationManager.installedScripts.value.isEmpty())

        // A folder whose manifest names another id and a source in the wrong case.
        val folder = AutomationScriptDirectory(tmp.root, "other_folder").apply { create() }
        // Null contents are folder entries and are skipped, so only the three files are written
        // straight into the folder, whose name differs from the manifest id.
        pbxEntries("demo_script", source = "imported").forEach { (name, content) ->
            if (content != null) File(folder.root, name).writeText(content)
        }
        val errors = AutomationScriptPackageValidator.validate(folder).errors
        assertTrue(errors.toString(), errors.any { it.startsWith("Manifest ID 'demo_script' does not match") })
        assertTrue(errors.toString(), errors.any { it.startsWith("Unsupported script source 'imported'") })
    }

    @Test
    fun oneScriptEnabledAtATimeAndUpdateKeepsOneRow() = runBlocking {
        assertTrue(AutomationManager.importPackage(pbx("a.pbx", pbxEntries("first"))).success)
        assertTrue(AutomationManager.importPackage(pbx("b.pbx", pbxEntries("second"))).success)
        assertTrue(AutomationManager.enable("first"))
        assertTrue(AutomationManager.enable("second"))

        // Reuses the id "first" with a newer version, which makes this import an update.
        val updated = AutomationManager.importPackage(pbx("a2.pbx", pbxEntries("first", version = "2.0.0")))
        assertTrue(updated.errors.toString(), updated.success)

        // Restarting first means the assertions below read the stored state.
        restart()
        val scripts = AutomationManager.installedScripts.value.associateBy { it.id }
        // Two rows, not three: the update replaced the row for "first".
        assertEquals(2, AutomationDatabaseProvider.dao(context).count())
        assertEquals("2.0.0", scripts.getValue("first").version)
        // Enabling "second" turned "first" off, so one script stays enabled after the restart.
        assertEquals(listOf("second"), scripts.values.filter { it.enabled }.map { it.id })
        // disable returns false for a script that is not enabled and true for the enabled one,
        // which leaves no enabled script.
        assertFalse(AutomationManager.disable("first"))
        assertTrue(AutomationManager.disable("second"))
        assertEquals(null, AutomationManager.enabledScript.value)
    }

    private fun pbx(name: String, entries: Map<String, String?>) = writePbx(File(tmp.root, name), entries)

    private suspend fun restart() {
        forgetAutomationManager()
        AutomationManager.initialize(context)
    }
}

/**
 * Builds a valid package by default: a manifest, a script with one navigate action, a config and
 * four folder entries whose names end in a slash and whose content is null; version and source let
 * tests make updates and bad sources.
 */
internal fun pbxEntries(id: String, version: String = "1.0.0", source: String = "CREATED") = mapOf(
    "manifest.json" to """{"id":"$id","author":"me","name":"Demo $id","version":"$version","source":"$source",
        "developer":{"name":"Me","company":"Me Ltd"},"login":{"enabled":false}}""",
    "script.json" to """{"version":1,"actions":[{"type":"navigate","url":"https://example.com/"}]}""",
    "config.json" to """{"version":1}""",
    "assets/" to null,
    "data/" to null,
    "logs/" to null,
    "scripts/" to null
)

/** A .pbx holding the given entries; a null content makes a folder entry. */
internal fun writePbx(file: File, entries: Map<String, String?>): File = file.also {
    // Entries are written in map order; a folder entry gets no bytes, and each entry is closed
    // before the next one is opened; use closes the stream, which finishes the zip.
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (entry, content) ->
            zip.putNextEntry(ZipEntry(entry))
            content?.let { zip.write(it.toByteArray()) }
            zip.closeEntry()
        }
    }
}

/** AutomationManager and the database provider are process singletons: forgetting both is a restart. */
internal fun forgetAutomationManager() {
    // A null receiver works because the object's backing field is static on the JVM; setting it to
    // false lets a later initialize be treated as a first one.
    AutomationManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        .setBoolean(null, false)
    AutomationDatabaseProvider.clearForTest()
}
