/*
 * Robolectric tests of the main activity, each launched through start() without the camera
 * permission. They check the toolbar title and the order of the bottom tabs, and that selecting
 * each tab swaps the fragment in main_fragment. They also check that a recreated activity restores
 * the permission screen and, once the camera permission is granted and the activity resumes,
 * replaces it with the scanner.
 */
package io.evrelor.lottieprelude

import android.Manifest
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.TextView
import io.evrelor.lottieprelude.info.fragment.InfoFragment
import io.evrelor.lottieprelude.preview.fragment.PreviewFragment
import io.evrelor.lottieprelude.scanner.fragment.CameraPermissionFragment
import io.evrelor.lottieprelude.scanner.fragment.ScannerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnCameraPermissionScreen() {
        val activity = start().get()

        assertEquals("Lottie Prelude", activity.supportActionBar!!.title)
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation)!!.menu
        assertEquals(listOf(R.id.navigation_scan, R.id.navigation_preview, R.id.navigation_info),
                (0 until menu.size()).map { menu.getItem(it).itemId })
        assertTrue(activity.screen is CameraPermissionFragment)
        // Without the permission, the grant button must be visible and not merely present in the
        // layout.
        assertEquals(View.VISIBLE, activity.screen!!.view!!.findViewById<View>(R.id.button_grant)!!.visibility)
    }

    @Test
    fun tabsOpenTheirScreens() {
        val activity = start().get()

        activity.select(R.id.navigation_preview)
        assertTrue(activity.screen is PreviewFragment)
        activity.select(R.id.navigation_info)
        assertTrue(activity.screen is InfoFragment)
        // The info layout's root is the TextView itself, so the fragment's view is cast directly.
        assertEquals(activity.getString(R.string.info_text), (activity.screen!!.view as TextView).text)
        activity.select(R.id.navigation_scan)
        assertTrue(activity.screen is CameraPermissionFragment)
    }

    @Test
    fun restoredPermissionScreenMovesOnOncePermissionIsHeld() {
        val controller = start().recreate()
        // After recreation, the restored fragment must be the only one, so restoring does not
        // stack a second screen.
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted while the activity runs, and the pause and resume cycle lets
        // it see the change. The switch may land later, so the test polls with waitFor.
        controller.pause().resume()
        waitFor { controller.get().screen is ScannerFragment }
    }
}
