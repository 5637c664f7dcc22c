/*
 * Downloads an update APK on a background thread, checks it against the installed package, and
 * hands it to the system installer, reporting each stage through emit. start launches the
 * download, and the result is posted back to the main looper in onDownloaded, which stores the
 * file in ready and calls install. If installs from this source are not yet allowed, install opens
 * the system settings screen and sets waitingPermission. onResume then continues with the same
 * ready file. A later start for the same version reuses that file instead of downloading again.
 */
package online.obletor.luoying

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 应用内更新原生端：用原生 HTTP 把 APK 下到 cacheDir（不经过 WebView，
 * 流式下载不会撑爆 Web 堆），校验后交给系统安装器。
 *
 * 事件经 emit(type, detail) 推回 Web：
 *   progress  下载百分比（字符串），失败不走这里
 *   installing 安装面板已弹出——不是安装完成
 *   perm      需要用户去放行"此来源应用"，放行后回来自动继续
 *   error     detail = 失败原因（storage/network/invalid/denied/other）
 */
class AppUpdater(
  private val activity: Activity,
  private val emit: (type: String, detail: String) -> Unit
) {
  /**
   * The download thread posts progress events and onDownloaded through this handler, so emit and
   * the ready fields are updated on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Set in start before the thread begins and cleared in onDownloaded; any start call in between
   * returns immediately.
   */
  @Volatile
  private var downloading = false

  /**
   * The last APK that passed verify, paired with the version string that start received for it.
   */
  private var ready: File? = null
  private var readyVersion = ""
  private var waitingPermission = false

  /** 后台清掉 update 目录里不比已装版本新的 APK，其余文件一并删除 */
  fun cleanupOld() {
    val dir = File(activity.cacheDir, DIR)
    Thread {
      // If the installed version cannot be read, the limit becomes Long.MAX_VALUE, so no cached
      // APK survives.
      val installed = runCatching { versionCodeOf(installedInfo(activity.packageManager, activity.packageName)) }
        .getOrDefault(Long.MAX_VALUE)
      dir.listFiles()?.forEach { file ->
        val keep = file.name.endsWith(".apk") && runCatching {
          val info = archiveInfo(activity.packageManager, file.path)
          info != null && versionCodeOf(info) > installed
        }.getOrDefault(false)
        if (!keep) file.delete()
      }
    }.start()
  }

  fun start(url: String, version: String, userAgent: String) {
    if (downloading) return
    val file = ready
    // Both the file and the version string must match, so a different version always triggers a
    // new download.
    if (file != null && file.isFile && readyVersion == version) {
      install(file)
      return
    }
    downloading = true
    emit("progress", "0")
    val dir = File(activity.cacheDir, DIR)
    Thread {
      val result = runCatching { download(url, version, userAgent, dir) }
      main.post { onDownloaded(result, version) }
    }.start()
  }

  private fun onDownloaded(result: Result<File>, version: String) {
    downloading = false
    result
      .onSuccess { file ->
        ready = file
        readyVersion = version
        install(file)
      }
      .onFailure { err -> emit("error", reasonOf(err)) }
  }

  /** 从系统安装设置页"此来源应用开关"回来：放行了就接着装 */
  fun onResume() {
    if (!waitingPermission) return
    waitingPermission = false
    val file = ready ?: return
    if (!file.isFile) {
      emit("error", "other")
      return
    }
    if (canInstall()) launchInstaller(file) else emit("error", "denied")
  }

  /**
   * ENOSPC in an IOException message means the disk is full. A NameNotFoundException from the
   * version checks is not an IOException, so it maps to "other".
   */
  private fun reasonOf(err: Throwable): String = when (err) {
    is Failure -> err.reason
    is IOException ->
      if (err.message?.contains("ENOSPC") == true) "storage" else "network"
    else -> "other"
  }

  /** 流式下载到 .part，全程校验；成功才 rename，任何失败都不留脏 APK */
  @Throws(PackageManager.NameNotFoundException::class, IOException::class, Failure::class)
  private fun download(url: String, version: String, userAgent: String, dir: File): File {
    if (!dir.isDirectory && !dir.mkdirs()) throw Failure("storage")
    val final = File(dir, "luoying-$version.apk")
    // A complete file from an earlier run that still verifies is returned without touching the
    // network.
    if (final.isFile && runCatching { verify(final) }.isSuccess) return final
    // Clears every other file in the directory before writing, including older versions and
    // leftover .part files.
    dir.listFiles()?.forEach { it.delete() }

    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15_000
      readTimeout = 30_000
      // Redirects are not followed, so a 3xx response fails the status check below as "network".
      instanceFollowRedirects = false
      setRequestProperty("User-Agent", userAgent)
      // Asks for an uncompressed body, so the declared length can be compared with the bytes
      // actually read.
      setRequestProperty("Accept-Encoding", "identity")
    }
    val tmp = File(dir, "luoying-$version.apk.part")
    try {
      val code = conn.responseCode
      if (code !in 200..299) throw Failure("network")
      // This is -1 when the server sends no length. In that case the space check and progress
      // events are skipped, and only the MAX_BYTES cap and the empty-body check apply.
      val length = conn.contentLengthLong
      if (length > MAX_BYTES) throw Failure("invalid")
      // For example, a declared 50 MB needs at least 70 MB of usable space.
      if (length > 0 && dir.usableSpace < length + SPARE_BYTES) throw Failure("storage")
      conn.inputStream.use { input ->
        FileOutputStream(tmp).use { out ->
          val buf = ByteArray(65536)
          var done = 0L
          var lastPct = 0
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            done += n
            if (done > MAX_BYTES) throw Failure("invalid")
            out.write(buf, 0, n)
            if (length > 0) {
              // For example, 21 MB of 40 MB gives 52. An event is sent only after a gain of at
              // least 2 points, and the value is capped at 99 so that 100 is sent only after
              // verification.
              val pct = (done * 100 / length).toInt().coerceIn(0, 99)
              if (pct >= lastPct + 2) {
                lastPct = pct
                main.post { emit("progress", pct.toString()) }
              }
            }
          }
          // 一个字节没收到、或与声明长度对不上，视为断流
          if (done == 0L || (length > 0 && done != length)) throw Failure("network")
        }
      }
      if (!tmp.renameTo(final)) throw Failure("storage")
    } catch (e: Throwable) {
      // Any failure, including a mismatched length or a failed rename, removes the partial file
      // before rethrowing.
      tmp.delete()
      throw e
    } finally {
      conn.disconnect()
    }
    // A renamed file that fails the package checks is deleted, so the reuse at the top of download
    // never sees it.
    runCatching { verify(final) }.onFailure {
      final.delete()
      throw it
    }
    main.post { emit("progress", "100") }
    return final
  }

  /** 包名一致、versionCode 不低于已装版本，才值得交给安装器 */
  @Throws(PackageManager.NameNotFoundException::class, Failure::class)
  private fun verify(apk: File) {
    val pm = activity.packageManager
    val info = archiveInfo(pm, apk.path) ?: throw Failure("invalid")
    if (info.packageName != activity.packageName) throw Failure("invalid")
    val current = installedInfo(pm, activity.packageName)
    // An equal versionCode passes, so reinstalling the same version is allowed.
    if (versionCodeOf(info) < versionCodeOf(current)) throw Failure("invalid")
  }

  private fun archiveInfo(pm: PackageManager, path: String): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      pm.getPackageArchiveInfo(path, 0)
    }

  private fun installedInfo(pm: PackageManager, name: String): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      pm.getPackageInfo(name, 0)
    }

  private fun versionCodeOf(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

  private fun canInstall(): Boolean =
    activity.packageManager.canRequestPackageInstalls()

  private fun install(file: File) {
    if (canInstall()) {
      launchInstaller(file)
      return
    }
    // Set before opening settings so onResume knows to continue. It is cleared in onFailure below
    // if no settings screen can be opened.
    waitingPermission = true
    // Sent before the settings screen opens, so Web can tell the user why the install paused.
    emit("perm", "")
    runCatching {
      activity.startActivity(
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.packageName)
        )
      )
    }.onFailure { waitingPermission = false; emit("error", "denied") }
  }

  private fun launchInstaller(file: File) {
    runCatching {
      // Uses the same ".files" authority as CameraCapture.uriFor. Read permission on the content
      // URI is granted to the installer through the intent flag.
      val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
      activity.startActivity(
        Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, MIME)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      )
    }.onSuccess { emit("installing", "") }.onFailure { emit("error", "other") }
  }

  /**
   * The message of a Failure is one of the reason strings that reasonOf passes through unchanged.
   */
  private class Failure(val reason: String) : Exception(reason)

  companion object {
    private const val DIR = "update"
    private const val MIME = "application/vnd.android.package-archive"

    // 上限 80MB：只防坏响应吃爆磁盘
    private const val MAX_BYTES = 80L * 1024 * 1024

    // 下载前除包本身外再留 20MB 裕量
    private const val SPARE_BYTES = 20L * 1024 * 1024
  }
}
