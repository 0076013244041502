/*
 * Declares FragmentRouter as a class with no properties, methods or behaviour.
 */
package io.evrelor.lottieprelude.router

class FragmentRouter()
