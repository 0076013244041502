/*
 * Stores one optional code string in a private preferences file named prelottie.
 */
package io.evrelor.lottieprelude.extension

import android.content.Context
import android.content.SharedPreferences

fun Context.defaultSharedPreferences() =
    this.getSharedPreferences("prelottie", Context.MODE_PRIVATE)

/**
 * apply writes asynchronously, but a later getCode on the same object sees the change at once.
 */
fun SharedPreferences.setCode(code: String?) =
    edit().apply {
        if (code == null) remove("code")
        else putString("code", code)
    }.apply()

fun SharedPreferences.getCode() =
    getString("code", null)

/**
 * The stored code, read and written through getCode and setCode.
 */
var SharedPreferences.code: String?
    @JvmName("readCode") get() = getCode()
    /**
     * The JvmName renames stop these accessors from clashing with getCode and setCode at the JVM
     * level.
     */
    @JvmName("writeCode") set(value) = setCode(value)
