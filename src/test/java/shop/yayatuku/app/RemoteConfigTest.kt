/*
 * Drives MainActivity against ConfigServer, served by ServedTest from a temporary folder, to check
 * what the remote config controls: the home address and site host, the splash, the cache version,
 * refetching on resume, retries of failed fetches, and the update prompt with its APK download.
 * Each test writes the config JSON with config before launching. Fetches and downloads finish off
 * the main thread, so the tests alternate looper idling with waitUntil. Settings that outlast a
 * launch, such as the cached splash or the quiet-for-a-day choice, are checked by launching a
 * further activity in the same test.
 */
package shop.yayatuku.app

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest : ServedTest() {
    /**
     * The main looper reports Duration.ZERO when its queue is empty, so any other value means a
     * delayed task such as a retry is waiting.
     */
    private fun retryScheduled() = looper.nextScheduledTaskTime != Duration.ZERO
    /**
     * Writes the new config and keeps the activity paused for 31 minutes of looper time before
     * resuming, past the half hour the test name gives. It then waits for the WebView to load the
     * new home.
     */
    private fun fetchAgain(c: ActivityController<MainActivity>, home: String) {
        config("home_url" to home)
        c.pause()
        looper.idleFor(Duration.ofMinutes(31))
        c.resume()
        waitUntil { c.get().web().lastLoadedUrl == home }
    }

    @Test
    fun configLoadsHomeAndMakesItsHostTheSite() {
        config("home_url" to HOME)
        val a = launchAndLoad(HOME).get()
        val client = a.web().webViewClient
        // m.shop.example stays in the WebView although only shop.example was configured, so
        // subdomains of the home host count as the site.
        assertFalse(client.shouldOverrideUrlLoading(a.view(), request("https://m.shop.example/item")))
        // A foreign host is overridden and handed to an outside activity, whose data keeps that
        // host.
        assertTrue(client.shouldOverrideUrlLoading(a.view(), request("https://other.example/")))
        assertEquals("other.example", shadowOf(a).nextStartedActivity.data!!.host)
    }

    @Test
    fun splashSettingsAndCacheVersionApplyOnNextLaunch() {
        serve("splash.png", File("stubs/sample/splash.png").readBytes())
        config("home_url" to HOME, "splash_seconds" to 5, "cache_version" to 1,
            "splash_url" to "https://config.example/splash.png")
        val first = launchAndLoad(HOME).get()
        // The image is saved in the background as filesDir/splash_cache; cache version 1 on a
        // first launch clears nothing.
        waitUntil { File(first.filesDir, "splash_cache").exists() }
        assertFalse(first.web().wasClearCacheCalled())

        // This config only takes effect on the third launch: the second launch still uses the
        // first config's five seconds and cached image.
        config("home_url" to HOME, "cache_version" to 2, "splash_enabled" to false)
        val second = launchAndLoad(HOME).get()
        // The cache version went from 1 to 2, so this launch clears the WebView cache.
        assertTrue(second.web().wasClearCacheCalled())
        // CENTER_CROP marks the cached splash image; the built-in logo uses CENTER_INSIDE, as the
        // next test checks.
        assertEquals(ImageView.ScaleType.CENTER_CROP, second.findViewById<ImageView>(R.id.splashImage).scaleType)
        // The splash is visible at 4.9 s and gone at 5.1 s, which matches splash_seconds 5 from
        // the first config.
        looper.idleFor(Duration.ofMillis(4900))
        assertTrue(second.shown(R.id.splashOverlay))
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(second.shown(R.id.splashOverlay))

        // splash_enabled false, fetched by the second launch, means the third launch shows no
        // splash at all.
        assertFalse(launch().get().shown(R.id.splashOverlay))
    }

    @Test
    fun splashShowsBuiltInLogoForTwoSecondsOrUntilTapped() {
        val a = launch().get()
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, a.findViewById<ImageView>(R.id.splashImage).scaleType)
        looper.idleFor(Duration.ofMillis(1900))
        assertTrue(a.shown(R.id.splashOverlay))
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(a.shown(R.id.splashOverlay))

        val b = launch().get()
        // A tap hides the splash at once, without waiting out the two seconds.
        b.findViewById<View>(R.id.splashOverlay).performClick()
        assertFalse(b.shown(R.id.splashOverlay))
    }

    @Test
    fun splashAnswerThatIsNoImageOrSmallIsNotSavedAndResumeFetchesAfterHalfAnHour() {
        // The built-in logo's bytes are the small image that must not be kept.
        serve("small.png", File("src/main/res/drawable/splash_logo.png").readBytes())
        // 4096 spaces give a large body that is not an image.
        serve("page.json", ByteArray(4096) { ' '.code.toByte() })
        config("home_url" to HOME, "splash_url" to "https://config.example/small.png")
        val c = launchAndLoad(HOME)
        // This config is written before the next fetch, so that fetch gets HOME2 together with the
        // page.json splash.
        config("home_url" to HOME2, "splash_url" to "https://config.example/page.json")
        c.pause()
        looper.idleFor(Duration.ofMinutes(29))
        c.resume()
        fetchAgain(c, HOME2) // the single background thread has downloaded small.png before this
        fetchAgain(c, HOME3) // and page.json before this
        // Neither answer ended up as the splash cache.
        assertFalse(File(c.get().filesDir, "splash_cache").exists())
    }

    @Test
    fun failedFetchesAreRetriedFourSecondsLater() {
        val a = launch().get() // no config yet: 404
        a.findViewById<View>(R.id.splashOverlay).performClick()
        waitUntil(::retryScheduled)
        // An http home address follows; another retry is still expected, so this config counts as
        // a failed fetch too.
        config("home_url" to "http://shop.example/")
        looper.idleFor(Duration.ofSeconds(4))
        waitUntil(::retryScheduled)
        config("home_url" to HOME)
        looper.idleFor(Duration.ofSeconds(4))
        // Only the https config stops the retries and loads HOME.
        waitUntil { a.web().lastLoadedUrl == HOME }
    }

    @Test
    fun noAnswerIsRetriedAtMostTwiceMore() {
        // With the server stopped, no fetch gets an answer.
        server.stop()
        val a = launch().get()
        a.findViewById<View>(R.id.splashOverlay).performClick()
        // Two retries, four seconds apart, are awaited and run in turn.
        repeat(2) {
            waitUntil(::retryScheduled)
            looper.idleFor(Duration.ofSeconds(4))
        }
        // The sleep gives the last failed fetch time to end before the test checks that no third
        // retry is queued.
        Thread.sleep(500)
        looper.idle()
        assertFalse(retryScheduled())
        // startServer binds a new server on the same folder; HOME must still not load, because the
        // activity has stopped retrying.
        startServer()
        config("home_url" to HOME)
        looper.idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        looper.idle()
        assertNotEquals(HOME, a.web().lastLoadedUrl)
    }

    /**
     * apk_url names app.apk in the served folder; version is compared with the app's own 1.1.6.
     */
    private fun updateConfig(version: String) =
        config("home_url" to HOME, "version" to version, "apk_url" to "https://config.example/app.apk")

    /**
     * Loads the home and taps the splash away, then asserts that a new dialog appeared. It returns
     * the controller for the next steps.
     */
    private fun launchToUpdatePrompt(version: String): ActivityController<MainActivity> {
        updateConfig(version)
        val c = launchAndLoad(HOME)
        val before = ShadowDialog.getLatestDialog()
        c.get().findViewById<View>(R.id.splashOverlay).performClick()
        return c.also { assertNotSame(before, ShadowDialog.getLatestDialog()) }
    }

    @Test
    fun newerVersionPromptsOnceSplashIsGoneAndLaterQuietsItForADay() {
        updateConfig("1.1.10")
        val a = launchAndLoad(HOME).get()
        // No prompt appears while the splash is still showing.
        assertTrue(ShadowDialog.getLatestDialog() == null)
        a.findViewById<View>(R.id.splashOverlay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // 1.1.10 counts as newer than 1.1.6, so the parts are compared as numbers; compared as
        // text, 1.1.10 would sort before 1.1.6.
        assertEquals("当前版本 1.1.6 → 最新版本 1.1.10", dialog.findViewById<TextView>(R.id.updateVersion).text)
        dialog.findViewById<View>(R.id.updateLater).performClick()
        assertFalse(dialog.isShowing)

        launchAndLoad(HOME).get().findViewById<View>(R.id.splashOverlay).performClick()
        // The latest dialog is still the first one, so the relaunch within the day showed none.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        // After 24 hours of looper time the prompt shows again.
        looper.idleFor(Duration.ofHours(24))
        launchToUpdatePrompt("1.1.10")
    }

    @Test
    fun equalOrOlderVersionShowsNoPrompt() {
        // 1.1.6 equals the app's version and 1.0.9 is lower, so neither prompts.
        for (version in listOf("1.1.6", "1.0.9")) {
            updateConfig(version)
            launchAndLoad(HOME).get().findViewById<View>(R.id.splashOverlay).performClick()
            assertTrue(ShadowDialog.getLatestDialog() == null)
        }
    }

    @Test
    fun updateNowDownloadsTheApkAndInstallsItOncePermitted() {
        // 20,000 bytes, so the saved file's length can be compared in full.
        serve("app.apk", ByteArray(20_000) { it.toByte() })
        val c = launchToUpdatePrompt("1.2.0")
        val a = c.get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.updateNow).performClick()
        assertTrue(a.shown(R.id.downloadOverlay))
        assertEquals("正在下载安装包… 0%", a.findViewById<TextView>(R.id.downloadText).text)
        waitUntil { !a.shown(R.id.downloadOverlay) }
        // The whole APK is saved as cacheDir/app-update.apk.
        assertEquals(20_000L, File(a.cacheDir, "app-update.apk").length())

        // Installing from unknown sources is not yet allowed, so an alert offers the settings
        // screen.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        val settings = ask.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("去设置", settings.text)
        settings.performClick()
        looper.idle()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        // The settings screen opens for this app's own package.
        assertEquals("package:shop.yayatuku.app", opened.dataString)

        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // Once permission is granted, pausing and resuming makes the activity go on to install.
        c.pause().resume()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI from the app's FileProvider, not as a file path.
        assertTrue(install.dataString!!.startsWith("content://shop.yayatuku.app.fileprovider/"))
    }

    @Test
    fun missingOrShortApkShowsTheFailureDialog() {
        // The downloader is expected to reject this 5,000-byte file as incomplete.
        serve("short.apk", ByteArray(5_000))
        val a = launch().get()
        for ((apk, reason) in listOf("missing.apk" to "404", "short.apk" to "安装包下载不完整")) {
            // The listener is called directly with an empty mime type, so the .apk name alone
            // routes these to the APK download.
            a.web().downloadListener.onDownloadStart("https://config.example/$apk", "", "", "", 0)
            assertTrue(a.shown(R.id.downloadOverlay))
            waitUntil { !a.shown(R.id.downloadOverlay) }
            val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // The message starts with the HTTP status for the missing file, or with the
            // incomplete-download text for the short one.
            assertTrue(message, message.startsWith("安装包下载失败：$reason"))
        }
    }

    private companion object {
        /**
         * Home addresses for the refetch test, on the same host as HOME.
         */
        const val HOME2 = "https://shop.example/v2"
        const val HOME3 = "https://shop.example/v3"
    }
}
