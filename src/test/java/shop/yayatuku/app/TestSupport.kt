package shop.yayatuku.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import configserver.ConfigServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

const val HOME = "https://shop.example/"

/** Gives the active network internet, or takes it away: by default it has no capabilities. */
fun setInternet(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Idles the main looper until [done] holds, while the app's background thread works. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** A request as the WebView engine hands it to the app's WebViewClient. */
fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
fun MainActivity.view() = findViewById<WebView>(R.id.webView)
fun MainActivity.web() = shadowOf(view())
fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Tests on a device with internet, with the config server stand-in serving a temporary folder. */
abstract class ServedTest {
    @get:Rule val folder = TemporaryFolder()
    lateinit var server: ConfigServer
    val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun startServer() { setInternet(true); server = ConfigServer(folder.root) }
    @After fun stopServer() = server.stop()

    fun serve(path: String, bytes: ByteArray) =
        File(folder.root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    fun config(vararg fields: Pair<String, Any>) =
        serve("api/app/config", JSONObject(mapOf(*fields)).toString().toByteArray())
    fun launchAndLoad(home: String) = launch().also { c -> waitUntil { c.get().web().lastLoadedUrl == home } }
}
