/*
 * Names the input kinds that a command property can declare for its value.
 */
package com.zalrelia.browser.automation.builder.command

enum class CommandPropertyType {
    TEXT,
    MULTILINE_TEXT,
    NUMBER,
    BOOLEAN,
    SELECT,
    URL,
    SELECTOR,
    KEY,
    JSON,
    HEADERS
}
