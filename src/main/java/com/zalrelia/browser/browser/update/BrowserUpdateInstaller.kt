/*
 * Hands a downloaded APK to the system package installer. install checks that the file exists,
 * wraps it in a content URI from the FileProvider whose authority is the package name plus
 * .fileprovider, and starts an INSTALL_PACKAGE intent with read access to that URI. Each step is
 * logged under PBX_UPDATE.
 */
package com.zalrelia.browser.browser.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

class BrowserUpdateInstaller(

    private val context: Context

) {

    fun install(
        filePath: String
    ) {

        // canRequestPackageInstalls is only logged; install goes ahead whatever it returns.
        Log.d(
            "PBX_UPDATE",
            "BrowserUpdateInstaller: canRequestPackageInstalls = ${context.packageManager.canRequestPackageInstalls()}"
        )

        Log.d(
            "PBX_UPDATE",
            "BrowserUpdateInstaller: install() called"
        )

        Log.d(
            "PBX_UPDATE",
            "BrowserUpdateInstaller: filePath = $filePath"
        )

        val apkFile = File(filePath)

        Log.d(
            "PBX_UPDATE",
            "BrowserUpdateInstaller: apk exists = ${apkFile.exists()}"
        )

        Log.d("PBX_UPDATE", "BrowserUpdateInstaller: apk path = ${apkFile.absolutePath}")
        Log.d("PBX_UPDATE", "BrowserUpdateInstaller: apk size = ${apkFile.length()}")

        // A missing file ends the call after a log line, with nothing reported to the caller.
        if (!apkFile.exists()) {

            Log.e(
                "PBX_UPDATE",
                "BrowserUpdateInstaller: APK does not exist"
            )

            return
        }

        Log.d("PBX_UPDATE", "BrowserUpdateInstaller: creating FileProvider URI")

        // This call sits outside the runCatching below, so an exception from it reaches the
        // caller.
        val apkUri =
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                apkFile
            )

        Log.d(
            "PBX_UPDATE",
            "BrowserUpdateInstaller: APK URI = $apkUri"
        )

        val intent =
            Intent(
                "android.intent.action.INSTALL_PACKAGE"
            ).apply {

                setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )

                // Lets the installer activity read the content URI through this grant.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )

                // Needed to start an activity from a context that may not be an Activity.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }

        Log.d(
            "PBX_UPDATE",
            "BrowserUpdateInstaller: starting package installer"
        )

        // If the installer cannot be started, the error is logged and swallowed.
        runCatching {

            context.startActivity(
                intent
            )

            Log.d(
                "PBX_UPDATE",
                "BrowserUpdateInstaller: startActivity() succeeded"
            )

        }.onFailure { error ->

            Log.e(
                "PBX_UPDATE",
                "BrowserUpdateInstaller: INSTALL FAILED",
                error
            )
        }
    }
}
