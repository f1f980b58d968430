// Plain stand-in for the WebView's web storage (android.webkit.WebStorage), not the renderer's own:
// Robolectric's WebView never answers WebStorage, so this Robolectric shadow holds the origins and
// their usage itself and answers the app's calls from what it holds. The start command and the tests
// that clear site data run with it (@Config(shadows = [WebStorageStubs::class])).
package com.zalrelia.browser.stubs

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebStorage
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(WebStorage::class)
class WebStorageStubs {
    @Implementation
    fun getOrigins(callback: ValueCallback<Map<*, *>>) =
        callback.onReceiveValue(usage.mapValues { (origin, bytes) -> origin(origin, bytes) })

    @Implementation
    fun getUsageForOrigin(origin: String, callback: ValueCallback<Long>) = callback.onReceiveValue(usage[key(origin)] ?: 0L)

    @Implementation
    fun deleteOrigin(origin: String) {
        usage.remove(key(origin))
    }

    companion object {
        /** Bytes stored per origin (`scheme://host[:port]`), as the pages a test plays would have left them. */
        val usage = ConcurrentHashMap<String, Long>()

        @JvmStatic
        @Implementation
        fun getInstance(): WebStorage = ReflectionHelpers.callConstructor(WebStorage::class.java)

        /** The WebView keys storage by origin, so a path such as the trailing "/" is not part of it. */
        private fun key(url: String): String = Uri.parse(url).let { "${it.scheme}://${it.authority}" }

        private fun origin(origin: String, bytes: Long): WebStorage.Origin = ReflectionHelpers.callConstructor(
            WebStorage.Origin::class.java,
            ClassParameter.from(String::class.java, origin),
            ClassParameter.from(Long::class.javaPrimitiveType, Long.MAX_VALUE),
            ClassParameter.from(Long::class.javaPrimitiveType, bytes),
        )
    }
}
