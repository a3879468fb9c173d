/*
 * Builds MainActivity through its full lifecycle under Robolectric's native graphics, drains the
 * main looper, renders the decor view into a PNG, and walks the view tree writing one line for
 * each visible labelled view. The @After hook resets app-wide singletons so that later tests in
 * the same process start clean.
 */
package com.quatevik.krakendoa

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.quatevik.krakendoa.presentation.activities.MainActivity
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): Robolectric creates the app from its manifest and opens
 * MainActivity as a phone would, with location permission granted, then writes a screenshot and
 * the visible controls' texts to target/. Not part of the test run (the name is no test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @After
    fun tearDown() = TestSupport.resetAppSingletons()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the tasks that setup posted to the main looper, so the capture shows the
        // screen after those tasks have run.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
        // is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = StringBuilder()
        fun walk(view: View) {
            // A view that is not VISIBLE is skipped together with its whole subtree.
            if (view.visibility != View.VISIBLE) return
            // Views with an id are named by their resource entry name, and others by their class's
            // simple name.
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            when {
                view is TextView -> texts.append("$name: ${view.text}\n")
                view.contentDescription != null -> texts.append("$name: ${view.contentDescription}\n")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        File("target/screen.txt").writeText(texts.toString())
        println(texts)
    }
}
