/*
 * Reads the device's current WebView provider package, takes the major version from its
 * versionName, and grades it against a minimum supported major version. openUpdatePage calls check
 * to find the provider package. It then opens that package's Play Store page with a market link,
 * and opens the Play web URL if the first launch throws. Nothing is cached, so each call queries
 * the provider again.
 */
package com.zalrelia.browser.browser.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView

object WebViewVersionManager {
    private const val TAG = "PBX_WEBVIEW"

    const val MIN_SUPPORTED_MAJOR_VERSION = 124

    enum class Status {
        SUPPORTED,
        UPDATE_RECOMMENDED,
        UPDATE_REQUIRED,
        UNAVAILABLE,
    }

    data class Info(
        val packageName: String?,
        val versionName: String?,
        val majorVersion: Int?,
        val longVersionCode: Long?,
        val status: Status,
    )

    fun check(context: Context): Info {
        /**
         * A thrown failure is logged and treated like having no provider. check then returns
         * UNAVAILABLE instead of propagating the exception.
         */
        val pkg = runCatching { WebView.getCurrentWebViewPackage() }
            .onFailure { Log.e(TAG, "Unable to get WebView package.", it) }
            .getOrNull()

        if (pkg == null) {
            return Info(
                packageName = null,
                versionName = null,
                majorVersion = null,
                longVersionCode = null,
                status = Status.UNAVAILABLE,
            )
        }

        val versionName = pkg.versionName
        /**
         * Only the text before the first dot is parsed, and a name with no dot is parsed whole. A
         * null name or a non-numeric prefix yields null, which maps to UNAVAILABLE.
         */
        val major = versionName
            ?.substringBefore(".")
            ?.toIntOrNull()

        // PackageInfo.longVersionCode requires API 28+.
        val longVersionCode: Long? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkg.longVersionCode
            } else {
                null
            }

        val status = when {
            major == null -> Status.UNAVAILABLE
            major < MIN_SUPPORTED_MAJOR_VERSION -> Status.UPDATE_REQUIRED
            else -> Status.SUPPORTED
        }

        return Info(
            packageName = pkg.packageName,
            versionName = versionName,
            majorVersion = major,
            longVersionCode = longVersionCode,
            status = status,
        )
    }

    /**
     * Open the Play Store page for the *current* WebView provider.
     * This avoids hard-coding provider package names.
     *
     * Returns true if an intent was launched successfully.
     */
    fun openUpdatePage(context: Context): Boolean {
        // Returns false without launching anything when no provider package is found.
        val providerPackage = check(context).packageName ?: return false

        // Prefer market:// for Play Store app, fallback to https Play web URL.
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$providerPackage"),
        ).apply {
            // NEW_TASK lets startActivity succeed when the given context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Any Throwable from the market launch, such as having no app that handles market links,
        // falls through to the web URL.
        return try {
            context.startActivity(market)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Play Store app unavailable.", t)

            val web = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$providerPackage"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                context.startActivity(web)
                true
            } catch (t2: Throwable) {
                Log.e(TAG, "Unable to open WebView update page.", t2)
                // false is returned only when both the market launch and the web launch have
                // thrown.
                false
            }
        }
    }
}
