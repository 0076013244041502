package io.evrelor.lottieprelude

import android.support.design.widget.BottomNavigationView
import android.view.View
import io.evrelor.lottieprelude.scanner.fragment.CameraPermissionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnCameraPermissionScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Lottie Prelude", activity.supportActionBar!!.title)
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation)!!.menu
        assertEquals(listOf(R.id.navigation_scan, R.id.navigation_preview, R.id.navigation_info),
                (0 until menu.size()).map { menu.getItem(it).itemId })
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)
        assertTrue(fragment is CameraPermissionFragment)
        assertEquals(View.VISIBLE, fragment!!.view!!.findViewById<View>(R.id.button_grant)!!.visibility)
    }
}
