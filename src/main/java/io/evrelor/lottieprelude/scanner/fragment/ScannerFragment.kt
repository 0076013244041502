/*
 * Hosts a DecoratedBarcodeView that decodes one barcode and forwards its text to
 * listener.onScanSuccess. Decoding is armed in onViewCreated. The camera preview follows the
 * fragment lifecycle, resumed in onResume and paused in onPause. The listener is cleared in
 * onDestroyView.
 */
package io.evrelor.lottieprelude.scanner.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import io.evrelor.lottieprelude.R

class ScannerFragment: Fragment(), BarcodeCallback {

    var listener: Callbacks? = null
    /**
     * Assigned in onViewCreated, which runs before onResume and onPause use it.
     */
    lateinit var scannerView: DecoratedBarcodeView

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_scanner,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scannerView = view.findViewById(R.id.scanner_view)!!
        // decodeSingle reports only the first decoded barcode; another scan needs another decode
        // call.
        scannerView.decodeSingle(this)
    }

    override fun onResume() {
        super.onResume()
        scannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        scannerView.pause()
    }

    override fun onDestroyView() {
        listener = null
        super.onDestroyView()
    }

    /**
     * Intermediate result points are ignored.
     */
    override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
    }

    override fun barcodeResult(result: BarcodeResult?) {
        Log.d(javaClass.simpleName, "BarcodeResult: $result")
        // The string template calls toString on the result, so a null result is sent as the text
        // "null".
        listener?.onScanSuccess("$result")
    }

    interface Callbacks {
        fun onScanSuccess(code: String)
    }
}
