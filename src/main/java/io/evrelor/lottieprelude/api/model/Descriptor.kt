/*
 * Holds the file list that Gson parses from a descriptor response.
 */
package io.evrelor.lottieprelude.api.model

data class Descriptor(val files: List<File>)
