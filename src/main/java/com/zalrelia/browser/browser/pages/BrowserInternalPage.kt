/*
 * Renders the internal page attached to a tab by dispatching on its page type to one composable
 * per type. When the tab has no internal page, it renders nothing. The script editor is the one
 * type that needs more than the context: its script id is parsed from the query string of the
 * tab's url, and without an id nothing is drawn.
 */
package com.zalrelia.browser.browser.pages

import android.util.Log
import androidx.compose.runtime.Composable
import com.zalrelia.browser.browser.pages.internal.about.BrowserAboutPage
import com.zalrelia.browser.browser.pages.internal.aboutblank.BrowserAboutBlankPage
import com.zalrelia.browser.browser.pages.internal.automation.BrowserAutomationPage
import com.zalrelia.browser.browser.pages.internal.bookmarks.BrowserBookmarksPage
import com.zalrelia.browser.browser.pages.internal.developer.BrowserDeveloperPage
import com.zalrelia.browser.browser.pages.internal.downloads.BrowserDownloadsPage
import com.zalrelia.browser.browser.pages.internal.history.BrowserHistoryPage
import com.zalrelia.browser.browser.pages.internal.newtab.BrowserNewTabPage
import com.zalrelia.browser.browser.pages.internal.pbxprofile.PBXProfilePage
import com.zalrelia.browser.browser.pages.internal.scriptbuilder.ScriptBuilderPage
import com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor.ScriptEditorPage
import com.zalrelia.browser.browser.pages.internal.settings.BrowserSettingsInternalPage
import com.zalrelia.browser.browser.pages.internal.whatsnew.BrowserWhatsNewPage

@Composable
fun BrowserInternalPage(
    context: BrowserPageContext
) {

    val page =
        context.tab.internalPage

    // The router clears internalPage to null for web tabs, so nothing is drawn for them here.
    if (page == null) return

    Log.d(
        "PBX_RENDER",
        "BrowserInternalPage rendering: tab=${context.tab.id}, page=${page.type}"
    )

    when (page.type) {

        BrowserPageType.ABOUT -> {
            BrowserAboutPage(context)
        }

        BrowserPageType.NEW_TAB -> {

            BrowserNewTabPage(
                context
            )
        }

        BrowserPageType.WHATS_NEW -> {

            BrowserWhatsNewPage(
                context
            )
        }

        BrowserPageType.SETTINGS -> {
            BrowserSettingsInternalPage(
                context
            )
        }

        BrowserPageType.AUTOMATION -> {

            BrowserAutomationPage(
                context
            )
        }

        BrowserPageType.SCRIPT_BUILDER -> {

            ScriptBuilderPage(context)

        }

        BrowserPageType.SCRIPT_EDITOR -> {

            // The id comes from tab.url rather than from the page route, which is why the router
            // writes the full editor URL into the tab.
            val scriptId =
                extractScriptId(
                    context.tab.url
                )

            if (scriptId != null) {

                ScriptEditorPage(
                    context = context,
                    scriptId = scriptId
                )

            }

        }

        BrowserPageType.HISTORY -> {

            BrowserHistoryPage(
                context
            )
        }

        BrowserPageType.DOWNLOADS -> {

            BrowserDownloadsPage(
                context
            )
        }

        BrowserPageType.BOOKMARKS -> {

            BrowserBookmarksPage(
                context
            )
        }

        BrowserPageType.DEVELOPER -> {

            BrowserDeveloperPage(
                context
            )
        }

        BrowserPageType.ABOUT_BLANK -> {

            BrowserAboutBlankPage(
                context
            )
        }
        BrowserPageType.PROFILE -> {

            PBXProfilePage(
                context = context
            )
        }
    }
}

private fun extractScriptId(
    url: String
): String? {

    val query =
        url.indexOf('?')
            .takeIf { it != -1 }
            ?.let {

                url.substring(it + 1)
            }
            ?: return null

    val idParam =
        query.split('&')
            .firstOrNull {

                it.startsWith("id=")
            }

    return idParam
        ?.substringAfter("id=")
        ?.takeIf { it.isNotBlank() }
}
