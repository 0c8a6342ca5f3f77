/*
 * Wraps one full-screen WebView whose home address comes from a remote JSON config, and adds
 * native screens around it: a startup splash, an error panel with a retry button, pull-to-refresh,
 * a bridge to the system file chooser, and an in-app APK download and install flow. onCreate binds
 * the views, configures the WebView, shows the splash and calls startRemoteConfig. Config, splash
 * prefetch and APK download all run on one background executor, so they run one at a time. Their
 * results return to the main thread through mainHandler, where applyRemoteConfig sets
 * remoteHomeUrl and siteHost for loadHome and the WebView callbacks. The page callbacks, loadHome
 * and showError share mainFrameFailed, errorVisible, pageLoaded and retryAttempts to decide
 * whether the page or the error panel is shown. Shared preferences carry splash settings, the
 * cache version, the cached splash address and the skipped update between launches.
 */
package shop.yayatuku.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Extends the plain platform Activity, so back handling, file chooser results and state saving use
 * the classic onBackPressed, onActivityResult and onSaveInstanceState callbacks.
 */
class MainActivity : Activity() {

    /**
     * These lateinit views are bound in onCreate right after setContentView. Every handler and
     * runnable below assumes that has happened, because reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View

    /** 预加载资源清单：站点 URL（去掉查询串）-> assets 内的文件路径 */
    private val preloadAssets: Map<String, String> by lazy {
        // Loaded lazily on the first intercepted request, which runs on a WebView worker thread.
        // The default synchronized lazy mode means requests that arrive at the same time share one
        // load. A missing or malformed manifest gives an empty map, so no URL is served through
        // this table.
        try {
            assets.open("preload/manifest.json").bufferedReader().use {
                val obj = JSONObject(it.readText())
                val map = LinkedHashMap<String, String>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // getString coerces non-string JSON values to text, so each manifest entry
                    // maps a full URL without query to an asset path.
                    map[key] = obj.getString(key)
                }
                map
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var errorAttempt: TextView
    private lateinit var errorHint: TextView
    private lateinit var downloadOverlay: View
    private lateinit var downloadText: TextView
    private lateinit var splashOverlay: View
    private lateinit var splashImage: ImageView

    /**
     * Host of the remote home URL, set in applyRemoteConfig. isInternalHost compares it
     * case-insensitively to decide which links stay in the WebView and which /build/ requests are
     * served from assets.
     */
    private var siteHost: String = ""

    /**
     * Background tasks post their results through this main-looper handler, so views are only
     * touched on the UI thread. onDestroy removes every message still queued here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread: the config fetch, splash prefetch and APK download queue behind one another
     * in submission order, and shutdownNow in onDestroy interrupts the running task.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The WebView's pending file-input callback. It has to be answered once, so onShowFileChooser
     * cancels an older one with null and onActivityResult clears the field before replying.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * exits.
     */
    private var lastBackPressed = 0L
    private var pageToken = 0
    /**
     * Number of retry taps since the last clean page load. showError displays it, errorHint
     * appears at 3 or more, and onPageFinished resets it only when the main frame did not fail.
     */
    private var retryAttempts = 0
    /**
     * True while the error panel is up. loadHome checks it to keep the panel, and skip the
     * progress bar, during a retry, so the panel only goes away when onPageFinished sees a clean
     * load.
     */
    private var errorVisible = false
    /**
     * Set when loadHome actually starts a load or when state is restored. The config callback
     * loads home only while it is false, and the reload checks in applyRemoteConfig and
     * clearWebCaches require it.
     */
    private var pageLoaded = false
    /**
     * Wall-clock start of the most recent config fetch, retries included. Zero means none has run
     * yet, and onResume skips its 30-minute refresh in that case.
     */
    private var lastConfigCheckAt = 0L
    /**
     * APK that finished downloading but is waiting for the install-unknown-apps permission.
     * onResume installs it once the permission is granted.
     */
    private var pendingApk: File? = null

    /** 远程下发的入口地址（https），启动首页与「刷新当前页面」均加载此地址 */
    private var remoteHomeUrl: String = ""
    /** 启动闪屏时长（毫秒） */
    private var splashDurationMs: Long = 2000L
    /**
     * The scheduled auto-hide is kept here so that a new schedule, a tap or showError can cancel
     * it before it fires.
     */
    private var splashHideRunnable: Runnable? = null
    /** 启动闪屏结束后再弹出的更新提示 */
    private var pendingUpdate: RemoteConfig? = null
    /**
     * Kept so that a second update dialog is never stacked on a visible one, and so onDestroy can
     * dismiss it.
     */
    private var updateDialog: AlertDialog? = null

    companion object {
        private const val CONFIG_URL = "https://config.example/api/app/config"
        private const val DEFAULT_HOME_URL = ""
        /**
         * Request code for the file chooser; onActivityResult routes only this code to
         * filePathCallback.
         */
        private const val REQUEST_FILE_CHOOSER = 1001
        /**
         * Measured from onPageStarted, which replaces any timeout left from an earlier load.
         */
        private const val PAGE_TIMEOUT_MS = 30_000L
    }

    /**
     * 远程配置（首页地址 / 闪屏 / 版本信息）。
     * home_url 必须以 https:// 开头，其余字段可缺省。
     */
    private data class RemoteConfig(
        val homeUrl: String,
        val splashUrl: String,
        val splashSeconds: Int,
        val splashEnabled: Boolean,
        val cacheVersion: Int,
        val latestVersion: String,
        val apkUrl: String
    )

    /**
     * Posted 350 ms after a page starts, so loads that finish sooner never flash the bar.
     * onPageFinished, onProgressChanged at 100 and showError cancel it.
     */
    private val showProgressRunnable = Runnable { progressBar.visibility = View.VISIBLE }
    /**
     * Uses the progress bar's visibility as the "still loading" test. If the load finished, failed
     * or reached 100% first, the bar is already GONE and this does nothing.
     */
    private val timeoutRunnable = Runnable {
        if (progressBar.visibility == View.VISIBLE) {
            // Stops the running load before the error panel replaces the WebView.
            webView.stopLoading()
            showError("页面暂时无法打开", "可能是网络波动，请连续点击下方按钮刷新试试")
        }
    }

    /**
     * Order matters: the layout must be set before any findViewById, and every view must be bound
     * before configureWebView and setupPullToRefresh attach listeners that read them.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs after setContentView because ensureContentBelowStatusBar looks up R.id.root in the
        // inflated layout.
        applySystemBars()

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorView = findViewById(R.id.errorView)
        errorTitle = findViewById(R.id.errorTitle)
        errorMessage = findViewById(R.id.errorMessage)
        errorAttempt = findViewById(R.id.errorAttempt)
        errorHint = findViewById(R.id.errorHint)
        downloadOverlay = findViewById(R.id.downloadOverlay)
        downloadText = findViewById(R.id.downloadText)
        splashOverlay = findViewById(R.id.splashOverlay)
        splashImage = findViewById(R.id.splashImage)
        // 闪屏可被点击提前关闭，点击即直接进入应用
        splashOverlay.setOnClickListener { hideSplash() }

        // Each tap counts an attempt and disables the button to prevent stacked loads.
        // onPageFinished or showError re-enables it; when offline, loadHome calls showError at
        // once, which shows the new count.
        findViewById<Button>(R.id.retryButton).setOnClickListener {
            retryAttempts++
            errorAttempt.text = ""
            findViewById<Button>(R.id.retryButton).apply { isEnabled = false; text = "" }
            loadHome()
        }

        configureWebView()
        setupPullToRefresh()

        // With saved state the WebView restores its own history and page, so there is no splash
        // and no loadHome. pageLoaded is set so the config callback does not load home over the
        // restored page. siteHost and remoteHomeUrl are not saved, so config is fetched again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            pageLoaded = true
            startRemoteConfig()
        } else {
            // The splash is shown first, then the config request starts and loadHome runs right
            // away with the current remoteHomeUrl. applyRemoteConfig reloads home later if the
            // address it receives differs.
            showStartupSplash()
            startRemoteConfig()
            if (isNetworkAvailable()) {
                loadHome()
            } else {
                // When offline at launch, showError also hides the splash, so the error panel
                // shows at once instead of after the splash time.
                showError("页面暂时无法打开", "可能是网络波动，请连续点击下方按钮刷新试试")
            }
        }
    }

    /** 设置状态栏与导航栏颜色，并使用深色系统栏图标 */
    private fun applySystemBars() {
        // This flag is needed before statusBarColor and navigationBarColor take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#FFFFFF")
        window.navigationBarColor = Color.parseColor("#FFFFFF")
        // 状态栏（API 26 起含导航栏）使用深色图标
        val decorView = window.decorView
        // Light-bar flags turn the system icons dark so they stay visible on the white bars. The
        // navigation-bar variant exists only from API 26, and assigning systemUiVisibility
        // replaces all earlier flags.
        var flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        decorView.systemUiVisibility = flags
        ensureContentBelowStatusBar()
    }

    /**
     * 布局完成后兜底检查一次：若根视图未设顶部内边距且顶部位于状态栏区域内，
     * 则补上顶部内边距，保证内容从状态栏下方开始渲染。
     */
    private fun ensureContentBelowStatusBar() {
        // Posted so it runs after the first layout, when insets and the window position are known.
        // Example: status bar 63 px high and root drawn at y=0 gives 63 px of top padding; if root
        // already starts at y=63, or already has top padding, nothing changes.
        val root = findViewById<View>(R.id.root)
        root.post {
            if (root.paddingTop > 0) return@post
            val insets = ViewCompat.getRootWindowInsets(window.decorView)
            val statusTop = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            val rootTop = IntArray(2).also { root.getLocationInWindow(it) }[1]
            if (statusTop > 0 && rootTop < statusTop) {
                root.setPadding(root.paddingLeft, statusTop - rootTop, root.paddingRight, root.paddingBottom)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // Zoom is turned off on every level and the wide viewport is on, so pages lay out to their
        // own viewport meta at a fixed scale.
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.loadsImagesAutomatically = true
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.mediaPlaybackRequiresUserGesture = false
        // Scripts may call window.open, but multiple windows are unsupported, so those opens load
        // in this same WebView.
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(false)
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Turns off automatic dark recoloring on both API paths, so pages keep their own colors
        // against the white system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.isAlgorithmicDarkeningAllowed = false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            settings.forceDark = WebSettings.FORCE_DARK_OFF
        }

        val ua = settings.userAgentString
        if (!ua.isNullOrBlank()) {
            settings.userAgentString = ua + ""
        }

        // First-party cookies are kept and third-party ones refused. Cookies are flushed to disk
        // on page finish, resume and pause, and downloadApk reads them back for its own requests.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)

        // Exposes getVersion and reload to page scripts. Bridge methods are called on a WebView
        // background thread, so reload moves to the UI thread before it touches the WebView.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun getVersion(): String = BuildConfig.VERSION_NAME
            @JavascriptInterface
            fun reload() {
                runOnUiThread { loadHome() }
            }
        }, "")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // true means handleNavigation consumed the URL natively; a request without a URL
                // returns false, so the WebView loads it itself.
                return handleNavigation(request?.url?.toString() ?: return false)
            }

            // Called on a WebView worker thread for every resource. Two local sources are tried in
            // order, the preload manifest and then the /build/ rule, and anything else falls
            // through to the network.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                request?.url ?: return super.shouldInterceptRequest(view, request)
                // Only GET requests are answered from local files.
                if (request.method != "GET") return super.shouldInterceptRequest(view, request)

                // 按完整 URL（去掉查询串）在预加载清单中查找本地资源
                val path = request.url.toString().substringBefore('?')
                preloadAssets[path]?.let { asset ->
                    return try {
                        // The MIME type comes from the asset's extension. The check is
                        // case-sensitive, so ".PNG" falls to application/octet-stream.
                        val mime = when {
                            asset.endsWith(".svg") -> "image/svg+xml"
                            asset.endsWith(".png") -> "image/png"
                            asset.endsWith(".jpg") || asset.endsWith(".jpeg") -> "image/jpeg"
                            asset.endsWith(".gif") -> "image/gif"
                            else -> "application/octet-stream"
                        }
                        // Images get no text encoding. The header marks the response cacheable for
                        // 31,536,000 s (365 days) and immutable.
                        WebResourceResponse(mime, null, assets.open(asset)).apply {
                            responseHeaders = mapOf("Cache-Control" to "public, max-age=31536000, immutable")
                        }
                    } catch (e: Exception) {
                        // If a listed asset cannot be opened, the request goes to the network as
                        // usual.
                        super.shouldInterceptRequest(view, request)
                    }
                }

                // 指定域名下 /build/ 路径的请求改用 assets/webcache/ 中的静态资源
                val host = request.url.host ?: return super.shouldInterceptRequest(view, request)
                // Only the site host or one of its subdomains qualifies, and only paths under
                // /build/.
                if (!isInternalHost(host)) return super.shouldInterceptRequest(view, request)
                val urlPath = request.url.path ?: return super.shouldInterceptRequest(view, request)
                if (!urlPath.startsWith("/build/")) return super.shouldInterceptRequest(view, request)

                return try {
                    val mime = when {
                        urlPath.endsWith(".css") -> "text/css"
                        urlPath.endsWith(".js") -> "application/javascript"
                        urlPath.endsWith(".woff2") -> "font/woff2"
                        urlPath.endsWith(".woff") -> "font/woff"
                        urlPath.endsWith(".svg") -> "image/svg+xml"
                        urlPath.endsWith(".png") -> "image/png"
                        else -> "application/octet-stream"
                    }
                    // The URL path is appended to "webcache", so /build/app.js opens the asset
                    // webcache/build/app.js. If no such asset exists, open throws and the catch
                    // sends the request to the network, so only bundled files are replaced.
                    WebResourceResponse(mime, "utf-8", assets.open("webcache$urlPath")).apply {
                        responseHeaders = mapOf("Cache-Control" to "public, max-age=31536000, immutable")
                    }
                } catch (e: Exception) {
                    super.shouldInterceptRequest(view, request)
                }
            }

