/*
 * Drives the update flow as the page would, through the bridge object of a real Robolectric
 * MainActivity. A local HTTP server returns body only for /app.apk and 404 for anything else, and
 * records the request count and User-Agent. APKs are built with aapt, so only their versionCode
 * varies. Outcomes are read from the exact JavaScript the activity last evaluated, polled with
 * waitFor because results arrive from a background thread, and from the intents it started. setUp
 * denies install permission, and tests grant it where needed.
 */
package online.obletor.luoying

import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Port 0 picks a free port, which update() reads back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private var body = ByteArray(0)
  private var requests = 0
  private var agent: String? = null
  /**
   * The activity is built but not created here, so each test can set body, files and permission
   * before controller.setup().
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  private val web get() = webOf(controller.get())

  @Before
  fun setUp() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Each test has a new cacheDir, so FileProvider's static root cache must be cleared.
    clearFileProviderRoots()
    server.createContext("/") { ex ->
      requests++
      agent = ex.requestHeaders.getFirst("User-Agent")
      val ok = ex.requestURI.path == "/app.apk"
      // A length of -1 sends the 404 with no body.
      ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) body.size.toLong() else -1)
      ex.responseBody.use { if (ok) it.write(body) }
    }
    server.start()
  }

  @After
  fun tearDown() = server.stop(0)

  private fun apk(versionCode: Int): ByteArray {
    val dir = Files.createTempDirectory("apk").toFile()
    File(dir, "AndroidManifest.xml").writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
        package="online.obletor.luoying" android:versionCode="$versionCode" />"""
    )
    // Needs aapt on the PATH and the framework resources at the given path; the exit code must be
    // 0.
    val aapt = ProcessBuilder(
      "aapt", "package", "-M", "$dir/AndroidManifest.xml",
      "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk"
    ).inheritIO().start()
    assertEquals(0, aapt.waitFor())
    return File(dir, "app.apk").readBytes()
  }

  /** What the page calls: window.LuoYing.update(url, version). */
  private fun update(path: String, version: String) =
    (shadowOf(web).getJavascriptInterface("LuoYing") as MainActivity.Bridge)
      .update("http://127.0.0.1:${server.address.port}$path", version)

  /**
   * Matches the exact call string, with detail defaulting to an empty string.
   */
  private fun told(type: String, detail: String = "") =
    waitFor { shadowOf(web).lastEvaluatedJavascript == "window.onAppUpdate&&window.onAppUpdate(\"$type\",\"$detail\")" }

  /**
   * Takes the next started intent off the queue, so each call sees a newer one.
   */
  private fun started(): Intent = shadowOf(controller.get()).nextStartedActivity

  @Test
  fun updatesThroughTheBridge() {
    body = apk(8)
    controller.setup()
    update("/app.apk", "1.4.2")
    told("perm")
    assertEquals(web.settings.userAgentString, agent)
    // Without install permission, the updater reports perm and opens the unknown-sources settings
    // screen.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // Pausing and resuming simulates a return from settings; onResume now sees the permission and
    // installs.
    controller.pause().resume()
    told("installing")
    val install = started()
    assertEquals(Intent.ACTION_VIEW, install.action)
    // The kept file is named after the version string given to update.
    assertEquals("content://online.obletor.luoying.files/update/luoying-1.4.2.apk", install.dataString)
    assertEquals("application/vnd.android.package-archive", install.type)
  }

  @Test
  fun httpErrorIsNetwork() {
    controller.setup()
    update("/missing.apk", "1.4.2")
    told("error", "network")
  }

  @Test
  fun lowerVersionIsInvalidAndLeavesNothing() {
    body = apk(6)
    controller.setup()
    update("/app.apk", "1.4.0")
    told("error", "invalid")
    // A rejected download leaves no file in the update folder.
    assertEquals(0, File(app.cacheDir, "update").list()!!.size)
  }

  @Test
  fun resumeWithPermissionStillOffIsDenied() {
    body = apk(8)
    controller.setup()
    update("/app.apk", "1.4.2")
    told("perm")
    controller.pause().resume()
    told("error", "denied")
  }

  @Test
  fun secondStartInstallsTheKeptFile() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    body = apk(8)
    controller.setup()
    update("/app.apk", "1.4.2")
    told("installing")
    started()
    update("/app.apk", "1.4.2")
    assertEquals(Intent.ACTION_VIEW, started().action)
    // The second start reuses the kept APK, so the server is hit only once.
    assertEquals(1, requests)
  }

  @Test
  fun cleanupAtStartKeepsOnlyNewerApks() {
    val dir = File(app.cacheDir, "update").apply { mkdirs() }
    File(dir, "luoying-1.4.2.apk").writeBytes(apk(8))
    File(dir, "luoying-1.4.1.apk").writeBytes(apk(7))
    File(dir, "luoying-1.4.0.apk").writeBytes(apk(6))
    // A leftover .part file is removed as well.
    File(dir, "luoying-1.4.3.apk.part").writeText("x")
    controller.setup()
    // Polled because the cleanup may finish after setup returns.
    waitFor { dir.list()!!.toList() == listOf("luoying-1.4.2.apk") }
  }
}
