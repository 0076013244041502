/*
 * Hosts a bottom-navigation shell that swaps fragments in one container, leading from the camera
 * permission step to the scanner, the scan result and the preview. A scanned code is kept in the
 * default shared preferences, and whether it is set decides what the scan tab shows. After a scan,
 * a background coroutine fetches a descriptor from the API connector and saves each listed file in
 * a per-code folder under the cache directory. It then returns to the UI thread to dismiss a
 * blocking dialog and select the preview tab. Each fragment is given this activity as its listener
 * before its transaction is committed.
 */
package io.evrelor.lottieprelude

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import io.evrelor.lottieprelude.api.ApiConnector
import io.evrelor.lottieprelude.extension.code
import io.evrelor.lottieprelude.extension.copyInputStreamToFile
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import io.evrelor.lottieprelude.extension.replaceMain
import io.evrelor.lottieprelude.info.fragment.InfoFragment
import io.evrelor.lottieprelude.preview.fragment.PreviewFragment
import io.evrelor.lottieprelude.scanner.fragment.CameraPermissionFragment
import io.evrelor.lottieprelude.scanner.fragment.ScanResultFragment
import io.evrelor.lottieprelude.scanner.fragment.ScannerFragment
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

class MainActivity : AppCompatActivity(), CameraPermissionFragment.Callbacks, ScannerFragment.Callbacks, ScanResultFragment.Callbacks {
    /**
     * Non-cancelable progress dialog for the download; the coroutine changes and dismisses it only
     * through runOnUiThread.
     */
    var downloadDialog: AlertDialog? = null
    val apiConnector = ApiConnector()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.title = getString(R.string.app_title)
        findViewById<BottomNavigationView>(R.id.navigation)!!.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // An empty fragment list means a fresh start, so the permission fragment is added. After
        // recreation, restored fragments are rebuilt without their listener fields, so existing
        // permission fragments are wired again instead of a duplicate being added.
        if (supportFragmentManager.fragments.isEmpty()) {
            val cameraPermissionFragment = CameraPermissionFragment()
            cameraPermissionFragment.permissionListener = this
            supportFragmentManager
                    .beginTransaction()
                    .add(
                            R.id.main_fragment,
                            cameraPermissionFragment
                    )
                    .commit()
        } else {
            supportFragmentManager
                    .fragments
                    .filterIsInstance<CameraPermissionFragment>()
                    .forEach { it.permissionListener = this }
        }
    }

    override fun onScanSuccess(code: String) {
        defaultSharedPreferences().code = code

        val fragment = ScanResultFragment()
        fragment.listener = this

        supportFragmentManager.beginTransaction().replace(R.id.main_fragment, fragment).commit()

        downloadDialog = AlertDialog.Builder(this)
                .setTitle(R.string.downloading_title)
                .setMessage("Downloading Descriptor")
                .setCancelable(false)
                .create()
        downloadDialog?.show()

        // Network and file work runs off the main thread. If no descriptor comes back, only the
        // dialog is dismissed, and the code stored above stays set.
        launch(CommonPool) {
            //get descriptor from api
            val descriptor = apiConnector.getDescriptor(code) ?: return@launch runOnUiThread { downloadDialog?.dismiss() }

            for (file in descriptor.files) {
                // Update ui
                runOnUiThread { downloadDialog?.setMessage("Downloading ${file.key}") }

                // The file key is used as a relative path under cacheDir/code; for example, code
                // "abc" and key "img/a.png" give cache/abc/img/a.png.
                val target = java.io.File(cacheDir, "$code/${file.key}")
                // Keys that resolve outside the cache directory, such as "../../x", are skipped. A
                // null download is also skipped, and the loop moves on to the next file.
                if (!isInsideCacheDir(target)) continue

                // download file
                val inputStream = apiConnector.download(file.uri) ?: continue

                // save file to storage
                target.run {
                    // Creates any folders named in the key before the file itself.
                    parentFile.mkdirs()
                    createNewFile()

                    copyInputStreamToFile(inputStream)
                }
            }

            // Runs after the loop however many files were skipped. Setting selectedItemId goes
            // through the navigation listener, which shows the preview fragment.
            runOnUiThread {
                downloadDialog?.dismiss()

                // set current code
                defaultSharedPreferences().code = code

                // navigate to preview screen
                val navigation = findViewById<BottomNavigationView>(R.id.navigation)!!
                navigation.selectedItemId = R.id.navigation_preview
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments first. The trailing separator stops a sibling folder
     * such as "cache2" from matching "cache" as a prefix.
     */
    private fun isInsideCacheDir(file: java.io.File): Boolean {
        val basePath = cacheDir.canonicalPath + java.io.File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    override fun onCameraPermissionGranted() {
        val fragment = ScannerFragment()
        fragment.listener = this

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_fragment, fragment)
                .commit()
    }

    override fun onScannedCodeExisting() {
        val fragment = ScanResultFragment()
        fragment.listener = this

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_fragment, fragment)
                .commit()
    }

    /**
     * Clearing the stored code makes the scan tab fall back to the permission step.
     */
    override fun onCancel() {
        defaultSharedPreferences().code = null

        val cameraPermissionFragment = CameraPermissionFragment()
        cameraPermissionFragment.permissionListener = this
        supportFragmentManager.replaceMain(cameraPermissionFragment)
    }

    override fun onShare(code: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title))
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text), code))

        // If starting the intent throws, for example when no app handles ACTION_SEND, the error is
        // logged and the activity carries on.
        try {
            startActivity(shareIntent)
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "Exception while trying to show intent: $e")
        }

    }

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_scan -> {
                    // A stored code reopens its result screen; without one, the scan tab restarts
                    // from the permission step.
                    if (defaultSharedPreferences().code != null) {
                        val resultFragment = ScanResultFragment()
                        resultFragment.listener = this@MainActivity
                        supportFragmentManager.replaceMain(resultFragment)
                        return true
                    }

                    val cameraPermissionFragment = CameraPermissionFragment()
                    cameraPermissionFragment.permissionListener = this@MainActivity
                    supportFragmentManager.replaceMain(cameraPermissionFragment)
                    return true
                }
                R.id.navigation_preview -> {
                    val previewFragment = PreviewFragment()
                    supportFragmentManager.beginTransaction().replace(R.id.main_fragment, previewFragment).commit()
                    return true
                }
                R.id.navigation_info -> {
                    val infoFragment = InfoFragment()
                    supportFragmentManager.beginTransaction().replace(R.id.main_fragment, infoFragment).commit()
                    return true
                }
            }
            // Returning false for an unknown item leaves it unselected.
            return false
        }

    }
}
