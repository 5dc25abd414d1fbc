/*
 * Fills a device-information screen with build, platform, GPU, CPU and RAM details, often showing
 * the same figure from several sources side by side for comparison. Most rows are set
 * synchronously in onCreate. The GL strings arrive later: a 1x1 GLSurfaceView's renderer reads
 * them on the GL thread once a surface exists, then posts them to the UI thread and hides the
 * view. The native functions need the "helper" library, which the companion object loads before
 * they are first used.
 */
package com.beldetor.companion

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.regex.Pattern
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class DeviceInfoActivity : AppCompatActivity() {
    companion object {
        /**
         * System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which
         * would stop the activity before any native call.
         */
        init {
            System.loadLibrary("helper")
        }
        @JvmStatic
        external fun getprop_native(key: String): String

        @JvmStatic
        external fun raminfo_total(): Int

        @JvmStatic
        external fun raminfo_free(): Int
    }

    /**
     * Holds byte counts once getMemorySize_procfs has scaled them; free is a sum of several
     * meminfo fields.
     */
    private class MemorySize {
        var total = 0L
        var free = 0L
    }

    /**
     * Reads /proc/meminfo line by line and keeps the label and the first number from each line. If
     * the file cannot be opened, both fields stay 0 and the stack trace is printed.
     */
    private fun getMemorySize_procfs(): MemorySize {
        // The label must be letters directly followed by a colon, so lines such as "Active(anon):
        // ..." do not match.
        val pat = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)")
        val res = MemorySize()
        try {
            val raf = RandomAccessFile("/proc/meminfo", "r")
            while (true) {
                val line = raf.readLine() ?: break
                val mat = pat.matcher(line)
                if (mat.find()) {
                    val type = mat.group(1)
                    val value = mat.group(2)
                    if (type.equals("MemTotal", ignoreCase = true)) {
                        res.total = value.toLong()
                    } else if (type.equals("MemFree", ignoreCase = true) ||
                            type.equals("Cached", ignoreCase = true) ||
                            type.equals("Buffers", ignoreCase = true)) {
                        res.free += value.toLong()
                    }
                }
            }
            raf.close()
            // meminfo values are in kB
            res.total *= 1024
            res.free *= 1024
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    
        return res
    }

    // Tiny GL surface whose only purpose is to read the GL driver strings
    class TempGLSurfaceView(act: DeviceInfoActivity): GLSurfaceView(act) {
        /**
         * GLSurfaceView throws IllegalStateException if the client version is set after
         * setRenderer, so this order must be kept.
         */
        init {
            setEGLContextClientVersion(2)
            setRenderer(TempRenderer_GL2(act, this))
        }
    }
    class TempRenderer_GL2(val act: DeviceInfoActivity, val view: GLSurfaceView): GLSurfaceView.Renderer {
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}
        override fun onDrawFrame(gl: GL10?) {}
        /**
         * glGetString needs the GL context, which is only current on the GL thread, so the strings
         * are read here. The views, however, may only be changed on the UI thread, so the updates
         * are posted with runOnUiThread.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            val gl_vendor = GLES20.glGetString(GLES20.GL_VENDOR)
            val gl_renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            val gl_version = GLES20.glGetString(GLES20.GL_VERSION)
            val gl_extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)
            act.runOnUiThread {
                act.findViewById<TextView>(R.id.gl_vendor).setText(gl_vendor)
                act.findViewById<TextView>(R.id.gl_renderer).setText(gl_renderer)
                act.findViewById<TextView>(R.id.gl_version).setText(gl_version)
                act.findViewById<TextView>(R.id.gl_extensions).setText(gl_extensions)
                view.visibility = View.GONE
            }
        }
    }

    /**
     * The Up arrow enabled in onCreate has the id android.R.id.home and is handled like the Back
     * button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.dev_info)

        setContentView(R.layout.activity_device_info)

        // Alternate row backgrounds across all tables
        val toplay = findViewById<LinearLayout>(R.id.info_toplay)
        // ctr is shared by all tables and never reset, so the alternation carries on across table
        // boundaries. Row 0 gets colorInfoTableSecond and row 1 gets colorInfoTableFirst. Only
        // TableRows that are direct children of TableLayouts placed directly in info_toplay are
        // coloured.
        var ctr = 0
        toplay.children.forEach {
            if (it is TableLayout) {
                it.children.forEach {
                    if (it is TableRow) {
                        if (ctr % 2 == 1) {
                            it.setBackgroundResource(R.color.colorInfoTableFirst)
                        } else {
                            it.setBackgroundResource(R.color.colorInfoTableSecond)
                        }
                        ctr++
                    }
                }
            }
        }

        findViewById<TextView>(R.id.general_fwid).setText(Build.ID + " / " +
            Build.DISPLAY)
        findViewById<TextView>(R.id.general_fwtype).setText(Build.TYPE + " / " +
            Build.TAGS)
        findViewById<TextView>(R.id.general_product).setText(Build.PRODUCT)
        findViewById<TextView>(R.id.general_device).setText(Build.DEVICE)
        findViewById<TextView>(R.id.general_board).setText(Build.BOARD)
        findViewById<TextView>(R.id.general_manubrand).setText(Build.MANUFACTURER + " / " +
            Build.BRAND)
        findViewById<TextView>(R.id.general_model).setText(Build.MODEL)
        findViewById<TextView>(R.id.general_hw).setText(Build.HARDWARE)

        // SystemProperties is hidden API, so it is reached through reflection
        try {
            // Any failure is caught and shown as the error text, including a missing class or
            // method or a null result failing the String cast.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            (findViewById<TextView>(R.id.general_platform)).setText(
                get.invoke(null, "ro.board.platform") as String
            )
        } catch (e: Exception) {
            findViewById<TextView>(R.id.general_platform).setText("Unknown (error occurred)")
        }

        // The view has to be attached to a window for its surface, and so onSurfaceCreated, to
        // come about; 1x1 keeps it nearly invisible until the renderer hides it.
        val temp = TempGLSurfaceView(this)
        temp.setLayoutParams(ViewGroup.LayoutParams(1, 1))
        findViewById<LinearLayout>(R.id.templayout).addView(temp)

        // These placeholders remain unless the steps below find a value.
        findViewById<TextView>(R.id.cpu_cpuinfo).setText("Unknown")
        findViewById<TextView>(R.id.cpu_chipname).setText("Unknown")
        var count = 0
        try {
            // matches needs the whole line to fit, so "processor : 3" is counted. If several
            // Hardware lines exist, the last one wins.
            File("/proc/cpuinfo").readLines().forEach {
                if (Regex("processor\\s*:\\s*(\\d+)").matches(it)) {
                    count++
                }
                Regex("Hardware\\s*:\\s*(.*)").apply {
                    if (matches(it)) {
                        findViewById<TextView>(R.id.cpu_cpuinfo).setText(find(it)!!.groups[1]!!.value)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        var chipname = getprop_native("ro.chipname")
        // An empty string is treated as the property being unset, which triggers the second key.
        // If both are empty, "Unknown" stays.
        if (chipname == "") {
            chipname = getprop_native("ro.hardware.chipname")
        }
        if (chipname != "") {
            findViewById<TextView>(R.id.cpu_chipname).setText(chipname)
        }

        // The count is 0 if /proc/cpuinfo has no processor lines or could not be read.
        findViewById<TextView>(R.id.cpu_cores_cpuinfo).setText("$count")

        findViewById<TextView>(R.id.cpu_cores_java).setText("" + Runtime.getRuntime().availableProcessors())

        try {
            findViewById<TextView>(R.id.cpu_cores_sysfs)
                .setText("" + File("/sys/devices/system/cpu/").list { _: File, s: String ->
                    Regex("cpu\\d+").matches(s)
                }!!.size)
        } catch (ex: Exception) {
            findViewById<TextView>(R.id.cpu_cores_sysfs).setText("Unknown")
        }

        run {
            val memoryInfo = ActivityManager.MemoryInfo()
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            // totalMem and availMem are in bytes; the integer division truncates, so 3221225472
            // bytes becomes 3072 MB.
            val jtot = memoryInfo.totalMem / 1024 / 1024
            val jfree = memoryInfo.availMem / 1024 / 1024
            findViewById<TextView>(R.id.ram_java).setText("$jfree MB / $jtot MB")
        }
        run {
            val m = getMemorySize_procfs()
            // The free figure here includes Cached and Buffers, so it measures something different
            // from availMem above.
            findViewById<TextView>(R.id.ram_procfs).setText((m.free / 1024 / 1024).toString() + " MB / " +
                (m.total / 1024 / 1024).toString() + " MB")
        }
        run {
            // Integer division by 1024 drops any remainder before the value is shown in MB.
            val ntot = raminfo_total() / 1024
            findViewById<TextView>(R.id.ram_native).setText("$ntot MB")
        }
    }
}
