/*
 * Shows an incoming ride call over a map: it wakes the screen, plays a ringtone and gives the
 * driver 15 seconds to accept or cancel before the screen closes. A position reaches findRoute in
 * one of two ways. onMapReady uses the position that LocationService holds. The first fused fix
 * from startLocationUpdates, started by onStart or after the permission grant, is used only when
 * LocationService has none. findRoute parses the directions response, shows time and distance, and
 * fills routePoints, which drawRoute animates three seconds later. Accepting sends the messaging
 * token and call id through TaxiApi, then opens NavigateToClientActivity on status "0" or shows a
 * notice dialog otherwise.
 */
package velrofen.com.velrofen.views

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.messaging.FirebaseMessaging

import velrofen.com.velrofen.MainActivity
import velrofen.com.velrofen.NavigateToClientActivity
import velrofen.com.velrofen.R
import velrofen.com.velrofen.services.LocationService

import org.json.JSONObject

import common.SdkInitializer

import api.TaxiApi

import model.CallData
import model.Taxi

import app.navigation.DirectionsTask
import app.navigation.LocationPermissionHelper
import app.navigation.MapUtils
import app.navigation.RouteAnimator

/**
 * Implementing OnMapReadyCallback lets getMapAsync in onCreate hand the map to onMapReady;
 * googleMap stays unset until then, which is why the location callback and the permission result
 * check isInitialized.
 */
class ReceiveCallActivity : FragmentActivity(), OnMapReadyCallback {
    private lateinit var googleMap: GoogleMap
    private var pickupMarker: Marker? = null
    private var dropoffMarker: Marker? = null
    /**
     * Drawn over routePolyline by drawRoute; the animator grows it from the route's first point
     * toward its last.
     */
    private var progressPolyline: Polyline? = null
    private var progressBar: ProgressBar? = null
    private var callInfoLayout: LinearLayout? = null
    private lateinit var locationCallback: LocationCallback
    private lateinit var mediaPlayer: MediaPlayer
    private var countDownTimer: CountDownTimer? = null
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient

    private var routePolyline: Polyline? = null
    /**
     * Stays 0 until findRoute reads the leg's duration value in seconds; the accept handler
     * multiplies it by 1000 for its timer length.
     */
    private var durationSeconds: Int = 0
    /**
     * Serves both as the preferences file name and as the key read in onCreate.
     */
    private val PREF_NAME = "wake_up_call"
    private var PRIVATE_MODE = Context.MODE_PRIVATE
    private var currentLocation: LatLng? = null
    private val enabled = true
    private val routeColor = Color.argb(255, 130, 182, 228)
    private val routeColorFaded = Color.argb(100, 130, 182, 228)
    /**
     * findRoute appends each step's decoded points here in order, and drawRoute places the pickup
     * marker on the first entry and the dropoff marker on the last.
     */
    private var routePoints: MutableList<LatLng> = mutableListOf()

    // Lazy load taxi data directly from Intent
    val taxiModelFromDart: CallData? by lazy {
        // Read once, on first access; a missing extra or one of another type gives null, which
        // onMapReady and the location callback check before routing.
        intent.getSerializableExtra("taxi_native_data") as? CallData
    }

    // Closes the call screen when the call is not answered in time
    @SuppressLint("StaticFieldLeak")
    private val ringTimeout = object : CountDownTimer(15000L, 1000L) {
        // Ticks need no work; only the end of the 15000 ms window matters.
        override fun onTick(millisUntilFinished: Long) {
        }

        // Runs only if neither button nor onDestroy cancelled the timer first.
        override fun onFinish() {
            finish()
        }
    }

