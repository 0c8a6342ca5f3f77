package shop.yayatuku.app

import android.webkit.WebView
import configserver.ConfigServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command: MainActivity under Robolectric against the stand-in serving stubs/sample. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = ConfigServer(File("stubs/sample"))
        try {
            setInternet(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
            waitUntil { webView.lastLoadedUrl?.startsWith("https://") == true }
            println("MainActivity started; its WebView loaded ${webView.lastLoadedUrl}")
        } finally {
            server.stop()
        }
    }
}
