/*
 * Gathers the checks and prompts a screen runs before tracking the device: whether fine location
 * is granted, whether location is switched on, a dialog leading to the location settings, and the
 * permission requests. Answers to requestFineLocationPermission reach the activity's
 * onRequestPermissionsResult under the caller's code, while the background request always uses
 * 1000.
 */
package app.navigation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object LocationPermissionHelper {
    private const val BACKGROUND_LOCATION_REQUEST = 1000

    /**
     * Only the fine permission counts, so a grant of coarse location alone returns false.
     */
    fun hasFineLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Reads the device's location switch, regardless of what this app has been granted.
     */
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * Asks the driver to turn location on, and opens the device's location settings if they agree.
     */
    fun showLocationSettingsDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage("Location is off. Turn it on to follow the route.")
            .setPositiveButton("Settings") { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun requestFineLocationPermission(activity: Activity, requestCode: Int) {
        // Fine and coarse are asked for together, so the answer arrays hold two entries.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            requestCode
        )
    }

    /**
     * Background location exists from Android 10 on; before that the fine permission covers it.
     */
    fun requestBackgroundLocationPermission(activity: Activity) {
        // Below Android 10 nothing is requested and no answer arrives for code 1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                BACKGROUND_LOCATION_REQUEST
            )
        }
    }
}
