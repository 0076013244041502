package io.evrelor.lottieprelude

import android.Manifest
import android.os.Looper.getMainLooper
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import io.evrelor.lottieprelude.extension.code
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app with the given saved code, and with the camera permission when [camera] holds. */
fun start(code: String? = null, camera: Boolean = false): ActivityController<MainActivity> {
    val application = RuntimeEnvironment.getApplication()
    application.defaultSharedPreferences().code = code
    if (camera) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Background work reaches the main thread only while the test idles its looper. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

fun MainActivity.select(tab: Int) {
    findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = tab
    shadowOf(getMainLooper()).idle()
}

val MainActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.main_fragment)

val animationJson = MainActivity::class.java.getResource("/animation.json").readText()
