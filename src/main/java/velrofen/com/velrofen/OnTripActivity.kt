/*
 * Runs a driver's trip screen on a map. Taxi details come from intent extras into companion
 * fields, the map loads asynchronously, and onStart begins fused location updates once
 * fine-location permission is held. The first fix sets currentLatLng and, when a destination is
 * known and no held position exists, fetches a route and starts a second tracker that keeps
 * currentLatLng and the rickshaw marker current. Pressing start reveals the slide control and
 * begins a self-rescheduling 10 s timer that sends and stores currentLatLng. Sliding ends the trip
 * by sending the last fix and uploading the stored points through SaveTripCallback, which chains
 * to PaymentCallback; onDestroy cancels the timer and removes fused updates.
 */
package velrofen.com.velrofen

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import api.TaxiApi
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.ncorti.slidetoact.SlideToActView
import common.SdkInitializer
import database.TripStorage
import velrofen.com.velrofen.services.LatLngHolder
import velrofen.com.velrofen.services.LocationService
import java.util.Timer
import java.util.TimerTask
import model.RoutePoint
import model.Taxi
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import app.navigation.LocationChangeListener
import app.navigation.LocationPermissionHelper
import app.navigation.LocationRequester
import app.navigation.RouteMapper

/**
 * The activity is its own map-ready callback and its own EasyPermissions result target.
 */
class OnTripActivity : AppCompatActivity(), OnMapReadyCallback, EasyPermissions.PermissionCallbacks {

    /**
     * Both fields are static, so they outlive any one instance; reading either before the first
     * onCreate assigns it throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var taxi: Taxi
        lateinit var isResume: String
    }

    /**
     * Holds the rickshaw marker for the latest tracked position; startLocationTracking removes it
     * before placing the next, so one stays on the map.
     */
    private var tripMarker: Marker? = null
    /**
     * Assigned only in onMapReady; the fused callback checks isInitialized before touching it.
     */
    private lateinit var googleMap: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private var tripStarted = false
    private var pickupMarker: Marker? = null
    /**
     * Internal so PaymentCallback can cancel it once payment details arrive; a cancelled Timer
     * rejects new tasks, which ends the push loop.
     */
    internal var pollTimer = Timer()
    /**
     * Latest known driver position, null until the first fix; written on the main thread and read
     * by the Timer thread on every tick.
     */
    private var currentLatLng: LatLng? = null
    private var pathPoints: MutableList<LatLng> = mutableListOf()
    private var pendingItems = mutableListOf<Polyline>()

    private val statusLiveData = MutableLiveData(false);

