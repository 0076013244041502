/*
 * End-to-end tests of scanning a code. A MockWebServer plays the API: it answers descriptor
 * requests with file lists, serves the listed files, and returns 404 or a 500 HTML page otherwise.
 * The api.url property points the app at it. scan() starts with the camera permission, feeds a QR
 * result straight to the scanner fragment and waits for the latest dialog to close. The tests then
 * check what landed in the cache folder, how many requests reached the server, the selected tab
 * and the saved code.
 */
package io.evrelor.lottieprelude

import android.support.design.widget.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import io.evrelor.lottieprelude.extension.getCode
import io.evrelor.lottieprelude.scanner.fragment.ScannerFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class ScanDownloadTest {
    private val server = MockWebServer().apply {
        setDispatcher(object : Dispatcher() {
            // The abc descriptor lists three files. The third key climbs out of the code's folder
            // with ../, and its uri has no route, so it would get the 404 fallback.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/descriptor/abc" -> MockResponse().setBody("""{"files":[
                    {"uri":"http://127.0.0.1:$port/files/anim","key":"anim.json"},
                    {"uri":"http://127.0.0.1:$port/files/image","key":"images/img_0.png"},
                    {"uri":"http://127.0.0.1:$port/files/escape","key":"../../escape.json"}]}""")
                "/files/anim" -> MockResponse().setBody(animationJson)
                "/files/image" -> MockResponse().setBody("png")
                "/descriptor/error" -> MockResponse().setResponseCode(500).setBody("<html>Server error</html>")
                else -> MockResponse().setResponseCode(404)
            }
        })
        start(InetAddress.getByName("127.0.0.1"), 0)
        // The property is set after start because binding to port 0 lets the system choose, and
        // $port is known only once the server is bound.
        System.setProperty("api.url", "http://127.0.0.1:$port")
    }

    @After
    fun stopServer() = server.shutdown()

    private fun scan(code: String): MainActivity {
        val activity = start(camera = true).get()
        (activity.screen as ScannerFragment).barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        // Returns once the latest dialog has been dismissed, whether the download succeeded or
        // failed.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        return activity
    }

    @Test
    fun downloadsTheDescriptorsFilesAndOpensThePreview() {
        val activity = scan("abc")

        assertEquals(animationJson, File(activity.cacheDir, "abc/anim.json").readText())
        assertEquals("png", File(activity.cacheDir, "abc/images/img_0.png").readText())
        // cacheDir/abc/../../escape.json resolves to the cache folder's parent, so the file must
        // not appear there.
        assertFalse(File(activity.cacheDir.parentFile, "escape.json").exists())
        // There are three requests: the descriptor, anim and image. The escaping entry is never
        // fetched.
        assertEquals(3, server.requestCount)
        assertEquals(R.id.navigation_preview, activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId)
        assertEquals("abc", activity.defaultSharedPreferences().getCode())
    }

    @Test
    fun unknownCodeOrErrorPageClosesTheDialogAndWritesNothing() {
        val activity = scan("nope")
        // The second scan starts a new activity in the same application, so both share one cache
        // folder.
        scan("error")

        assertFalse(File(activity.cacheDir, "nope").exists())
        assertFalse(File(activity.cacheDir, "error").exists())
        // There is one descriptor request per code. The 404 and the 500 HTML page lead to no file
        // requests and no folder.
        assertEquals(2, server.requestCount)
    }
}
