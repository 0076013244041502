/*
 * Shows a Lottie animation stored in the app's cache directory, in a folder named by the code
 * saved in default shared preferences, or a scan placeholder when no code is saved. onViewCreated
 * binds the views and calls reloadAnimation. That method installs an image delegate that loads
 * bitmaps from the code folder's "images" subfolder, then plays the JSON that getAnimationJson
 * finds. Every lookup by code first goes through codeDirectory and resolveInside, which accept
 * only canonical paths strictly below their base. A failed JSON lookup shows an alert dialog
 * instead of playing.
 */
package io.evrelor.lottieprelude.preview.fragment

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieImageAsset

import io.evrelor.lottieprelude.R
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import io.evrelor.lottieprelude.extension.getCode

import java.io.File
import java.util.NoSuchElementException

class PreviewFragment: Fragment() {

    private var animationView: LottieAnimationView? = null
    private var scanPlaceholder: TextView? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animationView = view.findViewById(R.id.animation_view)
        scanPlaceholder = view.findViewById(R.id.preview_scan_placeholder)
        reloadAnimation()
    }

    private fun reloadAnimation() {
        // The result is null both when the fragment has no context and when no code is saved;
        // either way the placeholder is shown.
        val code = context?.defaultSharedPreferences()?.getCode()
        if (code == null) {
            scanPlaceholder?.visibility = View.VISIBLE
        } else {
            scanPlaceholder?.visibility = View.GONE
            animationView?.run {
                // The delegate is installed before setAnimationFromJson, so image assets
                // referenced by the JSON are fetched from this code's folder.
                setImageAssetDelegate(object : ImageAssetDelegate {
                    override fun fetchBitmap(asset: LottieImageAsset): Bitmap {
                        // An asset name that resolves outside the images folder, such as
                        // "../x.png", makes resolveInside return null, so imageFile and its path
                        // are null.
                        val imageFile = codeDirectory(code)?.let {
                            resolveInside(File(it, "images"), asset.fileName)
                        }
                        return BitmapFactory.decodeFile(imageFile?.path)
                    }
                })
                getAnimationJson(code)?.let {
                    setAnimationFromJson(it, null)
                    playAnimation()
                } ?: run {
                    // Inside run, this is the LottieAnimationView, so the fragment's context must
                    // be named with a qualifier.
                    AlertDialog.Builder(this@PreviewFragment.context)
                        .setTitle(R.string.error_title)
                        .setMessage(R.string.error_loading_animation_json)
                        .setNeutralButton(R.string.alert_button_ok, null)
                        .show()
                }
            }
        }
    }

    // Looks for a json file in the given folder, descending into its first subfolder if none is there
    private fun getAnimationJson(code: String, subfolder: String? = null): String? {
        // Stops before any listing if code would leave the cache dir or has no folder there.
        if (codeDirectory(code)?.isDirectory != true) return null
        // With makes this the current subfolder path, which is "" at the top level, so the first
        // listing is of the cache dir's code folder itself.
        with(subfolder ?: "") {
            try {
                // first throws NoSuchElementException when no entry name ends in "json", which
                // moves the search into the catch branch.
                val jsonFile = File("${activity?.cacheDir}/${code}/$this").list()
                    .first { it.endsWith("json") }
                return File("${activity?.cacheDir}/${code}/$this/$jsonFile").readText()
            } catch (e: NoSuchElementException) {
                // Only the first subfolder in the listing is descended into, and File.list gives
                // no ordering guarantee, so with several subfolders the one tried is not fixed.
                File("${activity?.cacheDir}/${code}/$this").list().filter {
                    File("${activity?.cacheDir}/${code}/$this/$it").isDirectory
                }.run {
                    // Each call goes one level deeper; for example, subfolder "" with first entry
                    // "a" recurses with "/a".
                    if (isNotEmpty()) return getAnimationJson(code, "${this@with}/${first()}")
                }
            }
        }
        // Reached when a folder holds neither a json file nor any subfolder.
        return null
    }

    private fun codeDirectory(code: String): File? =
        resolveInside(File("${activity?.cacheDir}"), code)

    /**
     * Canonicalizing both paths resolves ".." and symlinks; with base /data/cache, relative "../x"
     * becomes /data/x and is rejected, and "" resolves to the base itself, which also fails the
     * prefix test and gives null.
     */
    private fun resolveInside(base: File, relative: String): File? {
        val baseDir = base.canonicalFile
        val target = File(baseDir, relative).canonicalFile
        // The appended separator keeps a sibling such as /data/cache2 from passing the prefix
        // test.
        return if (target.path.startsWith(baseDir.path + File.separator)) target else null
    }
}
