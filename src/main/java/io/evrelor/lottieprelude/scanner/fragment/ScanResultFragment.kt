/*
 * Shows the saved code as a 640 by 640 QR image and relays the cancel and share buttons to
 * listener. onViewCreated reads the code from default shared preferences and renders it; with no
 * saved code, the image is left empty. Share reads the code again at click time, so it sends
 * whatever is saved then. The listener is cleared in onDestroyView.
 */
package io.evrelor.lottieprelude.scanner.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import io.evrelor.lottieprelude.R
import io.evrelor.lottieprelude.extension.defaultSharedPreferences
import io.evrelor.lottieprelude.extension.getCode

class ScanResultFragment: Fragment() {

    private var imageView: ImageView? = null
    private var buttonCancel: Button? = null
    private var buttonShare: Button? = null
    /**
     * Set by the host; while it is null, button taps do nothing.
     */
    var listener: Callbacks? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_scan_result,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.imageView)
        // The ?.apply leaves the field null and attaches no click handler if the view is not
        // found.
        buttonCancel = view.findViewById<Button>(R.id.buttonCancel)?.apply {
            setOnClickListener { listener?.onCancel() }
        }
        buttonShare = view.findViewById<Button>(R.id.buttonShare)?.apply {
            setOnClickListener {
                // Requires an attached context and a saved code at click time; either one missing
                // throws.
                listener?.onShare(this@ScanResultFragment.context!!.defaultSharedPreferences().getCode()!!)
            }
        }
        context?.let {
            // The inner it shadows the context and is the saved code.
            it.defaultSharedPreferences()?.getCode()?.let {
                show(it)
            }
        }
    }

    override fun onDestroyView() {
        listener = null
        super.onDestroyView()
    }

    private fun show(code: String) {
        // The 640 by 640 arguments are the bitmap's pixel size.
        imageView?.setImageBitmap(BarcodeEncoder().encodeBitmap(code, BarcodeFormat.QR_CODE, 640, 640))
    }

    interface Callbacks {
        fun onCancel()
        fun onShare(code: String)
    }
}
