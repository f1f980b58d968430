package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Stable composable lambdas of the browser automation page, hoisted into a singleton.
 */
internal object ComposableSingletonsBrowserAutomationPage {
    /**
     * Held as one shared value, so the page reuses the same lambda instance on every
     * recomposition. The LazyItemScope receiver means this header is only emitted as an item of a
     * lazy list.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = 
      { 
androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
    androidx.compose.material3.Text(
        "Automation",
        style = MaterialTheme.typography.headlineMedium,
        
    )
    // Keeps a fixed 4 dp gap between the title and the subtitle.
    androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
    androidx.compose.material3.Text(
        "Manage your browser automations",
        style = MaterialTheme.typography.bodyMedium,
        
    )
}
 }
    
    /**
     * The RowScope receiver matches button content slots, so this label and the other Row-scoped
     * labels below are meant to sit inside a button.
     */
    val lambda2: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Build Script")
 }
    
    val lambda3: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Import Script")
 }
    
    val lambda4: @Composable LazyItemScope.() -> Unit = 
      { 
androidx.compose.material3.Text(
    "Active Automation",
    style = MaterialTheme.typography.titleMedium,
    
)
 }
    
    /**
     * Stop and Start are separate lambdas, so a caller chooses between them instead of changing
     * the label text.
     */
    val lambda5: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Stop")
 }
    
    val lambda6: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Start")
 }
    
    val lambda7: @Composable LazyItemScope.() -> Unit = 
      { 
androidx.compose.material3.Text(
    "Installed Packages",
    style = MaterialTheme.typography.titleMedium,
    
)
 }
    
    /**
     * Kept separate from lambda8 so the card body is also a single shared instance. The padding
     * sits inside the card rather than around it.
     */
    val lambda8Content: @Composable ColumnScope.() -> Unit = 
      { 
androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(16.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
    androidx.compose.material3.Text(
        "No automation packages installed",
        style = MaterialTheme.typography.bodyLarge,
    )
}
 }
    
    /**
     * The card fills the width so the empty state lines up with full-width list items.
     */
    val lambda8: @Composable LazyItemScope.() -> Unit = 
      { 
androidx.compose.material3.Card(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), content = lambda8Content)
 }
    
    /**
     * Has no receiver, so it fits slots that take a plain composable, such as a dialog title. The
     * same applies to lambda12.
     */
    val lambda9: @Composable () -> Unit = 
      { 
androidx.compose.material3.Text("Uninstall Automation?")
 }
    
    val lambda10: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Uninstall")
 }
    
    val lambda11: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Cancel")
 }
    
    /**
     * Tells the user that logging out keeps the session ID and device ID.
     */
    val lambda12: @Composable () -> Unit = 
      { 
androidx.compose.material3.Text("This will sign out this automation. Its session ID and device ID will remain unchanged.")
 }
    
    val lambda13: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Logout")
 }
    
    val lambda14: @Composable RowScope.() -> Unit = 
      { 
androidx.compose.material3.Text("Cancel")
 }
    
    /**
     * The content description is what accessibility services announce, since these icons carry no
     * visible text.
     */
    val lambda15: @Composable () -> Unit = 
      { 
androidx.compose.material3.Icon(
    imageVector = androidx.compose.material.icons.Icons.Outlined.Edit,
    contentDescription = "Edit",
    
)
 }
    
    val lambda16: @Composable () -> Unit = 
      { 
androidx.compose.material3.Icon(
    imageVector = androidx.compose.material.icons.Icons.Outlined.FileUpload,
    contentDescription = "Export",
    
)
 }
    
    val lambda17: @Composable () -> Unit = 
      { 
androidx.compose.material3.Icon(
    imageVector = androidx.compose.material.icons.Icons.Outlined.Logout,
    contentDescription = "Logout",
    
)
 }
    
    val lambda18: @Composable () -> Unit = 
      { 
androidx.compose.material3.Icon(
    imageVector = androidx.compose.material.icons.Icons.Outlined.DeleteOutline,
    contentDescription = "Uninstall",
    
)
 }
    
}
