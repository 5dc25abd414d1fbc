package com.beldetor.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app as its launcher does, under Robolectric (the Android host here), writes the main
 * screen to target/screens/main.png and prints the texts on it. Run by the README's start command;
 * its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreen {
    @Test
    fun start() {
        // visible() attaches the window so the decor view gets laid out; without it width and
        // height stay 0 and createBitmap throws.
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/screens/main.png")
        // Creates target/screens on a first run; an existing directory is fine.
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality figure of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        texts(decor).forEach(::println)
        println("Main screen written to $png")
    }

    /**
     * Walks depth-first in child order; buttons are TextViews, so their labels are listed too, and
     * other views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }
}
