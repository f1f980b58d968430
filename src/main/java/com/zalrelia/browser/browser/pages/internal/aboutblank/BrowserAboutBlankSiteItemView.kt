/*
 * Shows one site entry on the about:blank page as a full-width column with the title above its
 * URL; tapping it asks BrowserRouter to load that URL in the tab owning this page context.
 */
package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserAboutBlankSiteItemView(
  context: BrowserPageContext,
  title: String,
  url: String,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clickable { BrowserRouter.navigate(context.tab.id, url) }
      .padding(12.dp)
  ) {
    Text(text = title)
    Text(text = url)
  }
}
