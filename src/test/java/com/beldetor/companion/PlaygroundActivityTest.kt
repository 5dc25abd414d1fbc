/*
 * Starts PlaygroundActivity once per mode name. For each one it checks the title, that the first
 * content child is a GLSurfaceView holding the expected renderer class, that the renderer gets
 * through one create, resize and draw cycle, and that the home item finishes the activity. A
 * missing extra falls back to the GL1 renderer. An unknown name throws IllegalArgumentException.
 */
package com.beldetor.companion

import android.content.Intent
import android.opengl.GLSurfaceView
import android.view.ViewGroup
import com.beldetor.companion.PlaygroundActivity.MyRenderer_GL1
import com.beldetor.companion.PlaygroundActivity.MyRenderer_GL2
import com.beldetor.companion.PlaygroundActivity.MyRenderer_GL2_FBO
import com.beldetor.companion.PlaygroundActivity.MyRenderer_GL2_FBO_Zoomed
import com.beldetor.companion.PlaygroundActivity.MyRenderer_Textures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class PlaygroundActivityTest {
    private fun open(mode: String?): PlaygroundActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaygroundActivity::class.java)
        // A null mode leaves the extra out entirely, which is the case the first Triple covers.
        if (mode != null) intent.putExtra("PLAYGROUND_MODE", mode)
        return Robolectric.buildActivity(PlaygroundActivity::class.java, intent).setup().get()
    }

    @Test
    fun eachModeRunsItsRenderer() {
        val modes = listOf(
            Triple(null, "OpenGL ES 1 test", MyRenderer_GL1::class),
            Triple("GL1", "OpenGL ES 1 test", MyRenderer_GL1::class),
            Triple("GL2", "OpenGL ES 2 test", MyRenderer_GL2::class),
            Triple("GL2FBO", "OpenGL ES 2 FBO test", MyRenderer_GL2_FBO::class),
            Triple("TEXTURES", "Compressed textures test", MyRenderer_Textures::class),
            Triple("ZOOM", "MSAA zoom test", MyRenderer_GL2_FBO_Zoomed::class)
        )
        for ((mode, title, rendererClass) in modes) {
            val activity = open(mode)
            assertEquals(title, activity.title)
            val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GLSurfaceView
            // GLSurfaceView keeps its renderer in the private field mRenderer, so reflection is
            // used to read it.
            val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer")
                .apply { isAccessible = true }.get(view) as GLSurfaceView.Renderer
            assertEquals(rendererClass, renderer::class)
            // No surface is created under Robolectric, so the GL thread's calls are made here
            renderer.onSurfaceCreated(null, null)
            // The GL and config arguments are null, so any renderer that dereferences them fails
            // here. 640 by 480 is just the size passed to onSurfaceChanged.
            renderer.onSurfaceChanged(null, 640, 480)
            renderer.onDrawFrame(null)
            assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun unknownModeThrows() {
        // An extra that names no known mode makes the launch throw during setup.
        assertThrows(IllegalArgumentException::class.java) { open("GL3") }
    }
}
