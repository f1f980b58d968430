package com.zalrelia.browser.browser.navigation

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.browser.pages.BrowserPageManager
import com.zalrelia.browser.browser.pages.internal.settings.BrowserSettingsPageManager
import com.zalrelia.browser.browser.tab.BrowserTab
import com.zalrelia.browser.common.UrlHelper
import com.zalrelia.browser.ui.components.addressbar.AddressBarState
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarState
import java.net.URI

object BrowserRouter {

    private const val DEFAULT_MARKETPLACE_URL = "https://store.example/marketplace.html"

    /**
     * Read again on every access, so a changed "pbx.marketplace.url" system property takes effect
     * on the next use; when the property is unset, the default URL is used.
     */
    private val MARKETPLACE_URL: String
        get() = System.getProperty("pbx.marketplace.url") ?: DEFAULT_MARKETPLACE_URL

    /**
     * True when the url has the marketplace page's scheme, host and port.
     */
    fun isMarketplaceOrigin(url: String): Boolean {
        return runCatching {
            val page = URI(url.trim())
            val marketplace = URI(MARKETPLACE_URL)
            page.scheme.equals(marketplace.scheme, ignoreCase = true) &&
                page.host.equals(marketplace.host, ignoreCase = true) &&
                page.port == marketplace.port
        }.getOrDefault(false)
    }

    fun navigate(tabId: String, url: String) {
        println("PBX ROUTER: navigate tab=$tabId url=$url")
        // Internal is tested before about, though the two prefixes cannot both match; any URL with
        // neither prefix, including an empty one, is treated as web.
        when {
            isInternal(url) -> {

                println("PBX ROUTER: INTERNAL")
                navigateInternal(tabId, url)
            }

            isAbout(url) -> {

                println("PBX ROUTER: ABOUT")
                navigateAbout(tabId, url)
            }

            else -> {

                println("PBX ROUTER: WEB")
                navigateWeb(tabId, url)
            }

        }

    }


    private fun navigateWeb(tabId: String, url: String) {

        val tab =
            BrowserManager.findTab(tabId)

        // Clearing internalPage first stops the tab from drawing an internal page over the web
        // load; if no tab is found, loadWebUrl is still called with the id.
        tab?.internalPage = null

        BrowserManager.loadWebUrl(
            tabId = tabId,
            url = UrlHelper.normalize(url)
        )

    }


    private fun navigateInternal(tabId: String, url: String) {

        println("PBX ROUTER: navigateInternal url=$url")

        when {

            url.startsWith("pbx://script-editor") -> {

                navigateScriptEditor(tabId, url)
            }
            url == "pbx://marketplace" -> {

                navigateMarketplace(tabId, url)
            }

            else -> {

                val settingsRoute =
                    BrowserSettingsPageManager.isSettingsRoute(url)

                println("PBX ROUTER: isSettingsRoute=$settingsRoute")

                if (settingsRoute) {

                    println("PBX ROUTER: navigating SETTINGS")
                    navigateSettings(tabId, url)
                } else {

                    println("PBX ROUTER: standard PBX page")
                    openOrBlank(tabId, url)
                }

            }
        }

    }

    private fun navigateScriptEditor(
        tabId: String,
        url: String
    ) {

        println(
            "PBX SCRIPT EDITOR: navigate url=$url"
        )

        val scriptId =
            url.substringAfter(
                "id=",
                missingDelimiterValue = ""
            ).substringBefore("&").trim()

        println(
            "PBX SCRIPT EDITOR: scriptId=$scriptId"
        )

        if (scriptId.isBlank()) {

            println(
                "PBX SCRIPT EDITOR: missing script id"
            )

            return
        }

        // The page is looked up by the bare route rather than the full URL, so every script id
        // shares one registered page entry.
        val page =
            BrowserPageManager.findPage(
                "pbx://script-editor"
            )

        if (page == null) {

            println(
                "PBX SCRIPT EDITOR: page not found"
            )

            return
        }

        BrowserManager.openInternalPage(
            tabId = tabId,
            page = page
        )

        val tab =
            BrowserManager.findTab(tabId)

        // After the page is opened, the page's route and the tab url are replaced with the full
        // URL, id included. internalPage?.copy leaves a null page as null. BrowserInternalPage
        // reads the script id back from tab.url, so without this.url = url the editor has no id to
        // render.
        tab?.apply {

            internalPage =
                internalPage?.copy(
                    route = url
                )
            this.url = url
            title   = "Script Editor"
            toolbar = toolbar.copy(
                addressBarState = toolbar.addressBarState.copy(
                    text = url
                )
            )
        }

        println(
            "PBX SCRIPT EDITOR: opened scriptId=$scriptId"
        )
    }

