package online.obletor.luoying

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/** 壳：整窗一个 WebView 显示 SITE_URL，把更新接到页面上。 */
class MainActivity : Activity() {
  private lateinit var web: WebView
  private lateinit var updater: AppUpdater
  private lateinit var userAgent: String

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
        val args = JSONObject.quote(type) + "," + JSONObject.quote(detail)
        web.evaluateJavascript("window.onAppUpdate&&window.onAppUpdate($args)", null)
      }
    }
    web.addJavascriptInterface(Bridge(), "LuoYing")
    setContentView(web)
    updater.cleanupOld()
    web.loadUrl(BuildConfig.SITE_URL)
  }

  override fun onResume() {
    super.onResume()
    updater.onResume()
  }

  /** 页面里的 window.LuoYing；在 WebView 的 JavaBridge 线程上调用 */
  inner class Bridge {
    @JavascriptInterface
    fun update(url: String, version: String) = updater.start(url, version, userAgent)
  }
}
