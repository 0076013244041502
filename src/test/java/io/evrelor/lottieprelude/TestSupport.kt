package io.evrelor.lottieprelude

import android.os.Looper.getMainLooper
import android.support.v4.app.Fragment
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Background work reaches the main thread only while the test idles its looper. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

val MainActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.main_fragment)

val animationJson = MainActivity::class.java.getResource("/animation.json").readText()
