/*
 * Called by initializeSDK on its calling thread once setup is done.
 */
package com.mibefen.sdk.engine.listeners

fun interface OnMibeFenInitializationCompleteListener {
    fun onComplete()
}
