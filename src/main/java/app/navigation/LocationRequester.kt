/*
 * Subscribes an activity to fused-location updates and ends them along with the activity.
 * startLocationUpdates builds a high-accuracy request, registers a callback that forwards every
 * fix of each batch to the listener, and adds a lifecycle observer that removes that same callback
 * on destroy. Each call registers its own callback and observer, so calling it twice hands every
 * fix over twice.
 */
package app.navigation

import android.annotation.SuppressLint
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationRequester {
    /**
     * Hands each of the device's fixes, about one every 2 s, to the listener on the main thread,
     * until the activity is destroyed.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(activity: ComponentActivity, listener: LocationChangeListener) {
        val locationRequest = LocationRequest()
            .setInterval(2000)
            .setFastestInterval(2000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val client = LocationServices.getFusedLocationProviderClient(activity)
        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // One result may carry several fixes; each is passed on in the order the result
                // lists them.
                for (location in locationResult.locations) {
                    listener.onLocationChanged(location)
                }
            }
        }
        client.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = client.removeLocationUpdates(callback)
        })
    }
}
