/*
 * Checks that the manifest's launcher activity is the login screen and saves a PNG of what it
 * draws. It takes the launch intent from the package manager instead of naming a class, so it
 * follows whatever the manifest declares.
 */
package belvovio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import belvovio.AccountManager.LogInActivity

import java.io.FileOutputStream

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: launches the manifest's launcher activity and writes what it shows to a PNG
 * (target/screen.png, or -Dscreenshot=FILE).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launcherShowsTheLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName yields a Class<*>, and buildActivity needs a Class of an Activity, hence
        // the unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        // Runs whatever the screen posted to the main looper before the check and the drawing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity is LogInActivity)

        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // is what makes draw put real pixels into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The -Dscreenshot system property overrides the path; FileOutputStream does not create
        // missing directories, so target/ must exist.
        FileOutputStream(System.getProperty("screenshot", "target/screen.png")).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
