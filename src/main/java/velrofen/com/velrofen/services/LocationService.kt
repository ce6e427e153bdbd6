/*
 * A process-wide object: lastLocation is null until something sets it, and it outlives any single
 * screen; the trip tests set it directly.
 */
package velrofen.com.velrofen.services

import android.location.Location

/**
 * The device's position as the last tracking screen left it, for the next screen's map.
 * Tracking writes lastLocation; position reads it.
 */
object LocationService {
    var lastLocation: Location? = null

    val position: Location?
        get() = lastLocation

    fun getInstance() = this
}
