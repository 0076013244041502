/*
 * Gates access to the camera. Each resume, and each tap on the grant button, checks the CAMERA
 * permission. When it is granted, permissionListener is told to open the scanner if no code is
 * saved, or to show the existing code otherwise. When it is missing, the tap requests it with
 * CAMERA_PERMISSION_CODE, and a granted result goes straight to the scanner without checking for a
 * saved code. The host sets the listener, and onDestroyView clears it, so later callbacks are
 * dropped.
 */
package io.evrelor.lottieprelude.scanner.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import io.evrelor.lottieprelude.R
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import io.evrelor.lottieprelude.extension.getCode

open class CameraPermissionFragment: Fragment() {

    /**
     * Nullable so that routing calls are silently skipped while no host has set it.
     */
    var permissionListener: Callbacks? = null
    /**
     * Matched in onRequestPermissionsResult to tell this request's result apart from others.
     */
    val CAMERA_PERMISSION_CODE = 1000
    /**
     * Assigned in onViewCreated; reading it earlier throws.
     */
    lateinit var buttonGrant: Button

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_camera_permission,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonGrant = view.findViewById(R.id.button_grant)!!
        buttonGrant.setOnClickListener {
            // When permission is already granted, checkPermissionAndStart has already routed, so a
            // request is made only when it is missing.
            if (!checkPermissionAndStart()) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_CODE)
            }
        }
    }

    /**
     * Returns whether permission is granted, and routes only in that case; activity!! requires the
     * fragment to be attached.
     */
    fun checkPermissionAndStart(): Boolean {
        return (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED).also {
            if (it) {
                if (context?.defaultSharedPreferences()?.getCode() == null) {
                    showScanner()
                } else {
                    showExistingCode()
                }
            }
        }
    }

    /**
     * Rechecks on each resume, so a permission granted while the fragment was paused routes as
     * soon as it comes back.
     */
    override fun onResume() {
        super.onResume()
        checkPermissionAndStart()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array is treated as not granted, and nothing is routed.
        if (requestCode == CAMERA_PERMISSION_CODE
            && grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            // Unlike checkPermissionAndStart, this path does not consult the saved code.
            showScanner()
        }
    }

    private fun showScanner() {
        permissionListener?.onCameraPermissionGranted()
    }

    private fun showExistingCode() {
        permissionListener?.onScannedCodeExisting()
    }

    override fun onDestroyView() {
        permissionListener = null
        super.onDestroyView()
    }

    interface Callbacks {
        fun onCameraPermissionGranted()
        fun onScannedCodeExisting()
    }
}