    /**
     * Order matters: layout first, then extras, initial widget states, the async map request,
     * window flags and the button listeners that read taxi.
     */
    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_trip)

        supportActionBar?.hide()

        // Both extras are forced with !!, so a launch without a Taxi under EXTRA_TAXI or without
        // IS_RESUME throws NullPointerException here.
        taxi = (intent.getSerializableExtra("EXTRA_TAXI") as? Taxi)!!
        isResume = intent.getStringExtra("IS_RESUME")!!

        // Any exception while filling name and phone is swallowed, leaving those views as laid
        // out.
        try {
            findViewById<TextView>(R.id.taxiName).text = taxi.name
            findViewById<TextView>(R.id.taxiPhone).text = taxi.phone
        }
        catch (ex: Exception){

        }

        // Initial state: loading bar hidden, start button shown, slide control hidden until the
        // trip starts.
        findViewById<ProgressBar>(R.id.loadingBar)?.setVisibility(View.GONE)

        findViewById<Button>(R.id.startButton)?.setVisibility(View.VISIBLE)
        findViewById<SlideToActView>(R.id.slideToAct)?.setVisibility(View.GONE)

        // The map arrives later through onMapReady; until then googleMap stays uninitialized.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapOnTrip) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Keeps the screen on and lets the activity show over, and dismiss, the lock screen during
        // the trip.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        SdkInitializer.initialize()

        // The button hides itself, so this runs once per screen; a known fix is pushed and stored
        // at once so the route begins at the current point, and the 10 s loop starts either way.
        findViewById<Button>(R.id.startButton).setOnClickListener {
            findViewById<Button>(R.id.startButton).setVisibility(View.GONE)
            findViewById<SlideToActView>(R.id.slideToAct).setVisibility(View.VISIBLE)
            tripStarted = true

            currentLatLng?.let {
                sendDriverLocation(
                    taxi.id.toString(),
                    currentLatLng?.latitude.toString(),
                    currentLatLng?.longitude.toString()
                )

                val storage = TripStorage(this)
                storage.save(
                    RoutePoint(
                        parseIntOrDefault(taxi.id.toString(), 0),
                        currentLatLng?.latitude.toString(),
                        currentLatLng?.longitude.toString()
                    )
                )
            }

            scheduleLocationPush()
        }

        // Completing the slide ends the trip, using the taxi id as the trip id.
        findViewById<SlideToActView>(R.id.slideToAct).onSlideCompleteListener = object :
            SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                endTrip(taxi.id.toString())
            }
        }

    }

    /**
     * Jumps the camera to the point, then animates to zoom 16.5 centred on it.
     */
    private fun updateMapPosition(latLng: LatLng) {
        moveCameraToLatLng(latLng)
        animateCameraZoom(latLng)
    }


    //====================== Location

    @SuppressLint("MissingPermission", "VisibleForTests")
    private fun startLocationUpdates() {
        // An earlier start's updates end before this one's begin.
        if (::locationCallback.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        // A new client is built on each start; locationCallback is assigned after it, so
        // onDestroy's isInitialized check also guarantees the client exists.
        fusedLocationClient = FusedLocationProviderClient(this)
        // Asks for a high-accuracy fix every 2000 ms and no faster.
        val locationRequest = LocationRequest().apply {
            interval = 2000
            fastestInterval = 2000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Only the first fix does work here; once currentLatLng is set, later results pass through
        // untouched and movement is followed by startLocationTracking.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Fixes wait for the map.
                if (!::googleMap.isInitialized) return
                if (currentLatLng == null) {
                    // The inner null check makes the first location in a batch win, e.g. a batch
                    // of three sets currentLatLng from the first and skips the other two.
                    for (location in locationResult.locations) {
                        if (currentLatLng == null) {
                            currentLatLng =
                                LatLng(location.latitude, location.longitude)

                            RouteMapper
                                .moveCameraTo(currentLatLng!!, googleMap)

                            // When a held position exists, onMapReady has already fetched the
                            // route from it, so this path skips the fetch and the tracker start.
                            if (LatLngHolder.getInstance().position == null) {
                                if (taxi.destLat != null && taxi.destLng != null) {

                                    RouteMapper.fetchRoute(
                                        currentLatLng!!.latitude.toString(),
                                        currentLatLng!!.longitude.toString(),
                                        taxi.destLat.toString(),
                                        taxi.destLng.toString(),
                                        googleMap, applicationContext
                                    )

                                    startLocationTracking()

                                }
                            }
                        }
                    }
                }

            }
        }

        // Updates are delivered on the calling thread's looper; callers here run on the main
        // thread, and a thread without a looper would request nothing.
        Looper.myLooper()?.let {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                it
            )
        }
    }

    /**
     * `Timer.schedule` with a single 10000 ms delay runs once. `run` schedules the next push
     * itself, so ticks repeat every 10 s until the timer is cancelled, and each that finds
     * currentLatLng non-null pushes it. The task runs on the Timer thread, not the main thread.
     */
    private fun scheduleLocationPush() {
        pollTimer.schedule(object : TimerTask() {
            override fun run() {
                currentLatLng?.let {
                    sendDriverLocation(
                        taxi.id.toString(),
                        currentLatLng?.latitude.toString(),
                        currentLatLng?.longitude.toString()
                    )

                    // A 60 s run after the start press gives six ticks, each storing one point
                    // while a fix is known, plus the point stored by the press.
                    val storage = TripStorage(applicationContext)
                    storage.save(
                        RoutePoint(
                            parseIntOrDefault(taxi.id.toString(), 0),
                            currentLatLng!!.latitude.toString(),
                            currentLatLng!!.longitude.toString()
                        )
                    )
                }
                // A timer cancelled while this tick ran, as the trip ends, takes no next tick.
                try {
                    scheduleLocationPush()
                } catch (e: IllegalStateException) {
                }
            }
        }, 10000)
    }

    /**
     * Hides the slide control and shows the progress bar during the upload; SaveTripCallback
     * restores the slider on failure and PaymentCallback hides the bar on success.
     */
    private fun endTrip(tripId: String) {

        val slideToAct: SlideToActView? = findViewById(R.id.slideToAct)
        slideToAct?.visibility = View.GONE

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE

        // The last location is sent only when a fix has arrived.
        currentLatLng?.let {
            sendDriverLocation(taxi.id.toString(), it.latitude.toString(), it.longitude.toString())
        }

        // The upload uses the id from the slide listener, which is the taxi id.
        uploadTripRoute(tripId)
    }


    /**
     * A fine-location grant (999) already starts updates in onRequestPermissionsResult, and a
     * background-location grant needs nothing more.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * A permanent denial sends the user to app settings; any other denial goes on to the helper's
     * background-location request.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        } else {
            LocationPermissionHelper.requestBackgroundLocationPermission(this)
        }
    }

    /**
     * The result goes to both the superclass and EasyPermissions, so onPermissionsDenied can run
     * alongside the code-999 handling below.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

        if (requestCode == 999) { // Match the request code used in onStart
            // An empty grantResults, as for an interrupted request, counts as denied and shows the
            // toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A map that was ready first stopped at its permission check. It is set up now.
                if (::googleMap.isInitialized) onMapReady(googleMap)
                // With permission granted but location services off, updates wait; a later onStart
                // starts them while currentLatLng is still null.
                if (LocationPermissionHelper.isLocationEnabled(this)) {
                    startLocationUpdates()
                } else {
                    LocationPermissionHelper.showLocationSettingsDialog(this)
                }
            } else {
                Toast.makeText(this, getString(R.string.location_permission_not_granted), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on every start; once a fix has set currentLatLng, returning to the screen does not
     * restart fused updates, which keep running until onDestroy.
     */
    override fun onStart() {
        super.onStart()
        if(currentLatLng == null) {
            if (LocationPermissionHelper.hasFineLocationPermission(this)) {
                if (LocationPermissionHelper.isLocationEnabled(this)) {
                    startLocationUpdates()
                } else {
                    LocationPermissionHelper.showLocationSettingsDialog(this)
                }
            } else {
                // Code 999 ties this request to the handler in onRequestPermissionsResult.
                LocationPermissionHelper.requestFineLocationPermission(this, 999)
            }
        }
    }

    /**
     * Each call builds its own LocationRequester and listener; the listener uses googleMap
     * directly, without the isInitialized check.
     */
    fun startLocationTracking() {
        val locationRequester = LocationRequester()
        locationRequester.startLocationUpdates(this, object : LocationChangeListener {
            override fun onLocationChanged(location: Location?) {
                // A null location throws NullPointerException at this line.
                val accuracy = location!!.accuracy
                LocationService.lastLocation = location
                LocationService.lastLocation?.let {
                    RouteMapper.moveCameraTo(LatLng(
                        it.latitude,
                        it.longitude
                    ), googleMap)

                    // Each tracked update replaces currentLatLng, which the next 10 s tick sends
                    // and stores.
                    currentLatLng = LatLng(location.latitude, location.longitude)

                }

                // Removing the old marker first keeps a single rickshaw marker on the map.
                if (tripMarker != null) {
                    tripMarker!!.remove()
                }
                placeMarker(LatLng(location.latitude, location.longitude))
            }
        })
    }

    //-------------------- Location

    fun makePhoneCall(view: View){
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission; Uri.encode keeps characters such as '#' part of the number.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(taxi.phone))))
    }

    /**
     * Runs when the map loads and again after a late permission grant; with neither fine nor
     * coarse location granted it only stores the map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED){
            return
        }

        googleMap.isMyLocationEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = true

        // A held position centres the map and, when a destination is set, fetches the route from
        // it and starts tracking.
        val heldPosition = LatLngHolder.getInstance().position
        heldPosition?.let {
            updateMapPosition(LatLng(it.latitude, it.longitude))

            if (taxi.destLat != null && taxi.destLng != null) {
                RouteMapper.fetchRoute(
                    heldPosition.latitude.toString(),
                    heldPosition.longitude.toString(),
                    taxi.destLat.toString(), taxi.destLng.toString(),
                    googleMap, applicationContext
                )

                startLocationTracking()
            }
        }

        try {
            pickupMarker = RouteMapper.addStartMarker(
                LatLng(taxi.pickupLat!!.toDouble(), taxi.pickupLng!!.toDouble()),
                googleMap,
                applicationContext
            )

            // Centres the icon on the point instead of the default bottom-centre anchor.
            pickupMarker?.setAnchor(0.5f, 0.5f)
        }
        catch (ex: Exception){

        }
    }

    private fun moveCameraToLatLng(latLng: LatLng) {
        val cameraUpdate = CameraUpdateFactory.newLatLng(latLng)
        googleMap.moveCamera(cameraUpdate)
    }

    /**
     * Decodes and scales the drawable to 130×130 px without filtering; placeMarker calls this on
     * every tracked update.
     */
    private fun createRickshawIcon(context: Context): Bitmap {
        val originalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ricksaw)
        return Bitmap.createScaledBitmap(originalBitmap, 130, 130, false)
    }

    /**
     * The animation starts from wherever moveCameraToLatLng left the camera and always ends at
     * zoom 16.5.
     */
    private fun animateCameraZoom(latLng: LatLng) {
        val target = CameraPosition.Builder()
            .target(latLng)
            .zoom(16.5f)
            .build()
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(target))
    }

    private fun placeMarker(latLng: LatLng) {
        val markerOptions = MarkerOptions().position(latLng)
        val rickshawIcon = BitmapDescriptorFactory.fromBitmap(createRickshawIcon(applicationContext))
        tripMarker =
            googleMap.addMarker(markerOptions.icon(rickshawIcon))
    }

    /**
     * "17" gives 17, while "17.5" or "abc" gives default.
     */
    fun parseIntOrDefault(text: String, default: Int): Int {
        return text.toIntOrNull() ?: default
    }

    /**
     * super is not called, so Back only shows the toast and never leaves the trip screen.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "\u179b\u17c4\u1780\u17a2\u17d2\u1793\u1780\u1780\u17c6\u1796\u1784\u17cb\u179f\u17d2\u1790\u17b7\u178f\u1793\u17c5\u1780\u17d2\u1793\u17bb\u1784\u1780\u17b6\u179a\u1792\u17d2\u179c\u17be\u178a\u17c6\u178e\u17be\u179a", Toast.LENGTH_LONG).show()
    }

    /**
     * Cancelling the timer stops the loop; a tick already running hits the cancelled timer when it
     * reschedules. Fused updates are removed only if startLocationUpdates ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        pollTimer.cancel()
        if (::locationCallback.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        finish()
    }

    /**
     * Points join as "lat,lng#", e.g. (11.5, 104.9) and (11.6, 104.8) give
     * "11.5,104.9#11.6,104.8#"; tripId.toInt() throws NumberFormatException for a non-numeric id.
     */
    private fun uploadTripRoute(tripId: String) {
        val storage = TripStorage(this)
        val points = storage.getPoints(tripId.toInt())

        var path = ""
        for (point in points) {
            path = path + point.lat +","+ point.lng + "#"
        }

        val apiService = TaxiApi.getClient(applicationContext).create(TaxiApi::class.java)
        val call = apiService.uploadRoute(tripId, path)
        // SaveTripCallback gets the API, storage and activity so it can request payment and clear
        // points on success, or restore the slider on failure.
        call.enqueue(SaveTripCallback(apiService, tripId, storage, this))
    }

    private fun sendDriverLocation(tripID: String, lat: String, lng: String) {
        val apiService = TaxiApi.getClient(applicationContext).create(TaxiApi::class.java)

        val call = apiService.sendLocation(
            tripID,
            lat.toDouble(),
            lng.toDouble()
        )

        call.enqueue(LogCallback())
    }

}
