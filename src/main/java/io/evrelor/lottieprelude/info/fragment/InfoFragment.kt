/*
 * Supplies the info tab's screen, which is just the inflated info layout with no behaviour of its
 * own.
 */
package io.evrelor.lottieprelude.info.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.evrelor.lottieprelude.R

class InfoFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_info, container, false)
    }
}
