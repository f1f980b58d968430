/*
 * Bottom bar entries, each with a display title, an emoji or symbol icon and an optional page
 * address. The declaration order sets each entry's ordinal and the order that values() returns.
 */
package com.zalrelia.browser.ui.components.bottombar

enum class BrowserBottomBarItem(
    val title: String,
    val icon: String,
    val url: String? = null
) {
    /**
     * This is the only entry whose url stays null. The other eight each name a page under the same
     * base domain.
     */
    AUTOMATION(
        title = "Automation",
        icon = "🤖"
    ),
    PBX_SM_DASHBOARD(
        title = "SM Dashboard",
        icon = "📊",
        url = "https://smdashboard.suite.example/"
    ),
    CHAT_APP(
        title = "Chat App",
        icon = "💬",
        url = "https://chat.suite.example/"
    ),
    CRYPTO(
        title = "Crypto",
        icon = "₿",
        url = "https://crypto.suite.example/"
    ),
    PBX_SMM_PANEL(
        title = "SMM Panel",
        icon = "📣",
        url = "https://smmpanel.suite.example/"
    ),
    SHOPPING(
        title = "Shopping",
        icon = "🛒",
        url = "https://shop.suite.example/"
    ),
    TTS(
        title = "TTS",
        icon = "🔊",
        url = "https://tts.suite.example/"
    ),
    IMAGE_GENERATOR(
        title = "Image",
        icon = "🖼️",
        url = "https://image.suite.example/"
    ),
    VIDEO_GENERATOR(
        title = "Video",
        icon = "🎬",
        url = "https://video.suite.example/"
    )
}
