/*
 * Converts an entry into a sidebar item, marked selected when its route exactly equals
 * currentRoute.
 */
package com.zalrelia.browser.browser.pages

import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarItem

fun BrowserSidebarEntry.toItem(currentRoute: String?) = BrowserSidebarItem(id = id, route = route, title = title, subtitle = subtitle, icon = icon, badge = badge, selected = route == currentRoute, enabled = enabled)
