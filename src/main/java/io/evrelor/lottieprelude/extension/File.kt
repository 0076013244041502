/*
 * Copies a stream into this file, overwriting its old contents, and closes both streams afterward.
 */
package io.evrelor.lottieprelude.extension

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        FileOutputStream(this).use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
