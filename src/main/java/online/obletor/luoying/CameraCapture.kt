/*
 * Gives the camera a writable output file and later turns the captured photo into a smaller JPEG
 * for sending. newPhotoFile clears files in cacheDir/camera older than KEEP_MS and names the new
 * file by the current time. uriFor shares that file through FileProvider. shrink reads the result,
 * downsamples and rotates it into a new file in the same directory, and deletes the original only
 * if every step succeeds.
 */
package online.obletor.luoying

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * 拍照到文件的原生半边：用 FileProvider 给相机一个可写的全分辨率输出文件。
 *
 * 文件放 cacheDir/camera：照片只是一次性素材，不需要长期留在 app 存储里。
 */
object CameraCapture {
  private const val DIR = "camera"

  // 超过这个时限的旧缓存照顺手删，免得残留堆在盘上。
  private const val KEEP_MS = 24 * 60 * 60 * 1000L

  /** 准备一个本次拍照的输出文件。 */
  fun newPhotoFile(context: Context): File {
    val dir = File(context.cacheDir, DIR)
    dir.mkdirs()
    val now = System.currentTimeMillis()
    // Applies to every file in the folder, including send- files that shrink produced earlier.
    dir.listFiles()?.forEach { old -> if (now - old.lastModified() > KEEP_MS) old.delete() }
    return File(dir, "photo-$now.jpg")
  }

  /** 把输出文件包成 content:// URI 交给相机。 */
  fun uriFor(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".files", file)

  // 发送前下采样的长边上限与 JPEG 质量。
  private const val MAX_SIDE = 2560
  private const val QUALITY = 88

  /**
   * 发送前"缩一道"：把原片解码降采样到长边 ≤MAX_SIDE、JPEG 按 QUALITY 重新压缩（按
   * orientation 烘回像素），写到原片同目录的新文件返回，成功时删除原片。返回 null = 没法缩（不存在/损坏/出错）。
   */
  fun shrink(source: File): File? {
    return try {
      // An empty file means the camera wrote nothing, so there is nothing to shrink.
      if (!source.exists() || source.length() == 0L) return null
      val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(source.path, opts)
      val w = opts.outWidth
      val h = opts.outHeight
      if (w <= 0 || h <= 0) return null
      // 先 inSampleSize 粗采样到接近目标（省内存/解码耗时），再精确缩放到 MAX_SIDE。
      var sample = 1
      // Doubles the sample size while the halved long side still reaches MAX_SIDE. For a 6000x4000
      // image, the sample becomes 2 and decodes to about 3000x2000.
      while (maxOf(w, h) / (sample * 2) >= MAX_SIDE) sample *= 2
      val sampledRaw = BitmapFactory.decodeFile(
        source.path,
        BitmapFactory.Options().apply { inSampleSize = sample },
      ) ?: return null
      val matrix = Matrix()
      val side = maxOf(sampledRaw.width, sampledRaw.height)
      // Continuing the 6000x4000 example, this scales by 2560/3000 to about 2560x1707.
      if (side > MAX_SIDE) matrix.postScale(MAX_SIDE.toFloat() / side, MAX_SIDE.toFloat() / side)
      // 按原 orientation 烘回像素（重新编码时 EXIF 不会带过去，得把朝向落进像素里）。
      val orientation = ExifInterface(source.path)
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
      // Any other orientation, including mirrored ones, is treated as no rotation.
      val rot = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
      }
      if (rot != 0f) matrix.postRotate(rot)
      // If no scaling or rotation is needed, the decoded bitmap is written as is, and it is
      // recycled only once below.
      val outBmp = if (matrix.isIdentity) sampledRaw
      else Bitmap.createBitmap(sampledRaw, 0, 0, sampledRaw.width, sampledRaw.height, matrix, true)
      // The new name is based on the current time, so it differs from the photo- source file.
      val dst = File(source.parentFile, "send-${System.currentTimeMillis()}.jpg")
      FileOutputStream(dst).use { outBmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
      if (outBmp !== sampledRaw) outBmp.recycle()
      sampledRaw.recycle()
      // Runs only after the compressed file has been written, so the original is kept whenever
      // shrink returns null.
      source.delete()
      dst
    } catch (_: Throwable) {
      // Covers decode, EXIF and write failures, as well as out-of-memory errors, since it catches
      // Throwable.
      null
    }
  }
}
