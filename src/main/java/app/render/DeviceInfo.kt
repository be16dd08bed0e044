/*
 * Builds a plain-text report in three sections (device, render and app) from Build constants,
 * system properties, system services, /proc/cpuinfo and strings from the GL context.
 * buildDeviceReport is the only public entry point, and readCpuModel and isRooted each supply one
 * of its lines. isRooted may start a child process through execSucceeds. The GL strings come from
 * the context that is current on the calling thread, so the report has to be built on a thread
 * with a current GL context.
 */
package app.render

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import text.SizeFormatter
import app.util.UrlOpener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import core.AppContext

internal object DeviceInfo {
  /**
   * True when the process starts and exits with code 0; the process is then released.
   */
  private fun execSucceeds(s: String): Boolean {
    // Stays false when exec or waitFor throws, so a missing binary counts as a failed command
    // rather than an error.
    var result = false
    try {
      val process = Runtime.getRuntime().exec(s)
      // waitFor blocks the caller until the child process exits.
      result = process.waitFor() == 0
      process.destroy()
    } catch (e: Exception) {
    }
    return result
  }

  // Reads the CPU model name and core count from /proc/cpuinfo
  private fun readCpuModel(): String {
    val cpuFile = File("/proc/cpuinfo")
    // Stays "unknown" when the file is missing or has neither a model name line nor a hardware
    // line.
    var res = "unknown"
    var nCores = 0
    if (cpuFile.exists()) {
      cpuFile.bufferedReader().forEachLine {
        val segs = it.split(":")
        // Only lines with exactly one colon are parsed. Spaces in the key become underscores, so
        // "model name" matches model_name.
        if (segs.size == 2) {
          val name = segs[0].trim().replace(" ", "_")
          if (name.startsWith("model_name")) {
            res = segs[1].trim()
          } else if (name == "processor") {
            nCores += 1
          } else if (name.lowercase(Locale.getDefault()).startsWith("hardware") && res == "unknown") {
            res = segs[1].trim()
          }
        }
      }
    }

    // Each processor line counts one core; for example, processor entries 0 to 3 append " (4
    // cores)".
    if (nCores > 0) {
      res += " ($nCores cores)"
    }

    return res
  }

  // Root heuristics: test-keys build, Superuser app present, or a runnable su lookup
  private fun isRooted(): Boolean {
    // Any one of the three checks is enough. They run left to right, so the su lookup process
    // starts only when the first two checks fail.
    return Build.TAGS != null && Build.TAGS.contains("test-keys") || try {
      File("/system/app/Superuser.apk").exists()
    } catch (e: Exception) {
      false
    } || execSucceeds("/system/xbin/which su");
  }

  @JvmStatic
  fun buildDeviceReport(): String {
    var res: String
    // getMemoryInfo fills this object in place, so it must run before the RAM line reads it.
    var memoryInfo = ActivityManager.MemoryInfo()
    val context = AppContext.get().context
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)

    res = "========= Device info =========\n"
    res += "Android ${Build.VERSION.RELEASE} ${System.getProperty("os.arch")} (sdk:${Build.VERSION.SDK_INT})" + "\n"
    res += "Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}" + "\n"
    res += "Rooted: " + (if (isRooted()) "yes" else "no") + "\n"
    res += "Device: ${Build.MANUFACTURER} ${Build.MODEL}" + "\n"
    res += "CPU: " + readCpuModel() + "\n"
    // glGetString reads from the context that is current on the calling thread.
    res += "GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} ${GLES20.glGetString(GLES20.GL_RENDERER)}" + "\n"
    res += "Display: ${UrlOpener.getScreenWidth(context)}x${UrlOpener.getScreenHeight(context)}\n"


    // availMem is the free memory and totalMem the device total, both in bytes before formatting.
    res += "RAM: ${SizeFormatter.formatBytes(memoryInfo.availMem)} / ${SizeFormatter.formatBytes(memoryInfo.totalMem)}" + "\n"
    // BatteryManager.getIntProperty and isPowerSaveMode need API 21, so older devices get no
    // battery line. The "Safe mode" label shows the power-save flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
      val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
      res += "Battery: ${batLevel}% Safe mode:" + (if (pm.isPowerSaveMode) "yes" else "no") + "\n"
    }


    res += "========= Render info =========\n"
    res += GLES20.glGetString(GLES20.GL_VERSION) + "\n"
    res += GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION) + "\n"

    // Counts as ES 3 only when the version string contains "OpenGL ES 3.". Extension lines are
    // printed only for ES 2, so "OpenGL ES 3.2 ..." skips them.
    val glVersion = (if (GLES20.glGetString(GLES20.GL_VERSION).contains("OpenGL ES 3.")) 3 else 2)
    if (glVersion == 2) {
      val ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
      res += "3D textures: " + (if (ext.contains("texture3D") or ext.contains("texture_3D")) "yes" else "no") + "\n"
      res += "Instancing: " + (if (ext.contains("EXT_draw_instanced")) "yes" else "no") + "\n"
    }

    res += "============= App =============\n"
    val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // Formats with the local clock and the default locale.
    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    val dtStr = sdf.format(Date())
    res += "Version: ${pInfo.versionName}" + "\n"
    res += "System time: $dtStr\n"
    res += "===============================\n"
    return res
  }
}
