/*
 * Holds the fixed UI pieces of the browser automation page: headers, section titles, button
 * labels, dialog texts and icons. Each is a composable lambda held in a val of a single object, so
 * every caller that passes the same val gets the same lambda instance. The receiver type of each
 * lambda decides where it fits: LazyItemScope ones go into lazy list items, RowScope ones into
 * button content, and receiverless ones into plain composable slots. None of them take parameters
 * or read state, so what they draw depends only on the current MaterialTheme.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stable composable lambdas of the browser automation page, hoisted into a singleton.
 */
internal object ComposableSingletonsBrowserAutomationPage {
    /**
     * Stacks the page title above a subtitle. The 4 dp spacer is the only gap between them,
     * because the Column uses Arrangement.Top with no spacing of its own.
     */
    val automationHeader: @Composable LazyItemScope.() -> Unit = 
      { 
Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text(
        "Automation",
        style = MaterialTheme.typography.headlineMedium,
        
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        "Manage your browser automations",
        style = MaterialTheme.typography.bodyMedium,
        
    )
}
 }
    
    /**
     * Uses a RowScope receiver so it can be passed as the content of a Material3 button, whose
     * content lambda has that receiver. The other RowScope labels below follow the same rule.
     */
    val buildScriptButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Build Script")
 }
    
    val importScriptButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Import Script")
 }
    
    val activeAutomationTitle: @Composable LazyItemScope.() -> Unit = 
      { 
Text(
    "Active Automation",
    style = MaterialTheme.typography.titleMedium,
    
)
 }
    
    val stopButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Stop")
 }
    
    val startButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Start")
 }
    
    val installedPackagesTitle: @Composable LazyItemScope.() -> Unit = 
      { 
Text(
    "Installed Packages",
    style = MaterialTheme.typography.titleMedium,
    
)
 }
    
    /**
     * Kept separate from emptyPackagesCard so the card body is also a single shared instance. The
     * padding sits inside the card rather than around it.
     */
    val emptyPackagesCardContent: @Composable ColumnScope.() -> Unit = 
      { 
Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text(
        "No automation packages installed",
        style = MaterialTheme.typography.bodyLarge,
    )
}
 }
    
    /**
     * Passes the shared body as the card's content, so the padded message is all the card holds.
     * fillMaxWidth makes the card span the width of its list item.
     */
    val emptyPackagesCard: @Composable LazyItemScope.() -> Unit = 
      { 
Card(modifier = Modifier.fillMaxWidth(), content = emptyPackagesCardContent)
 }
    
    /**
     * Has no receiver, so it fits slots that take a plain composable, such as a dialog title. The
     * same applies to logoutDialogText.
     */
    val uninstallDialogTitle: @Composable () -> Unit = 
      { 
Text("Uninstall Automation?")
 }
    
    val uninstallButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Uninstall")
 }
    
    val uninstallCancelButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Cancel")
 }
    
    val logoutDialogText: @Composable () -> Unit = 
      { 
Text("This will sign out this automation. Its session ID and device ID will remain unchanged.")
 }
    
    val logoutButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Logout")
 }
    
    /**
     * Kept as its own val rather than reusing uninstallCancelButtonLabel, even though both show
     * the same text. This lets each dialog change its cancel label without affecting the other.
     */
    val logoutCancelButtonLabel: @Composable RowScope.() -> Unit = 
      { 
Text("Cancel")
 }
    
    /**
     * Each icon sets a contentDescription, so accessibility services announce the action the icon
     * stands for. The three icons below do the same.
     */
    val editIcon: @Composable () -> Unit = 
      { 
Icon(
    imageVector = Icons.Outlined.Edit,
    contentDescription = "Edit",
    
)
 }
    
    val exportIcon: @Composable () -> Unit = 
      { 
Icon(
    imageVector = Icons.Outlined.FileUpload,
    contentDescription = "Export",
    
)
 }
    
    val logoutIcon: @Composable () -> Unit = 
      { 
Icon(
    imageVector = Icons.Outlined.Logout,
    contentDescription = "Logout",
    
)
 }
    
    val uninstallIcon: @Composable () -> Unit = 
      { 
Icon(
    imageVector = Icons.Outlined.DeleteOutline,
    contentDescription = "Uninstall",
    
)
 }
    
}
