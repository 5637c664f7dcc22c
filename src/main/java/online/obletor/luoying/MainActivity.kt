/*
 * Shows the site in a single full-window WebView and connects two native features to the page. The
 * page starts updates through the LuoYing bridge object, and AppUpdater events return to page
 * script on the UI thread. For file inputs that ask for capture, the activity stores the target
 * photo file and the WebView's callback in fields. It then launches the camera and answers that
 * callback in onActivityResult. Old update files are cleaned up before the site loads.
 */
package online.obletor.luoying

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.json.JSONObject
import java.io.File

/** 壳：整窗一个 WebView 显示 SITE_URL，把更新和拍照接到页面上。 */
class MainActivity : Activity() {
  private lateinit var web: WebView
  private lateinit var updater: AppUpdater
  /**
   * Read once here on the UI thread, so the bridge, which runs on another thread, can pass it to
   * the updater without touching the WebView.
   */
  private lateinit var userAgent: String
  /**
   * photo and chooser hold one pending capture from onShowFileChooser until onActivityResult; both
   * are null when none is pending.
   */
  private var photo: File? = null
  private var chooser: ValueCallback<Array<Uri>>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = WebView(this)
    web.setBackgroundColor(getColor(R.color.shell_page))
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    userAgent = web.settings.userAgentString
    // 更新事件交给页面的 window.onAppUpdate(type, detail)，总在 UI 线程
    updater = AppUpdater(this) { type, detail ->
      runOnUiThread {
        // quote turns each value into a quoted, escaped JS string literal, e.g. type perm with an
        // empty detail gives "perm","".
        val args = JSONObject.quote(type) + "," + JSONObject.quote(detail)
        // The && guard keeps a page without a handler from throwing.
        web.evaluateJavascript("window.onAppUpdate&&window.onAppUpdate($args)", null)
      }
    }
    web.addJavascriptInterface(Bridge(), "LuoYing")
    web.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
      ): Boolean {
        // Returning false leaves inputs that don't request capture to the WebView's own handling,
        // and no activity is started.
        if (!params.isCaptureEnabled) return false
        val file = CameraCapture.newPhotoFile(this@MainActivity)
        photo = file
        chooser = callback
        // The grant flags let the camera app write the photo through the content Uri.
        startActivityForResult(
          Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, CameraCapture.uriFor(this@MainActivity, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION),
          CAPTURE
        )
        return true
      }
    }
    setContentView(web)
    updater.cleanupOld()
    web.loadUrl(BuildConfig.SITE_URL)
  }

  override fun onResume() {
    super.onResume()
    // Lets the updater act on a return from another screen, such as the unknown-sources settings.
    updater.onResume()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != CAPTURE) return super.onActivityResult(requestCode, resultCode, data)
    // sent stays null if there is no pending photo, the result is not OK, or shrink yields null.
    val sent = photo?.takeIf { resultCode == RESULT_OK }?.let { CameraCapture.shrink(it) }
    // A null value tells the page that nothing was chosen.
    chooser?.onReceiveValue(sent?.let { arrayOf(CameraCapture.uriFor(this, it)) })
    // Clearing both ensures a later result cannot answer a finished chooser or reuse its file.
    chooser = null
    photo = null
  }

  /** 页面里的 window.LuoYing；在 WebView 的 JavaBridge 线程上调用 */
  inner class Bridge {
    /**
     * Only methods with this annotation can be called from page script.
     */
    @JavascriptInterface
    fun update(url: String, version: String) = updater.start(url, version, userAgent)
  }

  private companion object {
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    const val CAPTURE = 1
  }
}
