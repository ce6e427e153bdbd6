/*
 * Keeps the last non-null context in a process-wide field; a null argument returns before storing
 * it or calling the map SDK.
 */
package common

import android.content.Context
import com.google.android.gms.maps.MapsInitializer

/**
 * Initialises the map SDK before a screen uses its map. A call without a context uses the one
 * that an earlier call brought, and does nothing before there is one.
 */
object SdkInitializer {
    private var context: Context? = null

    fun initialize(context: Context? = this.context) {
        this.context = context ?: return
        MapsInitializer.initialize(context)
    }
}
