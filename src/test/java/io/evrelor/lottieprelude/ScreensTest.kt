/*
 * Robolectric tests of the single screens: the permission request, the scan result and the
 * preview. Each test seeds the saved code and cache files, starts MainActivity through start(),
 * and drives it by clicking buttons on the current screen or by selecting tabs. After each action
 * it idles the main looper so posted work runs. The scan result test decodes the shown QR bitmap
 * with ZXing and checks sharing and cancelling. The preview tests load a Lottie animation from
 * cache files and check the placeholder and the error dialog.
 */
package io.evrelor.lottieprelude

import android.Manifest
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.evrelor.lottieprelude.extension.code
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import io.evrelor.lottieprelude.extension.getCode
import io.evrelor.lottieprelude.scanner.fragment.CameraPermissionFragment
import io.evrelor.lottieprelude.scanner.fragment.ScanResultFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Clicks a button inside the current screen's view, then idles the main looper so the work the
     * click posts has run before any assertion.
     */
    private fun MainActivity.click(button: Int) {
        screen!!.view!!.findViewById<Button>(button)!!.performClick()
        shadowOf(mainLooper).idle()
    }

    @Test
    fun grantAsksForTheCamera() {
        val activity = start().get()
        activity.click(R.id.button_grant)
        // Robolectric records the request instead of showing a system dialog, so no answer arrives
        // and the screen stays on the permission fragment.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        assertTrue(activity.screen is CameraPermissionFragment)
    }

    @Test
    fun heldPermissionWithSavedCodeOpensTheScanResult() {
        // With the permission held and a code saved, the first screen is the scan result, reached
        // asynchronously.
        val activity = start("abc", camera = true).get()
        waitFor { activity.screen is ScanResultFragment }
    }

    @Test
    fun scanResultShowsSharesAndCancelsTheCode() {
        val activity = start("abc").get()
        activity.select(R.id.navigation_scan)

        val bitmap = (activity.screen!!.view!!.findViewById<ImageView>(R.id.imageView)!!.drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row with a stride of the width, which is the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val luminance = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("abc", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text)

        activity.click(R.id.buttonShare)
        // Share must start an ACTION_SEND whose text is share_text filled with the code.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(activity.getString(R.string.share_text, "abc"), share.getStringExtra(Intent.EXTRA_TEXT))

        activity.click(R.id.buttonCancel)
        // Cancel clears the saved code and falls back to the permission screen, since this test
        // never grants the camera.
        assertNull(activity.defaultSharedPreferences().getCode())
        assertTrue(activity.screen is CameraPermissionFragment)
    }

    /**
     * Writes the animation JSON to each path relative to the cache, creating parent folders first.
     * It then starts with the given code and opens the preview tab.
     */
    private fun preview(code: String?, vararg files: String): MainActivity {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        for (file in files) File(cache, file).apply { parentFile.mkdirs() }.writeText(animationJson)
        return start(code).get().apply { select(R.id.navigation_preview) }
    }

    @Test
    fun previewPlaysTheAnimationFromTheCodesFolderOrItsFirstSubfolder() {
        // A 3x5 PNG at abc/images/img_0.png. The asset check below compares its size to show
        // images are read from the code's own folder.
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "abc/images/img_0.png").apply { parentFile.mkdirs() }
        ImageIO.write(BufferedImage(3, 5, BufferedImage.TYPE_INT_ARGB), "png", image)
        // abc holds anim.json directly, while xyz holds it only in its subfolder first, which
        // covers both cases in the test name.
        val activity = preview("abc", "abc/anim.json", "xyz/first/anim.json")
        var animation = activity.screen!!.view!!.findViewById<LottieAnimationView>(R.id.animation_view)!!
        // frame > 0 shows that playback has started, not just that the composition loaded.
        waitFor { animation.composition != null && animation.frame > 0 }
        val bitmap = (animation.drawable as LottieDrawable).getImageAsset("image_0")
        assertEquals(listOf(3, 5), listOf(bitmap!!.width, bitmap.height))

        activity.defaultSharedPreferences().code = "xyz"
        // Reselecting the tab reloads the preview for the new code, and the view is looked up
        // again because the screen may be a new one.
        activity.select(R.id.navigation_preview)
        animation = activity.screen!!.view!!.findViewById(R.id.animation_view)!!
        waitFor { animation.composition != null }
    }

    @Test
    fun previewWithoutCodeShowsThePlaceholder() {
        // With no saved code, preview(null) writes no files and the preview shows only the
        // placeholder.
        val activity = preview(null)
        assertEquals(View.VISIBLE, activity.screen!!.view!!.findViewById<View>(R.id.preview_scan_placeholder)!!.visibility)
    }

    @Test
    fun previewWithoutJsonOrFolderShowsTheError() {
        // empty has a folder holding no JSON, and missing has no folder at all. Both must raise
        // the same error message.
        for (code in listOf("empty", "missing")) {
            preview(code, "empty/notes.txt")
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading_animation_json), dialog.message)
            // Resetting makes the next iteration read its own dialog rather than this one.
            ShadowAlertDialog.reset()
        }
    }
}
