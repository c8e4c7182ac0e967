/*
 * Asks the package manager for every activity declared in the app's manifest, checks that there
 * are exactly 24, then builds and sets up each one under Robolectric so that any screen failing to
 * open fails the test.
 */
package belvovio

import android.app.Activity
import android.content.pm.PackageManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun everyActivityInTheManifestOpens() {
        val app = RuntimeEnvironment.getApplication()
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // Because the count is fixed, adding an activity to the manifest or removing one fails
        // here until this number is changed.
        assertEquals(24, activities.size)
        for (info in activities) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>).setup()
        }
    }
}
