/*
 * One shared instance, reached as the instance field or through getInstance, with no state of its
 * own: every read of position goes to LocationService.
 */
package velrofen.com.velrofen.services

import android.location.Location

/**
 * The held position under the name that the navigation screens read: LocationService's.
 */
class LatLngHolder private constructor() {
    val position: Location?
        get() = LocationService.getInstance().position

    companion object {
        @JvmField
        val instance = LatLngHolder()

        fun getInstance() = instance
    }
}