    /**
     * Not calling super keeps the back key from closing the call screen; only the toast appears.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Disabled Back Press", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_call)
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map_receive_call) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
        SdkInitializer.initialize(applicationContext)
        // These flags turn the display on and show the call above the lock screen, and keep the
        // screen lit while it rings.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

        )
        getSharedPreferences(PREF_NAME, PRIVATE_MODE).getString(PREF_NAME, "")

        // startLocationUpdates later replaces this client with one it builds itself.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // playRingtone assigns the lateinit mediaPlayer here, before any handler or onDestroy
        // reads it.
        playRingtone(applicationContext)
        callInfoLayout?.visibility = View.GONE
        findViewById<TableLayout>(R.id.taxi_details_table_layout)?.visibility = View.GONE
        // Opens the 15 s ring window; finish runs at its end unless accept or cancel stops it.
        ringTimeout.start()
        // Accept stops the ring, starts a timer sized from durationSeconds and cancels the ring
        // timeout. It then fetches the messaging token asynchronously, and the server call is made
        // only if that task succeeds.
        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            mediaPlayer.stop()
            callInfoLayout?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.callInfoLayout)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.callInfoLayout1)?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE

            // With durationSeconds at 300 the timer runs 300000 ms; its callbacks do no work.
            countDownTimer = object : CountDownTimer((durationSeconds * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Optional: Update UI with remaining time
                }

                override fun onFinish() {
                    // Optional: Trigger arrival event
                }
            }.start()
            ringTimeout.cancel()
            val retrofit = TaxiApi.getClient(applicationContext)

            // create builds the TaxiApi service on the client that getClient returned.
            val apiService = retrofit.create(TaxiApi::class.java)

            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful()) {
                    val token = task.result
                    val call = apiService.acceptCall(token, taxiModelFromDart!!.id)
                    // enqueue runs the request off the main thread; on Android, Retrofit delivers
                    // onResponse and onFailure on the main thread, so views and dialogs can be
                    // touched here.
                    call.enqueue(object : Callback<Taxi> {
                        override fun onResponse(call: Call<Taxi>, response: Response<Taxi>) {
                            progressBar?.visibility = View.GONE
                            val taxiModel = response.body()
                            // A missing body makes status.toString() give "null", so it counts as
                            // not accepted and shows the notice dialog, as does any status other
                            // than "0".
                            if (taxiModel?.status.toString() == "0") {

                                // Flutter's shared_preferences plugin on Android stores its values
                                // in this file with a "flutter." key prefix, so Dart code reads
                                // this flag as native_accepted_call.
                                val sharedPref =
                                    getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                with(sharedPref.edit()) {
                                    putString("flutter.native_accepted_call", "1")
                                    apply()
                                }
                                mediaPlayer.pause()

                                // Check if TaxiModel data exists
                                if (taxiModelFromDart!!.id != null) {
                                    // The taxi returned by the server, not the one from the
                                    // intent, is what travels in EXTRA_TAXI.
                                    val intent =
                                        Intent(applicationContext, NavigateToClientActivity::class.java)
                                    intent.putExtra(
                                        "EXTRA_TAXI",
                                        taxiModel
                                    ) // Pass Serializable TaxiModel object
                                    startActivity(intent)
                                } else {
                                    Toast.makeText(
                                        applicationContext,
                                        "Taxi Model is empty",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                progressBar?.visibility = View.GONE
                                // The call screen closes after the hand-over whether or not
                                // NavigateToClientActivity was started.
                                finish()
                            } else {
                                mediaPlayer.pause()
                                showNoticeDialog()
                            }
                        }

                        // A network or conversion failure sends the driver to MainActivity without
                        // finishing this screen.
                        override fun onFailure(call: Call<Taxi>, t: Throwable) {
                            mediaPlayer.pause()

                            val intent = Intent(applicationContext, MainActivity::class.java)
                            startActivity(intent)
                        }
                    })
                }
            }

        }

        // Handle cancel button click
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // Stopping the timeout before closing keeps its onFinish from calling finish on a
            // screen already closing.
            ringTimeout.cancel()
            finish()
        }
        // Registration comes after all views and handlers are set up.
        CurrentActivity.setActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ringtone however the screen closed: accept, cancel, timeout or the system.
        mediaPlayer.stop()
        ringTimeout.cancel()
        // The holder is cleared only if it still points here, so a newer instance that registered
        // since is kept.
        if (CurrentActivity.getActivity() == this) {
            CurrentActivity.setActivity(null)
        }
        // The callback exists only if startLocationUpdates ran; isInitialized avoids the exception
        // that reading an unset lateinit throws.
        if (::locationCallback.isInitialized) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
    }

    private fun playRingtone(context: Context) {
        // getIdentifier looks the raw resource up by the name given and returns 0 when none
        // matches.
        val resId = context.resources.getIdentifier("2131820546", "raw", context.packageName)
        mediaPlayer = MediaPlayer.create(context, resId)
        mediaPlayer.start() // Make sure to stop it in onDestroy
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 999 is the request code onStart passes to requestFineLocationPermission.
        if (requestCode == 999) {
            // An empty result array means the request was interrupted, and it is handled as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A map that was ready first stopped at its permission check. It is set up now.
                if (::googleMap.isInitialized) onMapReady(googleMap)
                if (LocationPermissionHelper.isLocationEnabled(this)) {
                    startLocationUpdates()
                } else {
                    LocationPermissionHelper.showLocationSettingsDialog(this)
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.location_permission_not_granted),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Runs on every start but does nothing once a fix is stored in currentLocation. Without
     * permission it asks for it, and the answer arrives in onRequestPermissionsResult.
     */
    override fun onStart() {
        super.onStart()
        if (currentLocation == null) {
            if (LocationPermissionHelper.hasFineLocationPermission(this)) {
                if (LocationPermissionHelper.isLocationEnabled(this)) {
                    startLocationUpdates()
                } else {
                    LocationPermissionHelper.showLocationSettingsDialog(this)
                }
            } else {
                LocationPermissionHelper.requestFineLocationPermission(
                    this,
                    999
                )
            }
        }
    }

