/*
 * A single descriptor entry that pairs a download URI with a key string.
 */
package io.evrelor.lottieprelude.api.model

data class File(val uri: String, val key: String)
