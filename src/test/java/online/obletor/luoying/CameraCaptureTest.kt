/*
 * Exercises MainActivity's camera path by calling its WebChromeClient directly with a hand-built
 * FileChooserParams. The test then plays the camera: it writes a file where the capture intent's
 * output Uri points and delivers a result code. Every value the WebView callback receives goes
 * into answers, so tests can check for one shrunk picture, a null or nothing. jpeg writes real
 * JPEGs with an EXIF orientation, so that rotation and scaling of the sent copy can be measured.
 */
package online.obletor.luoying

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraCaptureTest {
  private val activity = Robolectric.setupActivity(MainActivity::class.java)
  private val dir get() = File(activity.cacheDir, "camera")
  private val answers = mutableListOf<Array<Uri>?>()

  @Before
  fun setUp() = clearFileProviderRoots()

  /** The page's file input; returns whether the app took it. */
  private fun choose(capture: Boolean): Boolean {
    val params = object : FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = capture
      override fun getTitle(): CharSequence? = null
      override fun getFilenameHint(): String? = null
      override fun createIntent() = Intent()
    }
    val web = webOf(activity)
    // The boolean is the app's claim: true means it took the input and will answer the callback.
    return shadowOf(web).webChromeClient!!.onShowFileChooser(web, { answers.add(it) }, params)
  }

  /** Opens the chooser for a photo, lets [camera] write the shot, and answers with [result]. */
  private fun shoot(result: Int, camera: (File) -> Unit) {
    assertTrue(choose(true))
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
    val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    assertTrue(output.toString().matches(Regex("content://online\\.obletor\\.luoying\\.files/camera/photo-\\d+\\.jpg")))
    // The Uri's last segment is the file name inside the camera folder, so the fake camera writes
    // there.
    camera(File(dir, output.lastPathSegment!!))
    shadowOf(activity).receiveResult(started.intent, result, null)
    // Every shot, cancelled or not, must answer the callback exactly once.
    assertEquals(1, answers.size)
  }

  private fun jpeg(file: File, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL) {
    file.outputStream().use {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
  }

  /** The size of the one picture that the page got. */
  private fun sent(): String {
    val file = File(dir, answers.single()!!.single().lastPathSegment!!)
    // The send- prefix marks the shrunk copy, as distinct from the photo- original.
    assertTrue(file.name.matches(Regex("send-\\d+\\.jpg")))
    // inJustDecodeBounds fills in only the size, without decoding pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, opts)
    return "${opts.outWidth}x${opts.outHeight}"
  }

  @Test
  fun takesAShrunkPhotoForThePage() {
    var photo: File? = null
    shoot(Activity.RESULT_OK) { photo = it; jpeg(it, 3000, 2000, ExifInterface.ORIENTATION_ROTATE_90) }
    // 3000x2000 turned by ROTATE_90 becomes a 2000x3000 portrait, and scaling it so the long side
    // is 2560 gives 2000*2560/3000 ≈ 1706.7, rounded to 1707.
    assertEquals("1707x2560", sent())
    // The full-size original is deleted once its copy is made.
    assertFalse(photo!!.exists())
  }

  @Test
  fun otherFileInputsStayWithTheWebView() {
    assertFalse(choose(false))
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun cancelledShotGivesNull() {
    shoot(Activity.RESULT_CANCELED) { jpeg(it, 300, 200) }
    assertNull(answers.single())
    // A cancelled shot sends null and creates no send- file.
    assertEquals(listOf<String>(), dir.list()!!.filter { it.startsWith("send-") })
  }

  @Test
  fun undecodablePhotoGivesNull() {
    // An empty file cannot be decoded, so the page receives null.
    shoot(Activity.RESULT_OK) { it.writeBytes(ByteArray(0)) }
    assertNull(answers.single())
  }

  @Test
  fun smallPictureIsNotEnlarged() {
    shoot(Activity.RESULT_OK) { jpeg(it, 800, 600) }
    // An 800x600 photo is sent at its own size.
    assertEquals("800x600", sent())
  }

  @Test
  fun newPhotoDropsCachedFilesOlderThanADay() {
    dir.mkdirs()
    // Set 25 hours in the past; opening a new photo chooser deletes it but keeps the fresh file.
    val old = File(dir, "send-1.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
    val fresh = File(dir, "photo-2.jpg").apply { writeText("x") }
    assertTrue(choose(true))
    assertFalse(old.exists())
    assertTrue(fresh.exists())
  }
}