    @SuppressLint("MissingPermission", "VisibleForTests")
    private fun startLocationUpdates() {
        // This replaces the client created in onCreate. onDestroy removes the callback from
        // whichever client was assigned last. An earlier start's updates end first.
        if (::locationCallback.isInitialized) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
        fusedLocationProviderClient = FusedLocationProviderClient(this)

        // Asks for high-accuracy fixes every 2000 ms.
        val locationRequest = LocationRequest()
            .setInterval(2000)
            .setFastestInterval(2000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Fixes wait for the map.
                if (!::googleMap.isInitialized) return
                // Only the first fix is used: it centres the camera and, when LocationService has
                // no position, requests the route from here to the call's coordinates. Later
                // results find currentLocation set and change nothing, though updates keep
                // arriving until onDestroy removes them.
                if (currentLocation == null) {
                    for (location in locationResult.locations) {
                        if (currentLocation == null) {
                            currentLocation = LatLng(location.latitude, location.longitude)
                            zoomToPosition(currentLocation!!)
                            if (LocationService.getInstance().position == null) {
                                // continue moves to the next fix, but currentLocation is already
                                // set, so without call data no route is requested.
                                val taxiModel = taxiModelFromDart ?: continue
                                findRoute(
                                    currentLocation!!.latitude.toString(),
                                    currentLocation!!.longitude.toString(),
                                    taxiModel.latitude.toString(),
                                    taxiModel.longitude.toString()
                                )
                            }
                        }
                    }
                }
            }
        }
        // Updates are delivered on the calling thread's looper; on a thread without one, none are
        // requested.
        val looper = Looper.myLooper()
        if (looper !== null) {
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, looper)
        }

    }

    private fun findRoute(originLatitude :String, originLongitude :String, destinationLatitude :String, destinationLongitude :String){
        // The directions are fetched off the main thread, and read here on it once they arrive.
        DirectionsTask(originLatitude, originLongitude, destinationLatitude, destinationLongitude) { rawResponse ->
            try {
                // Only the first route and its first leg are read; their distance and duration
                // text go to the labels.
                val routes = JSONObject(rawResponse).getJSONArray("routes").getJSONObject(0)
                val legs = routes.getJSONArray("legs")

                val distance = legs.getJSONObject(0).getJSONObject("distance")
                val duration = legs.getJSONObject(0).getJSONObject("duration")

                findViewById<TextView>(R.id.estTimeTextView).text = "រយៈពេល: ${duration.get("text")}"
                findViewById<TextView>(R.id.estDistanceTextView).text = "ចម្ងាយ: ${distance.get("text")}"
                // The cast requires that org.json parsed the value as an Integer; if it did not,
                // the cast throws into the catch below.
                durationSeconds = duration.get("value") as Int

                val steps = legs.getJSONObject(0).getJSONArray("steps")

                // Steps are decoded in order and appended, so routePoints runs from the origin to
                // the destination.
                for (i in 0 until steps.length()) {
                    val step = steps.getJSONObject(i)
                    val encodedPoints = step.getJSONObject("polyline").getString("points")

                    for (point in MapUtils.decodePolyline(encodedPoints)) {
                        routePoints.add(LatLng(point.latitude, point.longitude))
                    }
                }
                // Drawing waits 3000 ms; the no-argument Handler binds to the current thread's
                // looper.
                Handler().postDelayed({
                    drawRoute(routePoints)
                }, 3000)
            } catch (e: Exception) {
            }
        }.execute()
    }

    private fun moveToPosition(latLng: LatLng) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    /**
     * Moves the camera at once, then animates to zoom 16.5 on the same point.
     */
    private fun moveAndZoomToPosition(latLng: LatLng) {
        moveToPosition(latLng)
        zoomToPosition(latLng)
    }

    private fun zoomToPosition(latLng: LatLng){
        val cameraPosition =
            CameraPosition.Builder().target(latLng).zoom(16.5f).build()
        googleMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                cameraPosition
            )
        )
    }

    /**
     * Fits the camera to every route point with 2 px of padding, draws the whole route in gray
     * with an empty coloured line on top, and places markers at both ends. RouteAnimator's integer
     * value is then read as a percentage of the route to reveal.
     */
    private fun drawRoute(routePoints: List<LatLng>) {
        val boundsBuilder = LatLngBounds.Builder()

        for (point in routePoints) {
            boundsBuilder.include(point)
        }

        // Get bounds
        val bounds = boundsBuilder.build()

        // Move the camera to the bounds
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                bounds, 2
            )
        )
        val polylineOptions = PolylineOptions()
        polylineOptions.color(Color.GRAY)
        polylineOptions.width(10f)
        polylineOptions.addAll(routePoints)
        routePolyline = googleMap.addPolyline(polylineOptions)
        progressPolyline = googleMap.addPolyline(
            PolylineOptions()
                .width(10f)
                .color(applicationContext.getColor(R.color.colorPrimaryDark))
        )
        pickupMarker = addPickupMarker(routePoints[0])
        // The 0.5, 0.5 anchor centres the icon on the point instead of its bottom middle.
        pickupMarker?.setAnchor(0.5f, 0.5f)
        dropoffMarker = addDropoffMarker(routePoints[routePoints.size - 1])
        dropoffMarker?.setAnchor(0.5f, 0.5f)
        val routeAnimator = RouteAnimator.createRouteAnimator()
        routeAnimator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            // With 200 points and a value of 25, endIndex is 200 × 0.25 = 50, so the first 50
            // points show; at 100 the whole route does.
            val endIndex = (routePolyline?.getPoints()!!.size * (value / 100.0f)).toInt()
            progressPolyline?.setPoints(routePolyline?.getPoints()!!.subList(0, endIndex))
        }
        routeAnimator.start()
    }

    private fun addPickupMarker(position: LatLng): Marker {
        // The pin bitmap comes from MapUtils, and flat(true) lays the marker on the map so it
        // turns with it.
        val bitmap = MapUtils.createPinBitmap(applicationContext)
        val pinIcon: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        return googleMap.addMarker(
            MarkerOptions()
                .position(position)
                .flat(true)
                .icon(pinIcon)
        )!!
    }

    private fun addDropoffMarker(position: LatLng): Marker {
        // Built like the pickup marker but with MapUtils' drop bitmap.
        val bitmap = MapUtils.createDropBitmap(applicationContext)
        val dropIcon: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        return googleMap.addMarker(
            MarkerOptions()
                .position(position)
                .flat(true)
                .icon(dropIcon)
        )!!
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // Without fine or coarse permission it returns right after storing the map;
        // onRequestPermissionsResult calls it again once the permission is granted.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        googleMap.setMyLocationEnabled(true)
        googleMap.getUiSettings().setMyLocationButtonEnabled(true)
        // With a stored position the route is requested now; otherwise the first fused fix in
        // startLocationUpdates requests it.
        if (LocationService.getInstance().position != null) {
            moveAndZoomToPosition(
                LatLng(
                    LocationService.getInstance().position!!.latitude,
                    LocationService.getInstance().position!!.longitude
                )
            )
            val taxiModel = taxiModelFromDart
            if (taxiModel != null) {
                findRoute(
                    LocationService.getInstance().position!!.latitude.toString(),
                    LocationService.getInstance().position!!.longitude.toString(),
                    taxiModel.latitude.toString(),
                    taxiModel.longitude.toString()
                )
            }
        }
    }

    /**
     * Shown when the server's status is not "0"; its single button closes the screen.
     */
    private fun showNoticeDialog() {
        val builder = AlertDialog.Builder(this)
        // Set the dialog title and message, click listener for positive button, and show the dialog
        builder.setTitle("ប្រព័ន្ធបានកាត់ផ្ដាច់ដោយស្វ័យប្រវត្តិ")
            .setMessage("លោកអ្នកបានមានភាពយឺតយ៉ាវក្នុងការទទួល, អ្នកបើកបរផ្សេងបានទទួលការកក់នេះហើយ")
            .setPositiveButton("OKAY") { _, _ -> // Perform action on click
                finish()
            }.create().show()
    }

    /**
     * This holds the last activity passed to setActivity. ReceiveCallActivity registers itself at
     * the end of onCreate.
     * It clears itself at onDestroy.
     */
    class CurrentActivity {
        companion object {
            /**
             * Keeping an Activity in a static field is what this lint check flags; onDestroy
             * clears the field when it still points to that activity.
             */
            @SuppressLint("StaticFieldLeak")
            private var activity: Activity? = null

            fun getActivity(): Activity? {
                return activity
            }

            fun setActivity(act: Activity?) {
                activity = act
            }
        }
    }

}
