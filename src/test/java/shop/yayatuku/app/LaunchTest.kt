/*
 * Checks MainActivity's first screen under Robolectric. With internet it shows the splash overlay
 * with a bitmap image and a WebView that has JavaScript on and both clients set. Without internet
 * it shows only the error view.
 */
package shop.yayatuku.app

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchWithInternetShowsSplashAndConfiguredWebView() {
        // Gives the active network internet; without this call the network has no capabilities, as
        // the second test relies on.
        setInternet(true)
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        assertTrue(activity.findViewById<ImageView>(R.id.splashImage).drawable is BitmapDrawable)
        assertTrue(activity.view().settings.javaScriptEnabled)
        assertNotNull(activity.web().webViewClient)
        assertNotNull(activity.web().webChromeClient)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorView).visibility)
    }

    @Test
    fun launchWithoutInternetShowsErrorView() {
        // There is no setInternet call here, so the network keeps its default of no capabilities.
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)
    }
}