            // Each new page start resets the bar and replaces any pending delayed show and timeout
            // left from the previous page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageToken++
                progressBar.visibility = View.GONE
                mainHandler.removeCallbacks(showProgressRunnable)
                mainHandler.postDelayed(showProgressRunnable, 350L)
                mainHandler.removeCallbacks(timeoutRunnable)
                mainHandler.postDelayed(timeoutRunnable, PAGE_TIMEOUT_MS)
            }

            // This also runs after a failed load, so mainFrameFailed decides whether the error
            // panel is cleared and the retry count reset. The button is re-enabled either way.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                mainHandler.removeCallbacks(showProgressRunnable)
                mainHandler.removeCallbacks(timeoutRunnable)
                if (!mainFrameFailed) {
                    errorView.visibility = View.GONE
                    errorVisible = false
                    webView.visibility = View.VISIBLE
                    retryAttempts = 0
                    findViewById<Button>(R.id.retryButton).apply { isEnabled = true; text = "刷新当前页面" }
                } else {
                    findViewById<Button>(R.id.retryButton).apply { isEnabled = true; text = "刷新当前页面" }
                }
                CookieManager.getInstance().flush()
            }

            // Only main-frame failures switch to the error panel; failing images or scripts are
            // ignored. Setting mainFrameFailed keeps the following onPageFinished from hiding the
            // panel.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    mainFrameFailed = true
                    progressBar.visibility = View.GONE
                    mainHandler.removeCallbacks(timeoutRunnable)
                    showError("页面暂时无法打开", "可能是网络波动，请连续点击下方按钮刷新试试")
                }
            }

            // Only main-frame responses with status 400 or higher count. A missing response reads
            // as 0 and is ignored.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
                    mainFrameFailed = true
                    progressBar.visibility = View.GONE
                    mainHandler.removeCallbacks(timeoutRunnable)
                    showError(
                        "页面暂时无法打开",
                        "${errorResponse?.statusCode}），请稍后点击下方按钮重试"
                    )
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Reaching 100 hides the bar and cancels its delayed show. This also makes
            // timeoutRunnable do nothing, since it tests whether the bar is visible.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                    mainHandler.removeCallbacks(showProgressRunnable)
                }
                progressBar.progress = newProgress
            }

            // Returns true only when the chooser activity started, which means onActivityResult
            // will answer the callback. On false the WebView treats the request as not handled.
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (callback == null || fileChooserParams == null) return false
                // Any earlier file input still waiting is answered with null so it does not hang.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER)
                    true
                } catch (e: Exception) {
                    filePathCallback = null
                    toast("无法打开文件选择器")
                    false
                }
            }
        }

        // APKs, detected by path suffix or MIME type, go to the in-app downloader. Every other
        // download is handed to an external app through ACTION_VIEW.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            if (isApkUrl(url) || mimeType == "application/vnd.android.package-archive") {
                downloadApk(url)
            } else {
                openExternal(Uri.parse(url))
            }
        }
    }

    /**
     * Cleared only at the start of loadHome and set by the two main-frame error callbacks;
     * onPageFinished reads it.
     */
    private var mainFrameFailed = false

    /** 加载远程配置返回的首页地址。 */
    private fun loadHome() {
        // When offline the WebView is not touched; the error panel shows and the retry button
        // stays usable.
        if (!isNetworkAvailable()) {
            showError("页面暂时无法打开", "可能是网络波动，请连续点击下方按钮刷新试试")
            return
        }
        pageLoaded = true
        mainFrameFailed = false
        // During a retry the error panel stays up and the bar is skipped; a clean onPageFinished
        // then swaps the page back in.
        if (!errorVisible) {
            errorView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
        webView.loadUrl(remoteHomeUrl)
    }

    /**
     * 后台拉取远程配置（首页地址、闪屏、版本信息）。
     * 拉取失败时间隔 4 秒重试，最多再试 2 次；拉取结束后若首页尚未加载则加载首页。
     */
    private fun startRemoteConfig(attempt: Int = 0) {
        // Records the time before the request is even queued, so onResume's 30-minute check counts
        // from the latest attempt.
        lastConfigCheckAt = System.currentTimeMillis()
        executor.execute {
            var connection: HttpURLConnection? = null
            val config: RemoteConfig? = try {
                val url = URL(CONFIG_URL)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    setRequestProperty("User-Agent", "")
                }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    null
                } else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    val homeUrl = json.optString("home_url", "").trim()
                    // The prefix check is case-sensitive and runs after trim. Without a valid
                    // home_url the whole config is dropped, even if the other fields are good.
                    if (!homeUrl.startsWith("https://")) {
                        null
                    } else {
                        // Missing fields fall back to a 2-second splash, splash enabled, cache
                        // version 0 (ignored later) and empty version and APK address (no update
                        // prompt).
                        RemoteConfig(
                            homeUrl = homeUrl,
                            splashUrl = json.optString("splash_url", "").trim(),
                            splashSeconds = json.optInt("splash_seconds", 2),
                            splashEnabled = json.optBoolean("splash_enabled", true),
                            cacheVersion = json.optInt("cache_version", 0),
                            latestVersion = json.optString("version", "").trim(),
                            apkUrl = json.optString("apk_url", "").trim()
                        )
                    }
                }
            } catch (e: Exception) {
                null
            } finally {
                // The connection is released whether parsing succeeded or threw.
                connection?.disconnect()
            }
            // Back on the main thread, a good config is applied. A failure schedules another
            // attempt 4 s later if attempt is under 2, giving at most three tries. In both cases
            // home is loaded if nothing has been loaded yet and the network is up.
            mainHandler.post {
                if (config != null) {
                    applyRemoteConfig(config)
                } else if (attempt < 2) {
                    // The delay runs on the handler, and the retry then queues a new task on the
                    // executor, behind any download already queued.
                    mainHandler.postDelayed({ startRemoteConfig(attempt + 1) }, 4000L)
                }
                // 若首页尚未加载，按当前首页地址加载
                if (!pageLoaded && isNetworkAvailable()) loadHome()
            }
        }
    }

    /** 应用远程配置：首页地址、闪屏设置、缓存版本与更新提示。 */
    private fun applyRemoteConfig(config: RemoteConfig) {
        // 以首页地址的域名作为站内域名
        Uri.parse(config.homeUrl).host?.takeIf { it.isNotEmpty() }?.let { siteHost = it }
        // The old address is kept for the comparison below. siteHost, set just above, changes only
        // when the new home URL has a non-empty host.
        val previousHome = remoteHomeUrl
        remoteHomeUrl = config.homeUrl
        // The same preferences file that showStartupSplash, showUpdateDialogIfNeeded and
        // downloadSplashForNextLaunch use.
        val prefs = getSharedPreferences("", Context.MODE_PRIVATE)

        // 闪屏时长只接受 1~10 秒，保存供下次启动使用
        if (config.splashSeconds in 1..10) {
            // A value out of range, e.g. 0 or 15, leaves the stored one alone. The new length
            // takes effect on the next cold start, since showStartupSplash reads it there.
            prefs.edit().putInt("splash_seconds", config.splashSeconds).apply()
        }
        // 闪屏开关：控制启动闪屏是否显示；记住该状态供冷启动读取
        prefs.edit().putBoolean("splash_enabled", config.splashEnabled).apply()

        // 缓存版本号变化时清除 WebView 缓存与页面的 caches，并记录新版本号
        val oldCacheVersion = prefs.getInt("cache_version", 0)
        // 0 means "no version": nothing is cleared or stored. With stored 0 and config 4, 4 is
        // only stored. With stored 3 and config 4, caches are cleared and 4 is stored. The same
        // version again does nothing.
        if (config.cacheVersion > 0) {
            if (oldCacheVersion > 0 && oldCacheVersion != config.cacheVersion) {
                clearWebCaches()
            }
            prefs.edit().putInt("cache_version", config.cacheVersion).apply()
        }

        // 闪屏地址变化时后台预下闪屏，下次冷启动即显示
        val cached = prefs.getString("splash_url", null)
        // splash_url is written only after a successful download, so a failed prefetch is tried
        // again the next time a config with that address is applied.
        if (config.splashUrl.isNotEmpty()) {
            if (config.splashUrl != cached) {
                downloadSplashForNextLaunch(config.splashUrl)
            }
        }

        // 若当前正显示首页且地址已变化，刷新到最新首页
        val current = webView.url
        // Home is reloaded only when a page has been loaded, the WebView has a URL and the home
        // address actually changed in this call.
        if (pageLoaded && current != null && previousHome != remoteHomeUrl &&
            (current == previousHome || current.startsWith(""))
        ) {
            loadHome()
        }

        // 闪屏显示中时，更新提示推迟到闪屏结束后再弹出
        maybePromptUpdate(config)
    }

    private fun maybePromptUpdate(config: RemoteConfig) {
        // While the splash is up, only the latest config is kept; hideSplash shows it once the
        // splash closes.
        if (splashOverlay.visibility == View.VISIBLE) {
            pendingUpdate = config
            return
        }
        showUpdateDialogIfNeeded(config)
    }

    private fun showUpdateDialogIfNeeded(config: RemoteConfig) {
        // Checks run in order: missing version or APK address, an activity that is ending, a
        // version not newer than the installed one, a skip still active for this version, and a
        // dialog already on screen.
        if (config.latestVersion.isEmpty() || config.apkUrl.isEmpty()) return
        if (isFinishing || isDestroyed) return
        if (!isVersionNewer(config.latestVersion, BuildConfig.VERSION_NAME)) return
        // 暂不更新：同一版本 1 天内不再弹
        val prefs = getSharedPreferences("", Context.MODE_PRIVATE)
        val skippedVersion = prefs.getString("update_skip_version", "")
        val skipUntil = prefs.getLong("update_skip_until", 0L)
        // The skip covers only the exact version skipped, so a newer version prompts again at
        // once.
        if (skippedVersion == config.latestVersion && System.currentTimeMillis() < skipUntil) return
        if (updateDialog?.isShowing == true) return

        val view = layoutInflater.inflate(R.layout.dialog_update, null)
        view.findViewById<TextView>(R.id.updateVersion).text =
            "当前版本 ${BuildConfig.VERSION_NAME} → 最新版本 ${config.latestVersion}"
        // Cancelable: back or an outside tap closes the dialog without recording a skip, so the
        // next applied config can show it again.
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()
        view.findViewById<View>(R.id.updateNow).setOnClickListener {
            dialog.dismiss()
            downloadApk(config.apkUrl)
        }
        // "Later" stores the version and a deadline of now + 86,400,000 ms (24 h).
        view.findViewById<View>(R.id.updateLater).setOnClickListener {
            prefs.edit()
                .putString("update_skip_version", config.latestVersion)
                .putLong("update_skip_until", System.currentTimeMillis() + 24L * 60 * 60 * 1000)
                .apply()
            dialog.dismiss()
        }
        // 对话框窗口背景透明
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 对话框宽度为屏幕宽度的 86%
        dialog.setOnShowListener {
            // Sized once shown, so the width applies to the created window. On a 1080 px wide
            // screen, 1080 × 0.86 = 928.8, truncated to 928 px.
            dialog.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.86f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        updateDialog = dialog
        dialog.show()
    }

    /**
     * Splits on dots and keeps each segment's leading digits; segments without any become 0.
     * "1.10.2-beta" gives [1, 10, 2] and "v2" gives [0].
     */
    private fun parseVersionParts(v: String): List<Int> =
        v.trim().removePrefix("").split('.')
            .map { it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }

    /** 分段版本号比较，remote 严格大于 current 返回 true */
    private fun isVersionNewer(remote: String, current: String): Boolean {
        // The shorter list is padded with zeros, and the first differing segment decides. "1.2"
        // and "1.2.0" are equal, so false; "1.10" against "1.9" compares 10 > 9, so true.
        val r = parseVersionParts(remote)
        val c = parseVersionParts(current)
        if (r.isEmpty()) return false
        val n = maxOf(r.size, c.size)
        for (i in 0 until n) {
            val ri = r.getOrElse(i) { 0 }
            val ci = c.getOrElse(i) { 0 }
            if (ri != ci) return ri > ci
        }
        return false
    }

    /** 清除 WebView 内部缓存与页面的 caches，使网页拉取到最新静态资源。 */
    private fun clearWebCaches() {
        // true also clears the disk cache. The script then empties the page's Cache Storage, and
        // the callback reloads only if a page was loaded, so an empty WebView is not reloaded.
        webView.clearCache(true)
        // 通过 JS 删除页面的 caches，执行完成后若已加载页面则重新加载
        webView.evaluateJavascript(
            "if (window.caches) { caches.keys().then(function(keys){ keys.forEach(function(k){ caches.delete(k); }); }); }"
        ) {
            runOnUiThread {
                if (pageLoaded) webView.reload()
            }
        }
    }

    /**
     * 显示启动闪屏：
     * - 上一次后台下载成功：从本地文件解码显示；
     * - 否则使用 APK 内置的 splash_logo。
     * 闪屏时长为已存秒数（默认 2 秒）。
     */
    private fun showStartupSplash() {
        // When the switch stored by applyRemoteConfig is off, this returns before the overlay is
        // made visible and before any hide is scheduled.
        val prefs = getSharedPreferences("", Context.MODE_PRIVATE)
        // 闪屏开关关闭时不显示闪屏
        if (!prefs.getBoolean("splash_enabled", true)) return
        val savedSeconds = prefs.getInt("splash_seconds", 0)
        // A stored 5 gives 5000 ms. A stored 0, meaning never set, or any value outside 1..10
        // gives 2000 ms.
        splashDurationMs = if (savedSeconds in 1..10) savedSeconds * 1000L else 2000L

        // 本地缓存的闪屏按屏幕宽度解码，铺满显示
        val cached = File(filesDir, "splash_cache")
        // A cached file that fails to decode leaves cachedBitmap null, so the bundled logo is used
        // instead.
        val cachedBitmap = if (cached.exists() && cached.length() > 0) {
            decodeSplashBitmap(cached, 0)
        } else null
        if (cachedBitmap != null) {
            splashImage.scaleType = ImageView.ScaleType.CENTER_CROP
            splashImage.setPadding(0, 0, 0, 0)
            splashImage.setImageBitmap(cachedBitmap)
        } else {
            // Reads only the logo's dimensions, without allocating pixels, to choose its layout.
            val meta = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(resources, R.drawable.splash_logo, meta)
            // 细长图铺满裁切显示，其余图居中并留出边距
            val isTall = meta.outHeight > meta.outWidth * 1.4f
            if (isTall) {
                splashImage.scaleType = ImageView.ScaleType.CENTER_CROP
                splashImage.setPadding(0, 0, 0, 0)
            } else {
                splashImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                val padding = dp(64)
                splashImage.setPadding(padding, padding, padding, padding)
            }
            // 无本地缓存时使用内置 Logo，按屏宽解码以控制内存占用
            val logoBitmap = decodeSplashBitmap(null, R.drawable.splash_logo)
            if (logoBitmap != null) {
                splashImage.setImageBitmap(logoBitmap)
            } else {
                // If the scaled decode returns null, the ImageView loads the resource itself at
                // full size.
                splashImage.setImageResource(R.drawable.splash_logo)
            }
        }
        splashOverlay.visibility = View.VISIBLE

        // 取消已排期的闪屏隐藏，重新排期
        splashHideRunnable?.let { mainHandler.removeCallbacks(it) }
        val hide = Runnable { hideSplash() }
        splashHideRunnable = hide
        // The overlay closes itself after splashDurationMs unless a tap or showError closes it
        // first.
        mainHandler.postDelayed(hide, splashDurationMs)
    }

    /**
     * 按屏幕宽度解码闪屏图。
     * - [file] 非 null 时从本地缓存文件解码；否则解码资源 [resId]。
     * - 先读真实尺寸，按 2 的幂计算 inSampleSize 降采样，避免整图直接落内存导致 OOM；
     * - 采样后宽度仍大于屏宽则等比缩放到屏宽，否则原样使用。
     */
    private fun decodeSplashBitmap(file: File?, resId: Int): Bitmap? {
        // Without a known screen width there is nothing to scale to, so null sends the caller to
        // its fallback.
        val screenWidth = resources.displayMetrics.widthPixels
        if (screenWidth <= 0) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (file != null) BitmapFactory.decodeFile(file.absolutePath, bounds)
        else BitmapFactory.decodeResource(resources, resId, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample size while the halved width still reaches the screen width. With a
        // 4000 px image and a 1080 px screen: 4000/2=2000 ≥ 1080 gives 2, then 4000/4=1000 < 1080
        // stops, so it decodes at about 2000 px.
        while (bounds.outWidth / (sample * 2) >= screenWidth) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = if (file != null) BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
        else BitmapFactory.decodeResource(resources, resId, decodeOpts)
        if (raw == null) return null
        // Images at or below the screen width are returned as decoded and never enlarged.
        if (raw.width <= screenWidth) return raw
        // Keeps the aspect ratio: 2000×3000 scaled to width 1080 gives a height of 3000×1080/2000
        // = 1620.
        val targetHeight = (raw.height.toFloat() * screenWidth / raw.width).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(raw, screenWidth, targetHeight, true)
        // createScaledBitmap can return its input, so the source is recycled only when a new
        // bitmap was made.
        if (scaled != raw) raw.recycle()
        return scaled
    }

    /**
     * 后台预下闪屏到本地文件，供下次冷启动显示。
     * 仅当下载到的文件超过 1KB 才落地，过滤错误页等小响应。
     */
    private fun downloadSplashForNextLaunch(splashUrl: String) {
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(splashUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3_000
                    readTimeout = 15_000
                }
                // Non-200 replies and non-image content types end the task quietly, leaving the
                // old cache and splash_url as they were.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@execute
                // 非图片类型（如 HTML 错误页）跳过，避免把错误页存为闪屏
                val type = (conn.contentType ?: "").lowercase()
                if (!type.startsWith("image/")) return@execute
                // Writes to a temp file in cacheDir first, so a partial download never replaces
                // the cached splash.
                val tmp = File(cacheDir, "splash_download.tmp")
                conn.inputStream.use { input ->
                    FileOutputStream(tmp).use { out -> input.copyTo(out) }
                }
                // 仅落地较大文件，替换旧缓存并记录闪屏地址
                if (tmp.length() > 1024L) {
                    val target = File(filesDir, "splash_cache")
                    if (target.exists()) target.delete()
                    if (tmp.renameTo(target)) {
                        // The address is recorded only once the rename succeeded, and
                        // applyRemoteConfig compares it to decide whether to prefetch again.
                        getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("splash_url", splashUrl).apply()
                    }
                }
            } catch (e: Exception) {
                // 预下失败不影响正常使用
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * Can run more than once (tap, timer, showError). Each call cancels the timer, and the
     * deferred update is shown only on the first call that finds it.
     */
    private fun hideSplash() {
        splashHideRunnable?.let { mainHandler.removeCallbacks(it) }
        splashHideRunnable = null
        splashOverlay.visibility = View.GONE
        pendingUpdate?.let { u ->
            pendingUpdate = null
            showUpdateDialogIfNeeded(u)
        }
    }

    /** 判定是否为站内域名（站内链接留在 WebView 内打开） */
    private fun isInternalHost(host: String): Boolean {
        // Matches the host itself or any subdomain. With siteHost shop.example, "m.shop.example"
        // is internal, but "othershop.example" is not, because a dot must come before the site
        // name.
        val h = host.lowercase()
        val site = siteHost.lowercase()
        return h == site || h.endsWith(".$site")
    }

    /**
     * Hides the splash first so the panel is visible at once. It cancels the delayed progress bar,
     * swaps the WebView for the panel and re-enables the retry button.
     */
    private fun showError(title: String, message: String) {
        hideSplash()
        mainHandler.removeCallbacks(showProgressRunnable)
        errorTitle.text = title
        errorMessage.text = message
        errorAttempt.text = "" + retryAttempts + ""
        // The extra hint appears only after three or more retry taps since the last clean load.
        errorHint.visibility = if (retryAttempts >= 3) View.VISIBLE else View.GONE
        progressBar.visibility = View.GONE
        findViewById<Button>(R.id.retryButton).apply { isEnabled = true; text = "刷新当前页面" }
        webView.visibility = View.GONE
        errorVisible = true
        errorView.visibility = View.VISIBLE
    }

    /**
     * true means the URL was handled natively and the WebView must not load it; false lets the
     * WebView navigate.
     */
    private fun handleNavigation(url: String): Boolean {
        if (isApkUrl(url)) {
            downloadApk(url)
            return true
        }
        val uri = Uri.parse(url)
        return when (uri.scheme?.lowercase()) {
            "intent" -> {
                try {
                    // The parsed intent is forced to BROWSABLE with component and selector cleared
                    // and URI-grant flags stripped. It can only reach activities that accept
                    // browsable links, and it carries no URI permission grants.
                    startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                        flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    })
                } catch (e: Exception) {
                    toast("未找到可打开该链接的应用")
                }
                true
            }
            "weixin", "wechat" -> { openExternal(uri); true }
            "" -> { openExternal(uri); true }
            "mailto", "sms" -> { openExternal(uri); true }
            "alipay", "alipays" -> { openExternal(uri); true }
            "http", "https" -> {
                // An http(s) URL without a host is left to the WebView. Site links stay in the
                // WebView and other hosts open externally.
                val host = uri.host?.lowercase() ?: return false
                if (isInternalHost(host)) {
                    false
                } else {
                    openExternal(uri)
                    true
                }
            }
            else -> false
        }
    }

    /**
     * Any failure to start the external app, such as no handler, ends in a toast instead of a
     * crash.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            toast("未找到可打开该链接的应用")
        }
    }

    /** 页面位于顶部时，竖直下拉超过 110dp 触发刷新 */
    private fun setupPullToRefresh() {
        // These local variables, captured by the listener, hold one gesture's state across its
        // touch events.
        var startX = 0f
        var startY = 0f
        var refreshTriggered = false
        var pageAtTop = false

        webView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    refreshTriggered = false
                    pageAtTop = false
                    // The scroll position arrives asynchronously, so a very fast swipe can finish
                    // before pageAtTop is known and will not refresh.
                    webView.evaluateJavascript(
                        "(function(){var s=window.scrollY||document.documentElement.scrollTop||0;return String(s);})()"
                    ) { result ->
                        val top = result.trim().trim('"').toDoubleOrNull()
                        // The result is a JSON-encoded string such as "\"0\"", so the quotes are
                        // stripped before parsing; anything unparsable counts as not at the top.
                        pageAtTop = top != null && top <= 0.0
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = event.y - startY
                    val dx = event.x - startX
                    // At density 3, 110 dp is 330 px. dy=400 with dx=150 triggers because 400 >
                    // 300; dx=250 does not, since 400 < 500. refreshTriggered allows one reload
                    // per gesture.
                    if (!refreshTriggered && pageAtTop && dy > dp(110) && dy > abs(dx) * 2) {
                        refreshTriggered = true
                        webView.reload()
                        toast("")
                    }
                }
            }
            // Returns false so the WebView still gets every event and scrolls normally.
            false
        }
    }

    /**
     * parseResult turns the result into a URI array, or null when cancelled. The field is cleared
     * before the reply so a later chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            val callback = filePathCallback
            filePathCallback = null
            callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Pages in history are popped first. At the root, the first press shows a toast and a
        // second within 2000 ms exits.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val now = System.currentTimeMillis()
            if (now - lastBackPressed < 2000) {
                super.onBackPressed()
            } else {
                lastBackPressed = now
                toast("再按一次退出应用")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Undoes onPause. pauseTimers is process-wide for all WebViews, so resumeTimers has to be
        // called here too.
        webView.onResume()
        webView.resumeTimers()
        CookieManager.getInstance().flush()
        pendingApk?.let {
            // Covers the return from the install-permission settings screen: once the permission
            // is granted, the waiting APK is installed and the field cleared.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
                pendingApk = null
                installApk(it)
            }
        }
        // 距上次检查远程配置超过 30 分钟时重新拉取
        if (lastConfigCheckAt > 0 && System.currentTimeMillis() - lastConfigCheckAt > 30 * 60 * 1000) {
            // The limit is 30 × 60 × 1000 = 1,800,000 ms, counted from the last attempt.
            startRemoteConfig()
        }
    }

    override fun onPause() {
        // WebView and JavaScript timers pause before the superclass call, and cookies are flushed
        // so they survive if the process is killed.
        webView.onPause()
        webView.pauseTimers()
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's history into the bundle that onCreate restores.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // The dialog is dismissed and queued handler messages removed before the executor is
        // interrupted and the WebView destroyed, so pending runnables for this screen are dropped
        // before it goes away.
        updateDialog?.dismiss()
        updateDialog = null
        mainHandler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        webView.destroy()
        super.onDestroy()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Truncates toward zero: 110 dp at density 2.75 is 302.5, so 302 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun isApkUrl(url: String): Boolean {
        // Looks only at the path, ignoring case and the query, so /a/app.APK?x=1 counts. A URL
        // that fails to parse counts as not an APK.
        val path = runCatching { Uri.parse(url).path }.getOrNull() ?: return false
        return path.endsWith(".apk", ignoreCase = true)
    }

    /**
     * Needs an active network that reports INTERNET capability; it does not check that the network
     * is validated or reachable.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun downloadApk(url: String) {
        if (!isNetworkAvailable()) {
            toast("网络未连接，无法下载安装包")
            return
        }
        // Reads the WebView's user agent on the main thread, before the work moves to the
        // executor.
        val userAgent = webView.settings.userAgentString ?: ""
        // Shows the overlay before the task is queued, so a queued config fetch ahead of it still
        // shows progress at 0%.
        showDownloadOverlay(true)

        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                var currentUrl = url
                var redirects = 0
                // Redirects are followed by hand so the user agent and that URL's cookies are sent
                // on every hop. Five redirects are followed, and a sixth throws.
                while (true) {
                    val conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = false
                        connectTimeout = 20_000
                        readTimeout = 30_000
                        setRequestProperty("User-Agent", userAgent)
                        val cookie = CookieManager.getInstance().getCookie(currentUrl)
                        if (cookie != null) setRequestProperty("Cookie", cookie)
                    }
                    connection = conn
                    val code = conn.responseCode
                    if (code in 300..399) {
                        val location = conn.getHeaderField("Location") ?: throw IllegalStateException("下载地址跳转失败")
                        // Location values starting with "http" are taken as given; others resolve
                        // against the current URL, so "/files/x.apk" replaces the path and keeps
                        // the scheme and host.
                        currentUrl = if (location.startsWith("http")) location else URL(URL(currentUrl), location).toString()
                        conn.disconnect()
                        redirects++
                        if (redirects > 5) throw IllegalStateException("下载地址跳转次数过多")
                        continue
                    }
                    // Any final status other than 200 throws, with the code as the message the
                    // failure dialog shows.
                    if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("$code")
                    break
                }

                // Content length is -1 when unknown, and then the overlay stays at 0%.
                val total = connection.contentLengthLong
                val targetFile = File(cacheDir, "app-update.apk")
                if (targetFile.exists()) targetFile.delete()
                connection.inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read = input.read(buffer)
                        var downloaded = 0L
                        var lastProgressAt = 0L
                        while (read > 0) {
                            output.write(buffer, 0, read)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            // Updates are posted at most every 200 ms. Example: 12,000,000 of
                            // 40,000,000 bytes gives 12,000,000 × 100 / 40,000,000 = 30%.
                            if (total > 0 && now - lastProgressAt > 200) {
                                val percent = (downloaded * 100 / total).toInt()
                                mainHandler.post { downloadText.text = "正在下载安装包… $percent%" }
                                lastProgressAt = now
                            }
                            read = input.read(buffer)
                        }
                        output.flush()
                    }
                }
                // A file under 10,000 bytes is treated as a failed download and reported through
                // the catch below.
                if (!targetFile.exists() || targetFile.length() < 10_000) {
                    throw IllegalStateException("安装包下载不完整")
                }

                // The overlay is hidden and the installer started on the main thread.
                mainHandler.post {
                    showDownloadOverlay(false)
                    installApk(targetFile)
                }
            } catch (e: Exception) {
                // Every failure hides the overlay. The error dialog is built only if the activity
                // is still alive.
                mainHandler.post {
                    showDownloadOverlay(false)
                    if (!isFinishing && !isDestroyed) {
                        AlertDialog.Builder(this)
                            .setTitle("")
                            .setMessage("安装包下载失败：${e.message}\n\n请稍后重试。")
                            .setPositiveButton("", null)
                            .show()
                    }
                }
            } finally {
                // Releases the final connection; earlier redirect hops were closed inside the
                // loop.
                connection?.disconnect()
            }
        }
    }

    /**
     * Showing the overlay resets its text to 0% so a previous download's percentage is not shown.
     */
    private fun showDownloadOverlay(show: Boolean) {
        downloadOverlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) downloadText.text = "正在下载安装包… 0%"
    }

    private fun installApk(file: File) {
        // From API 26 on, installing requires the install-unknown-apps permission. The file is
        // kept in pendingApk and the user is offered the settings screen, and onResume finishes
        // the install after the return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingApk = file
            AlertDialog.Builder(this)
                .setTitle("需要安装权限")
                .setMessage("")
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        )
                    } catch (e: Exception) {
                        toast("无法打开安装权限设置")
                    }
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        try {
            // Shares the cached file as a content URI with a read grant so the system installer
            // can open it. NEW_TASK starts the installer as its own task.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            toast("无法启动安装程序：${e.message}")
        }
    }
}
