/*
 * Checks a freshly created MainActivity: the WebView has loaded SITE_URL with JavaScript and DOM
 * storage on. It also checks the app name, launcher icon, and that the theme's window background
 * uses the same shell_page color as the WebView.
 */
package online.obletor.luoying

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsAndShowsThePage() {
    val activity = Robolectric.setupActivity(MainActivity::class.java)
    val web = webOf(activity)
    assertEquals(BuildConfig.SITE_URL, shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertEquals("LuoYing", activity.getString(R.string.app_name))
    assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
    // Reads windowBackground from the activity theme; 0 is the fallback if it is missing.
    val page = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
    assertEquals(activity.getColor(R.color.shell_page), page.getColor(0, 0))
  }
}
