/*
 * Swaps the fragment shown in the main_fragment container.
 */
package io.evrelor.lottieprelude.extension

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import io.evrelor.lottieprelude.R

fun FragmentManager.replaceMain(fragment: Fragment) {
    // commit runs asynchronously and adds no back stack entry, so Back does not return to the
    // previous fragment.
    beginTransaction().replace(R.id.main_fragment, fragment).commit()
}
