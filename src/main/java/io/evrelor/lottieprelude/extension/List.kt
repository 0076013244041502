/*
 * Narrows a list to those elements of type S, private to this file.
 */
package io.evrelor.lottieprelude.extension

private inline fun <reified S> List<Any>.filterAndMap(): List<S> =
    this.filter { it is S }.map { it as S }
