/*
 * Supplies two read-only JavaScript snippets that a caller can evaluate in a loaded page; each
 * yields a JSON string describing how the page sees the device. One reports identity and width
 * values; the other adds heights, the visual viewport and fixed CSS media query results.
 * trimIndent strips the shared leading indentation from each raw string.
 */
package com.zalrelia.browser.browser.engine.environment

object BrowserPageEnvironment {

    /**
     * A bare expression, so evaluating it yields the JSON string directly; mobile and uaPlatform
     * become null where navigator.userAgentData is absent.
     */
    fun identityScript(): String {

        return """
            JSON.stringify({

                userAgent:
                    navigator.userAgent,

                platform:
                    navigator.platform,

                mobile:
                    navigator.userAgentData
                        ? navigator.userAgentData.mobile
                        : null,

                uaPlatform:
                    navigator.userAgentData
                        ? navigator.userAgentData.platform
                        : null,

                innerWidth:
                    window.innerWidth,

                outerWidth:
                    window.outerWidth,

                screenWidth:
                    screen.width,

                clientWidth:
                    document.documentElement.clientWidth,

                devicePixelRatio:
                    window.devicePixelRatio,

                maxTouchPoints:
                    navigator.maxTouchPoints

            })
        """.trimIndent()
    }

    /**
     * The immediately invoked arrow function keeps the const bindings local, so repeated
     * evaluation in one page does not redeclare them. Each query becomes a key in media mapped to
     * its matchMedia boolean; a 412-pixel-wide window gives true for (max-width: 600px) and false
     * for (min-width: 768px).
     */
    fun viewportScript(): String {

        return """
            (() => {

                const queries = [

                    "(max-width: 600px)",
                    "(max-width: 767px)",
                    "(max-width: 1000px)",

                    "(min-width: 768px)",
                    "(min-width: 1000px)",

                    "(pointer: coarse)",
                    "(pointer: fine)",

                    "(hover: none)",
                    "(hover: hover)",

                    "(any-pointer: coarse)",
                    "(any-pointer: fine)",

                    "(any-hover: none)",
                    "(any-hover: hover)"

                ];

                const media = {};

                for (const query of queries) {

                    media[query] =
                        window.matchMedia(query).matches;

                }

                return JSON.stringify({

                    innerWidth:
                        window.innerWidth,

                    innerHeight:
                        window.innerHeight,

                    outerWidth:
                        window.outerWidth,

                    outerHeight:
                        window.outerHeight,

                    clientWidth:
                        document.documentElement.clientWidth,

                    clientHeight:
                        document.documentElement.clientHeight,

                    screenWidth:
                        screen.width,

                    screenHeight:
                        screen.height,

                    visualViewportWidth:
                        window.visualViewport
                            ? window.visualViewport.width
                            : null,

                    visualViewportHeight:
                        window.visualViewport
                            ? window.visualViewport.height
                            : null,

                    devicePixelRatio:
                        window.devicePixelRatio,

                    media:
                        media

                });

            })()
        """.trimIndent()
    }

}
