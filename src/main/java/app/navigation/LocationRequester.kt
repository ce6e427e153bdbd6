package app.navigation

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationRequester {
    /**
     * Hands each of the device's fixes, about one every 2 s, to the listener on the main thread.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(activity: Activity, listener: LocationChangeListener) {
        val locationRequest = LocationRequest()
            .setInterval(2000)
            .setFastestInterval(2000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(
            locationRequest,
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    for (location in locationResult.locations) {
                        listener.onLocationChanged(location)
                    }
                }
            },
            Looper.getMainLooper()
        )
    }
}
