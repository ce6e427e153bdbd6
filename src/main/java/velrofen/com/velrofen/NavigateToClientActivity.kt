/*
 * Shows a driver the way to a client taken from the launching intent, and lets them call, accept
 * or cancel that job. onCreate stores the Taxi and fills the views, the map arrives later in
 * onMapReady, and fused location fixes reach a callback that waits for that map. The route to the
 * client starts from the position in LatLngHolder (in onMapReady) or, when none is held, from the
 * first fused fix (in the callback), and each path then hands camera following to
 * LocationRequester. Accept and cancel post to TaxiApi and move on to OnTripActivity or
 * MainActivity only when the response status reads "0".
 */
package velrofen.com.velrofen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import api.TaxiApi
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import common.SdkInitializer
import velrofen.com.velrofen.services.LatLngHolder
import velrofen.com.velrofen.services.LocationService
import model.AcceptResponse
import model.CancelResponse
import model.Taxi
import app.navigation.LocationChangeListener
import app.navigation.LocationPermissionHelper
import app.navigation.LocationRequester
import app.navigation.RouteMapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION", "unused", "SameParameterValue")
class NavigateToClientActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Set only in onMapReady; code that reads it either checks isInitialized or runs after the map
     * is ready, since reading an unset lateinit throws.
     */
    private lateinit var googleMap: GoogleMap
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Kept so that the same object can be removed in requestLocationUpdates and onDestroy; removal
     * matches the registered callback object.
     */
    private lateinit var locationCallback: LocationCallback

    companion object {
        /**
         * Held in the companion, so it is shared by every instance and outlives this one; each
         * onCreate overwrites it with the intent's Taxi.
         */
        lateinit var taxi: Taxi
    }


    /**
     * Back never leaves this screen and only shows a toast, so the activity ends through an
     * accepted or cancelled job.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Disabled Back Press", Toast.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        // Once a first fix is stored, later starts, such as coming back from the dialer, do not
        // ask for location again.
        if (currentLatLng == null) {
            if (LocationPermissionHelper.hasFineLocationPermission(this)) {
                if (LocationPermissionHelper.isLocationEnabled(this)) {
                    requestLocationUpdates()
                } else {
                    LocationPermissionHelper.showLocationSettingsDialog(this)
                }
            } else {
                // 999 must match the requestCode test in onRequestPermissionsResult, which
                // continues this flow once the user answers.
                LocationPermissionHelper.requestFineLocationPermission(this, 999)
            }
        }
    }

    /**
     * Holds the first fix only; once it is set, the fused callback drops later results and onStart
     * skips its request.
     */
    private var currentLatLng: LatLng? = null
    private var locationMarker: Marker? = null
    @SuppressLint("MissingPermission", "VisibleForTests")
    private fun requestLocationUpdates() {
        // An earlier start's updates end before this one's begin.
        if (::locationCallback.isInitialized) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
        fusedLocationProviderClient = FusedLocationProviderClient(this)

        // Asks for a fix about every 2000 ms, never faster, at high accuracy.
        val locationRequest = LocationRequest()
            .setInterval(2000L)
            .setFastestInterval(2000L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Fixes wait for the map.
                if (!::googleMap.isInitialized) return
                // After the first fix, every later batch returns here at once.
                currentLatLng?.let { return }
                for (location in locationResult.locations) {
                    if (currentLatLng == null) {
                        currentLatLng = LatLng(location.latitude, location.longitude)
                        currentLatLng?.let {
                            RouteMapper.moveCameraTo(it, googleMap)
                            // When LatLngHolder holds a position, onMapReady builds the route from
                            // it instead, so this fix only moves the camera.
                            LatLngHolder.instance.position?.let {
                                return
                            }
                            // RouteMapper takes coordinates as strings; for example, 12.5 becomes
                            // "12.5" through Double.toString.
                            val originLat = currentLatLng!!.latitude.toString()
                            val originLng = currentLatLng!!.longitude.toString()
                            val destLat = taxi.latitude.toString()
                            val destLng = taxi.longitude.toString()
                            RouteMapper.fetchRoute(originLat, originLng, destLat, destLng, googleMap, applicationContext)
                            startLocationUpdates()
                        }
                    }
                }
            }
        }

        // Results arrive on this looper. Called from onStart or the permission result, that is the
        // main thread, so the callback may touch the map. If there is no looper, nothing is
        // registered.
        Looper.myLooper()?.let {
            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                it
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard skips removal when no request was ever made, for example when permission was
        // never granted.
        if (::locationCallback.isInitialized) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 999) {
            // An empty result array, as from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A map that was ready first stopped at its permission check. It is set up now.
                if (::googleMap.isInitialized) onMapReady(googleMap)
                if (LocationPermissionHelper.isLocationEnabled(this)) {
                    requestLocationUpdates()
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
     * Each new location is stored in LocationService.lastLocation and recentres the camera.
     * googleMap is read without a check, so both callers run this only after onMapReady has set
     * it.
     */
    fun startLocationUpdates() {
        LocationRequester().startLocationUpdates(
            this,
            object : LocationChangeListener {
                override fun onLocationChanged(location: Location?){
                    location!!.accuracy
                    LocationService.lastLocation = location
                    LocationService.lastLocation?.let {
                        val loc = LatLng(it.latitude,it.longitude)

                        RouteMapper.moveCameraTo(loc, googleMap)
                     }
                    locationMarker?.remove()
                }
            }
        )
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        // Either fine or coarse permission is enough. With neither, the method stops before
        // enabling the location layer, and onRequestPermissionsResult runs it again once
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        googleMap.isMyLocationEnabled = true

        googleMap.uiSettings.setMyLocationButtonEnabled(true)

        // With no held position, the route waits for the first fused fix in the location callback.
        LatLngHolder.instance.position?.let {
            val lat = it.latitude
            val lng = it.longitude
            val heldLatLng = LatLng(lat, lng)
            moveToLocation(heldLatLng)
            val originLat = lat.toString()
            val originLng = lng.toString()
            val destLat = taxi.latitude.toString()
            val destLng = taxi.longitude.toString()
            RouteMapper.fetchRoute(originLat, originLng, destLat, destLng, googleMap, applicationContext)
            startLocationUpdates()
        }

    }

    /**
     * Jumps to the point first, then animates to zoom 16.5 on the same target, so only the zoom
     * change is animated.
     */
    private fun moveToLocation(latLng: LatLng) {
        moveCamera(latLng)
        zoomToLocation(latLng)
    }

    private fun zoomToLocation(latLng: LatLng) {
        val cameraPosition = CameraPosition.Builder()
            .target(latLng) // Set center coordinates
            .zoom(16.5f) // Set zoom level
            .build() // Build the camera position

        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
        googleMap.animateCamera(cameraUpdate)
    }

    private fun moveCamera(latLng: LatLng) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so taxi is set before anything else. The safe cast plus !!
        // throws if the extra is missing or is not a Taxi, and nothing below runs.
        taxi = (intent.getSerializableExtra("EXTRA_TAXI") as? Taxi)!!

       super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigate_to_client)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapNavigateToClient) as SupportMapFragment
        // onMapReady is called later; until then googleMap is unset.
        mapFragment.getMapAsync(this)

        supportActionBar?.hide()

        SdkInitializer.initialize(applicationContext)

        // Lets this screen turn the display on, keep it on and show above the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        findViewById<TextView>(R.id.tvCustomerName).text = taxi.name
        findViewById<TextView>(R.id.tvCustomerPhone).text = taxi.phone

        val popupMenu = PopupMenu(this, findViewById<TextView>(R.id.tvCancel))

        // The progress bar stays hidden until an accept request is in flight.
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        popupMenu.menuInflater.inflate(R.menu.cancel_popup, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            onCancelMenuItemClick(it)
        }
        findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener { showPopupMenu(popupMenu, it) }
        // Glide loads in the background, so this try only covers errors thrown while starting the
        // load, not a failed download.
        try {
            val imgURL = "https://api.example/api/pppxxx?p=" + taxi.photo
            Glide.with(this.applicationContext).load(
                imgURL
            ).into(
                findViewById<ImageView>(R.id.imgCustomer)
            )
        } catch (e: Exception) {
            // Photo loading errors are ignored
        }

        findViewById<Button>(R.id.btnCall)
            .setOnClickListener { callCustomer(it) }
        findViewById<Button>(R.id.btnAccept)
            .setOnClickListener { onAcceptClicked(it) }
    }

    /**
     * Each known item sends its reason with the taxi id and returns false; any other item sends
     * nothing.
     */
    private fun onCancelMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.txt_far -> {
                sendCancelRequest(taxi.id.toString(), "Customer is far away")
                false
            }
            R.id.txt_cannot_contact -> {
                sendCancelRequest(taxi.id.toString(), "Cannot contact customer")
                false
            }
            R.id.txt_offline -> {
                sendCancelRequest(taxi.id.toString(), "Sorry, I am about to to offline")
                false
            }
            R.id.txt_not_available -> {
                sendCancelRequest(taxi.id.toString(), "Sorry, I am not available now")
                false
            }
            else -> false
        }
    }

    private fun showPopupMenu(popupMenu: PopupMenu, view: View) {
        popupMenu.show()
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. Uri.encode escapes characters such as '+', which becomes %2B.
     */
    private fun callCustomer(view: View) {
        val callNumber = taxi.phone

        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:${Uri.encode(callNumber)}")
        }
        startActivity(intent)
    }

    private fun onAcceptClicked(view: View) {
        sendAcceptRequest(taxi.id.toString())
    }

    /**
     * Hiding the button first stops a second tap from sending another request while this one runs.
     */
    private fun sendAcceptRequest(clientId: String) {
        findViewById<Button>(R.id.btnAccept).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        val apiClient = TaxiApi.getClient(applicationContext).create(TaxiApi::class.java)

        val call = apiClient.acceptRequest(clientId)

        // Retrofit on Android delivers these callbacks on the main thread, which lets them change
        // views directly.
        call.enqueue(object : Callback<AcceptResponse> {
            override fun onResponse(
                call: Call<AcceptResponse>, response: Response<AcceptResponse>
            ) {


                val acceptResponse = response.body()

                // Success is a status whose string form is "0". A null body gives "null", so
                // it brings the button back, as any other status does, for another try.
                if (acceptResponse?.status.toString() == "0") {

                    val intent = Intent(
                        applicationContext,
                        OnTripActivity::class.java
                    )
                    // OnTripActivity gets the same Taxi plus IS_RESUME set to "no".
                    intent.putExtra("EXTRA_TAXI", taxi)
                    intent.putExtra("IS_RESUME", "no")
                    startActivity(intent)

                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    // finish removes this screen, so going back from the trip does not return
                    // here.
                    finish()
                } else {
                    findViewById<Button>(R.id.btnAccept).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                }
            }

            // Network or parsing failure shows a toast and then restores the button for another
            // try.
            override fun onFailure(call: Call<AcceptResponse>, t: Throwable) {
                Toast.makeText(applicationContext,"Fail",Toast.LENGTH_LONG).show()
                findViewById<Button>(R.id.btnAccept).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }
        })
    }

    private fun sendCancelRequest(clientId: String, reason: String) {
        val apiClient = TaxiApi.getClient(applicationContext).create(TaxiApi::class.java)

        val call = apiClient.cancelRequest(clientId, reason)

        call.enqueue(object : Callback<CancelResponse> {
            override fun onResponse(
                call: Call<CancelResponse>, response: Response<CancelResponse>
            ) {

                val cancelResponse = response.body()

                // Only a status of "0" leaves the screen. A null body or any other status leaves
                // everything as it is, with no message.
                if (cancelResponse?.status.toString() == "0") {
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }

            override fun onFailure(call: Call<CancelResponse>, t: Throwable) {
                Toast.makeText(applicationContext,"Fail",Toast.LENGTH_LONG).show()
            }
        })
    }


}
