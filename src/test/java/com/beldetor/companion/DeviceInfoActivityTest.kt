/*
 * Each test writes a system property file, starts DeviceInfoActivity under Robolectric, and
 * compares its text views. Expected values come either from the host's /proc and /sys files or
 * from the properties just written. open rewrites the file before every launch, and removeProps
 * deletes it after each test, so properties never carry over between tests.
 */
package com.beldetor.companion

import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceInfoActivityTest {
    // The property file that stubs/system_properties.c reads, named by surefire's environment
    private val props = File(System.getenv("SYSTEM_PROPERTIES_FILE"))

    private fun open(vararg properties: String): DeviceInfoActivity {
        // Properties go in one key=value per line, written before the activity is built, so they
        // are in place when setup runs onCreate.
        props.writeText(properties.joinToString("\n"))
        return Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
    }

    private fun DeviceInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @After
    fun removeProps() {
        props.delete()
    }

    @Test
    fun showsHostFigures() {
        val activity = open()
        assertEquals("Device info", activity.title)
        val cpuinfo = File("/proc/cpuinfo").readLines().count { it.startsWith("processor") }
        // Only names of the form cpu followed by digits are counted, so cpu0 to cpu7 gives 8 and
        // other entries in the directory are ignored.
        val sysfs = File("/sys/devices/system/cpu").list()!!.count { Regex("cpu\\d+").matches(it) }
        assertEquals("$cpuinfo", activity.text(R.id.cpu_cores_cpuinfo))
        assertEquals("${Runtime.getRuntime().availableProcessors()}", activity.text(R.id.cpu_cores_java))
        assertEquals("$sysfs", activity.text(R.id.cpu_cores_sysfs))
        // MemTotal is given in kB. Keeping only the digits of "MemTotal: 16384000 kB" gives
        // 16384000, and dividing by 1024 gives 16000 MB.
        val totalMb = File("/proc/meminfo").readLines().first { it.startsWith("MemTotal:") }
            .filter(Char::isDigit).toLong() / 1024
        // Only the text after the first figure is matched against the host total.
        assertTrue(activity.text(R.id.ram_procfs).endsWith(" MB / $totalMb MB"))
        assertEquals("$totalMb MB", activity.text(R.id.ram_native))
    }

    @Test
    fun chipnameFallsBackFromRoChipname() {
        // ro.chipname takes precedence when both properties are set. With only
        // ro.hardware.chipname set, its value is shown. With neither, "Unknown" is shown.
        assertEquals("first", open("ro.hardware.chipname=second", "ro.chipname=first").text(R.id.cpu_chipname))
        assertEquals("second", open("ro.hardware.chipname=second").text(R.id.cpu_chipname))
        assertEquals("Unknown", open().text(R.id.cpu_chipname))
    }

    @Test
    fun rowsAlternateAcrossTables() {
        val activity = open()
        val rows = activity.findViewById<LinearLayout>(R.id.info_toplay).children
            .filterIsInstance<TableLayout>().flatMap { it.children.filterIsInstance<TableRow>() }.toList()
        val first = activity.getColor(R.color.colorInfoTableFirst)
        val second = activity.getColor(R.color.colorInfoTableSecond)
        // The rows of all the tables are gathered together and must total 21.
        assertTrue(first != second && rows.size == 21)
        rows.forEachIndexed { i, row ->
            assertEquals(if (i % 2 == 0) second else first, (row.background as ColorDrawable).color)
        }
    }

    @Test
    fun upArrowFinishes() {
        val activity = open()
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }
}
