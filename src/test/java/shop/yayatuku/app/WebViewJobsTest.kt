/*
 * Checks the jobs MainActivity's WebView takes on once the site has loaded. These are routing
 * links to other apps or to the APK download, page progress, errors and retries, pull-to-reload,
 * the file chooser, back navigation, site files served from assets, the JavaScript bridge, and
 * state across pause and recreation. Each test serves a config with HOME and waits for it to load.
 * It then calls the WebView clients, touch handling or bridge methods directly, as the engine
 * would, and reads the results from the activity's views and Robolectric's WebView shadow.
 */
package shop.yayatuku.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.Button
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest : ServedTest() {
    private fun launchSite() = run { config("home_url" to HOME); launchAndLoad(HOME) }
    /**
     * Builds a dynamic proxy of the interface whose every method returns answer(args). A null args
     * array, as passed for no-argument methods, becomes an empty one.
     */
    private fun <T> proxy(type: Class<T>, answer: (Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> answer(args ?: arrayOf()) })
    /**
     * A host-lookup error, the way the engine reports a page that could not be reached.
     */
    private val failure = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun linksOpenOutsideUnlessOnTheSiteAndApkLinksDownload() {
        val a = launchSite().get()
        val client = a.web().webViewClient
        // Non-web schemes go to an outside activity with the address unchanged.
        for (url in listOf("mailto:a@shop.example", "sms:10086", "weixin://dl/chat", "alipays://platformapi/startapp")) {
            assertTrue(client.shouldOverrideUrlLoading(a.view(), request(url)))
            assertEquals(url, shadowOf(a).nextStartedActivity.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(a.view(), request("intent://scan#Intent;scheme=zxing;action=shop.SCAN;end")))
        assertEquals("shop.SCAN", shadowOf(a).nextStartedActivity.action)
        // This intent names this app's own component and flag bits 0x3. The started intent must
        // lose the component and those flags, and gain CATEGORY_BROWSABLE.
        client.shouldOverrideUrlLoading(a.view(), request("intent:content://shop.yayatuku.app.fileprovider/x#Intent;component=shop.yayatuku.app/.MainActivity;launchFlags=0x3;end"))
        shadowOf(a).nextStartedActivity.let { assertNull(it.component); assertEquals(0, it.flags and 3); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)) }
        // checkActivities(true) makes starting an unresolvable intent fail, so the app's no-app
        // toast shows; it is turned off again afterwards.
        shadowOf(a.application).checkActivities(true)
        client.shouldOverrideUrlLoading(a.view(), request("intent://scan#Intent;scheme=zxing;action=shop.SCAN;end"))
        assertEquals("未找到可打开该链接的应用", ShadowToast.getTextOfLatestToast())
        shadowOf(a.application).checkActivities(false)

        // An https address ending in .apk is downloaded, even on the site, instead of being
        // loaded.
        assertTrue(client.shouldOverrideUrlLoading(a.view(), request("https://shop.example/app.apk")))
        assertTrue(a.shown(R.id.downloadOverlay))
        waitUntil { !a.shown(R.id.downloadOverlay) }
        // Without .apk in the address, the APK mime type alone still starts the APK download.
        a.web().downloadListener.onDownloadStart("https://cdn.example/get?id=1", "", "", "application/vnd.android.package-archive", 0)
        assertTrue(a.shown(R.id.downloadOverlay))
        waitUntil { !a.shown(R.id.downloadOverlay) }
        // Any other download goes to an outside activity.
        a.web().downloadListener.onDownloadStart("https://cdn.example/a.pdf", "", "", "application/pdf", 0)
        assertEquals("https://cdn.example/a.pdf", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun pageStatusShowsProgressErrorsAndRetries() {
        val a = launchSite().get()
        val client = a.web().webViewClient
        val retry = a.findViewById<Button>(R.id.retryButton)
        client.onPageStarted(a.view(), HOME, null)
        // 350 ms after the page starts, the progress bar is showing.
        looper.idleFor(Duration.ofMillis(350))
        assertTrue(a.shown(R.id.progressBar))
        client.onPageFinished(a.view(), HOME)
        assertFalse(a.shown(R.id.progressBar))
        assertTrue(retry.isEnabled)

        // A failed subresource leaves the page in place and shows no error.
        client.onReceivedError(a.view(), request("https://shop.example/a.js", mainFrame = false), failure)
        assertFalse(a.shown(R.id.errorView))
        // An HTTP error on the main frame shows the error view.
        client.onReceivedHttpError(a.view(), request(HOME), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null))
        assertTrue(a.shown(R.id.errorView))
        // Each retry reloads HOME although another page was loaded, and it disables the button
        // until the attempt ends.
        for (attempt in 1..3) {
            assertFalse(a.shown(R.id.errorHint))
            a.view().loadUrl("https://shop.example/other")
            retry.performClick()
            assertFalse(retry.isEnabled)
            assertEquals(HOME, a.web().lastLoadedUrl)
            client.onPageStarted(a.view(), HOME, null)
            if (attempt < 3) client.onReceivedError(a.view(), request(HOME), failure)
            else looper.idleFor(Duration.ofSeconds(30)) // not finished: stopped as a failure
            assertTrue(a.shown(R.id.errorView))
        }
        // The hint only appears after the third failed attempt.
        assertTrue(a.shown(R.id.errorHint))

        client.onPageStarted(a.view(), HOME, null)
        client.onPageFinished(a.view(), HOME)
        // A page that finishes hides the error view again.
        assertFalse(a.shown(R.id.errorView))
        setInternet(false)
        // Without internet, retry shows the error view instead of loading.
        retry.performClick()
        assertTrue(a.shown(R.id.errorView))
    }

    @Test
    fun pullDownAtTheTopReloads() {
        val a = launchSite().get()
        // The page's scroll position comes back from evaluateJavascript as a quoted string: 120
        // blocks the reload, while 0 allows it.
        for ((scroll, reloads) in listOf("\"120\"" to 0, "\"0\"" to 1)) {
            val t = SystemClock.uptimeMillis()
            a.view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            // The touch down asks the page for its scroll position, and the test answers through
            // the last JavaScript callback.
            a.web().lastEvaluatedJavascriptCallback.onReceiveValue(scroll)
            // The move is 120 dp down (density × 120 pixels), far enough to count as a pull.
            a.view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120f, 100f + a.resources.displayMetrics.density * 120, 0))
            assertEquals(reloads, a.web().reloadInvocations)
        }
    }

    @Test
    fun fileChooserHandsTheChosenFileToThePage() {
        val a = launchSite().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chosen = arrayOfNulls<Array<Uri>?>(2)
        val first = ValueCallback<Array<Uri>> { chosen[0] = it ?: arrayOf() }
        assertTrue(a.web().webChromeClient.onShowFileChooser(a.view(), first, params))
        // Opening a second chooser while the first is pending cancels the first with an empty
        // array.
        assertTrue(a.web().webChromeClient.onShowFileChooser(a.view(), { chosen[1] = it }, params))
        assertArrayEquals(arrayOf(), chosen[0])
        val started = shadowOf(a).nextStartedActivityForResult
        // 1001 is the request code the activity uses for the chooser.
        assertEquals(1001, started.requestCode)
        val photo = Uri.parse("content://media/photo/1")
        // the engine's part: FileChooserParams.parseResult asks the WebView provider
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { args -> arrayOf((args[1] as Intent).data) }
        // The provider is set by reflection and cleared in finally, so later tests don't see it.
        setStaticField(WebViewFactory::class.java, "sProviderInstance", proxy(WebViewFactoryProvider::class.java) { statics })
        try {
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        } finally {
            setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        }
        assertArrayEquals(arrayOf(photo), chosen[1])
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesBackInThePageThenAsksTwiceBeforeClosing() {
        val a = launchSite().get()
        looper.idleFor(Duration.ofSeconds(3)) // the clock starts near zero here, not at a date
        a.web().setCanGoBack(true)
        // When there is history, back goes back within the page.
        a.onBackPressed()
        assertEquals(1, a.web().goBackInvocations)
        a.web().setCanGoBack(false)
        a.onBackPressed()
        // The first back press without history only warns.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // After 2.1 s the warning has lapsed, so the next press warns again, and only a second
        // press within the window finishes the activity.
        looper.idleFor(Duration.ofMillis(2100))
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun siteFilesAreServedFromAssets() {
        val a = launchSite().get()
        val client = a.web().webViewClient
        fun intercept(url: String, method: String = "GET") = client.shouldInterceptRequest(a.view(), request(url, method))
        // The query string is ignored when matching a site file, and the extension picks the mime
        // type.
        assertEquals("image/png", intercept("https://shop.example/img/logo.png?v=3")!!.mimeType)
        assertEquals("text/css", intercept("https://shop.example/build/app.css")!!.mimeType)
        // Subdomains of the site host are served from the same files.
        assertEquals("application/javascript", intercept("https://m.shop.example/build/app.js")!!.mimeType)
        assertEquals("font/woff2", intercept("https://shop.example/build/app.woff2")!!.mimeType)
        assertEquals("app();\n", intercept("https://shop.example/build/app.js")!!.data.reader().readText())
        // Other hosts, non-GET requests and files absent from assets get null, so the engine loads
        // them itself.
        assertNull(intercept("https://other.example/build/app.css"))
        assertNull(intercept("https://shop.example/build/app.css", "POST"))
        assertNull(intercept("https://shop.example/build/none.js"))
    }

    @Test
    fun javascriptBridgeGivesTheVersionAndReloadsHome() {
        val a = launchSite().get()
        // The bridge is registered under the empty name.
        val bridge = a.web().getJavascriptInterface("")
        // Its methods are called by reflection, as the page would call them through JavaScript.
        assertEquals("1.1.6", bridge.javaClass.getMethod("getVersion").invoke(bridge))
        a.view().loadUrl("https://shop.example/cart")
        bridge.javaClass.getMethod("reload").invoke(bridge)
        // The reload only happens once the main looper runs, so the test idles the looper before
        // checking.
        looper.idle()
        assertEquals(HOME, a.web().lastLoadedUrl)
    }

    @Test
    fun stateIsRestoredWithoutSplashAndTheWebViewFollowsTheActivity() {
        val c = launchSite()
        c.pause()
        // Pause and resume are passed on to the WebView.
        assertTrue(c.get().web().wasOnPauseCalled())
        c.resume()
        assertTrue(c.get().web().wasOnResumeCalled())
        val old = c.get()
        // This history entry shows whether the WebView's saved state carries over to the recreated
        // activity.
        old.web().pushEntryToHistory("https://shop.example/item/7")
        config("home_url" to "https://shop.example/v2")
        c.recreate()
        // Recreation destroys the old activity's WebView.
        assertTrue(old.web().wasDestroyCalled())
        // A restored activity skips the splash.
        assertFalse(c.get().shown(R.id.splashOverlay))
        val history = c.get().view().copyBackForwardList()
        assertEquals("https://shop.example/item/7", history.getItemAtIndex(0).url)
        // The recreated activity still fetches the config again and loads the new home.
        waitUntil { c.get().web().lastLoadedUrl == "https://shop.example/v2" }
    }
}
