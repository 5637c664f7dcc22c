package online.obletor.luoying

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The WebView that MainActivity shows. */
fun webOf(activity: Activity) = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView

/** FileProvider keeps each authority's roots in a static map, and each test has a new cacheDir. */
fun clearFileProviderRoots() =
  (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Runs the main looper until [done] holds, for work that comes back from a background thread. */
fun waitFor(done: () -> Boolean) {
  // Gives up after 10 seconds; the final assert then fails the test.
  val end = System.currentTimeMillis() + 10_000
  while (!done() && System.currentTimeMillis() < end) {
    // Runs tasks posted to the main thread, such as runOnUiThread from the updater.
    shadowOf(Looper.getMainLooper()).idle()
    // Lets the background thread move on between checks.
    Thread.sleep(10)
  }
  assertTrue(done())
}
