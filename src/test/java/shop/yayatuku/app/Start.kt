package shop.yayatuku.app

import configserver.ConfigServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: MainActivity under Robolectric against the stand-in serving stubs/sample. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = ConfigServer(File("stubs/sample"))
        try {
            setInternet(true)
            val webView = launch().get().web()
            // waitUntil throws "timed out" after ten seconds; a null URL before any load counts as
            // not yet done.
            waitUntil { webView.lastLoadedUrl?.startsWith("https://") == true }
            println("MainActivity started; its WebView loaded ${webView.lastLoadedUrl}")
        } finally {
            server.stop()
        }
    }
}
