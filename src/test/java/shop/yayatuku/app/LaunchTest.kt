package shop.yayatuku.app

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchWithInternetShowsSplashAndConfiguredWebView() {
        setInternet(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        assertTrue(activity.findViewById<ImageView>(R.id.splashImage).drawable is BitmapDrawable)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).webViewClient)
        assertNotNull(shadowOf(webView).webChromeClient)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorView).visibility)
    }

    @Test
    fun launchWithoutInternetShowsErrorView() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)
    }
}
