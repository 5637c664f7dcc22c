package online.obletor.luoying

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** 壳：整窗一个 WebView 显示 SITE_URL。 */
class MainActivity : Activity() {
  private lateinit var web: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = WebView(this)
    web.setBackgroundColor(getColor(R.color.shell_page))
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    setContentView(web)
    web.loadUrl(BuildConfig.SITE_URL)
  }
}
