/*
 * Receives each fix that LocationRequester forwards, on the main thread.
 */
package app.navigation

import android.location.Location

interface LocationChangeListener {
    fun onLocationChanged(location: Location?)
}