    private fun navigateSettings(
        tabId: String,
        url: String
    ) {

        println(
            "PBX SETTINGS: navigateSettings url=$url"
        )

        when {

            // The root URL opens like any registered page; only subpages need the two-step open
            // below.
            BrowserSettingsPageManager.isRoot(url) -> {

                println(
                    "PBX SETTINGS: ROOT"
                )

                openOrBlank(
                    tabId,
                    url
                )
            }

            else -> {

                println(
                    "PBX SETTINGS: SUBPAGE"
                )

                // Yields the subpage route string. When the URL is not a known settings subpage it
                // yields null, and nothing is opened.
                val subpageRoute =
                    BrowserSettingsPageManager.findPage(
                        url
                    )

                println(
                    "PBX SETTINGS: findPage=$subpageRoute"
                )

                if (subpageRoute == null) {

                    println(
                        "PBX SETTINGS: PAGE NOT FOUND"
                    )

                    return
                }

                val settingsRoot =
                    BrowserPageManager.findPage(
                        "pbx://settings"
                    )

                println(
                    "PBX SETTINGS: settingsRoot=$settingsRoot"
                )

                if (settingsRoot == null) {

                    println(
                        "PBX SETTINGS: ROOT PAGE NOT FOUND"
                    )

                    return
                }

                // The settings root page is opened first, and its route is then overwritten with
                // the subpage route, so the tab keeps the SETTINGS page type while route carries
                // the subpage. The rewrite must come after openPage because it copies whatever
                // internalPage the open left on the tab.
                openPage(
                    tabId,
                    settingsRoot
                )
                println(
                    "PBX SETTINGS: root opened"
                )
                val tab =
                    BrowserManager.findTab(tabId)

                tab?.apply {

                    println(
                        "PBX SETTINGS: BEFORE internalPage=${tab.internalPage}"
                    )

                    internalPage =
                        internalPage?.copy(
                            route = subpageRoute
                        )

                    println(
                        "PBX SETTINGS: AFTER internalPage=${tab.internalPage}"
                    )
                }
            }
        }
    }

    private fun navigateMarketplace(
        tabId: String,
        url: String
    ) {

        println(
            "PBX MARKETPLACE: opening $url"
        )

        val tab =
            BrowserManager.findTab(tabId)

        // Without a tab there is nothing to update, so nothing is loaded.
        if (tab == null) {

            println(
                "PBX MARKETPLACE: tab not found tabId=$tabId"
            )

            return
        }

        tab.apply {

            // Restore web page
            internalPage = null

            BrowserManager.loadWebUrl(

                tabId = tabId,

                url =
                MARKETPLACE_URL

            )

            this.url = MARKETPLACE_URL

            title   = "Marketplace"

            toolbar = toolbar.copy(

                addressBarState =
                    toolbar.addressBarState.copy(

                        text =
                        MARKETPLACE_URL

                    )
            )
        }

        println(
            "PBX MARKETPLACE: loaded $MARKETPLACE_URL"
        )
    }

    private fun navigateAbout(
        tabId: String,
        url: String
    ) {

        // About URLs use the same lookup as plain internal pages, so an unregistered "about:" URL
        // opens the blank page.
        openOrBlank(tabId, url)
    }

    private fun openPage(
        tabId: String,
        page: BrowserPage
    ) {

        BrowserManager.openInternalPage(
            tabId,
            page
        )
    }

    private fun openOrBlank(
        tabId: String,
        url: String
    ) {

        // Falls back to the "about:blank" page when the URL is not registered; if that page is
        // missing too, the call does nothing.
        val page = BrowserPageManager.findPage(url)
            ?: BrowserPageManager.findPage("about:blank") ?: return

        openPage(tabId, page)
    }

    fun isInternal(url: String): Boolean = url.startsWith("pbx://")
    fun isAbout(url: String): Boolean = url.startsWith("about:")
    /**
     * The complement of the two prefix checks, matching the else branch of navigate.
     */
    fun isWeb(url: String): Boolean =
        !isInternal(url) && !isAbout(url)

}
