/*
 * Tests the trip screen from opening to payment, for a Taxi with id 7, pickup 38.0, -120.0 and
 * destination 39.0, -121.0. It checks the map's customer, pickup marker, route and single rickshaw
 * marker following each fix; that start sends and stores the current point; that the poll timer
 * sends once a fix exists; that ending uploads the stored points as one path and opens payment, or
 * keeps everything on failure; and how permission answers are handled.
 */
package velrofen.com.velrofen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.TextView
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.ncorti.slidetoact.SlideToActView
import database.TripStorage
import model.RoutePoint
import model.Taxi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import velrofen.com.velrofen.services.LocationService
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timerTask

class OnTripActivityTest : ScreenTest() {
    private val pickup = LatLng(38.0, -120.0)

    /**
     * Kept by open so a test can later drive the same screen's lifecycle, as destroy does below.
     */
    private lateinit var screen: ActivityController<OnTripActivity>

    private fun open(taxi: Taxi = Taxi(7, "0", "Dara", "012 345", "7.jpg", 38.0, -120.0, pickup.latitude, pickup.longitude, 39.0, -121.0)): OnTripActivity {
        screen = Robolectric.buildActivity(
            OnTripActivity::class.java,
            Intent(app, OnTripActivity::class.java).putExtra("EXTRA_TAXI", taxi).putExtra("IS_RESUME", "no")
        ).setup()
        return screen.get()
    }

    /** The trip screen with location granted, its first fix taken and its route asked for. */
    private fun openWithFix(): OnTripActivity {
        answer("/directions/json", DIRECTIONS)
        grantLocation()
        val activity = open()
        fix(37.5, -121.0)
        // The destination here is the trip's drop-off, not the pickup.
        assertEquals("/directions/json" to mapOf("origin" to "37.5,-121.0", "destination" to "39.0,-121.0"), request())
        return activity
    }

    private fun slider(activity: OnTripActivity) = activity.findViewById<SlideToActView>(R.id.slideToAct)

    @Test
    fun showsTheCustomerPickupRouteAndOneRickshawThatFollowsTheDevice() {
        val activity = openWithFix()
        assertEquals("Dara", activity.findViewById<TextView>(R.id.taxiName).text)
        assertEquals("012 345", activity.findViewById<TextView>(R.id.taxiPhone).text)
        val map = map(activity, R.id.mapOnTrip)
        waitFor { map.polylines.size == 1 }
        assertTrue(map.markers.any { it.position == pickup })

        fix(37.6, -121.1)
        fix(37.7, -121.2)
        // Both later fixes fall between 37.55 and 37.75, so a marker left over from 37.6 would
        // show up here; only 37.7 may remain.
        val rickshaws = map.markers.filter { it.position.latitude > 37.55 && it.position.latitude < 37.75 }
        assertEquals(listOf(LatLng(37.7, -121.2)), rickshaws.map { it.position })
        assertEquals(LatLng(37.7, -121.2), map.cameraPosition.target)
    }

    @Test
    fun positionHeldFromTheLastScreenGivesTheRouteWithoutWaitingForAFix() {
        answer("/directions/json", DIRECTIONS)
        // A position already held lets the screen ask for the route during setup, before any fix.
        LocationService.lastLocation = Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5; longitude = -121.0 }
        grantLocation()
        open()
        assertEquals("/directions/json" to mapOf("origin" to "37.5,-121.0", "destination" to "39.0,-121.0"), request())
    }

    @Test
    fun tripWithoutPickupOpensWithoutItsMarker() {
        grantLocation()
        // Without pickup and destination, the map must carry no marker at all.
        val activity = open(Taxi(7, "0", "Dara", "012", null, 38.0, -120.0, null, null, null, null))
        assertTrue(map(activity, R.id.mapOnTrip).markers.isEmpty())
    }

    @Test
    fun startSendsAndStoresTheCurrentPoint() {
        answer("/send_location", "{}")
        val activity = openWithFix()
        activity.findViewById<Button>(R.id.startButton).performClick()

        assertEquals(View.GONE, activity.findViewById<Button>(R.id.startButton).visibility)
        assertEquals(View.VISIBLE, slider(activity).visibility)
        // The point sent is the held fix, as the strings 37.5 and -121.0, and the same strings are
        // stored under trip 7.
        assertEquals("/send_location" to mapOf("trip_id" to "7", "lat" to "37.5", "lng" to "-121.0"), request())
        assertEquals(listOf(RoutePoint(7, "37.5", "-121.0")), TripStorage(app).getPoints(7))
        screen.pause().stop().destroy()
        assertEquals(0, gpsRequests())
        // Destroy must stop location updates and cancel the poll timer, which is why scheduling on
        // it then throws.
        assertThrows(IllegalStateException::class.java) { activity.pollTimer.schedule(timerTask {}, 1) }
    }

    @Test
    fun startBeforeAFixPushesOnceOneArrives() {
        answer("/send_location", "{}")
        grantLocation()
        val activity = open(Taxi(7, "0", "Dara", "012", null, 38.0, -120.0, null, null, null, null))
        // Ticks every 100 ms instead of every 10 s.
        activity.pollTimer = object : Timer() {
            // Whatever delay the screen asks for, each task runs after 100 ms.
            override fun schedule(task: TimerTask, delay: Long) = super.schedule(task, 100)
        }
        activity.findViewById<Button>(R.id.startButton).performClick()
        // A few ticks pass with no fix, so nothing can be sent yet.
        Thread.sleep(300)
        fix(37.5, -121.0)
        // A later tick sends the fix that arrives only now.
        assertEquals("/send_location" to mapOf("trip_id" to "7", "lat" to "37.5", "lng" to "-121.0"), request())
        // The screen is never destroyed here, so the test stops the timer itself.
        activity.pollTimer.cancel()
    }

    @Test
    fun endingBeforeAnyFixStillUploadsTheRoute() {
        answer("/upload_route", "{}")
        answer("/payment_details", "{}")
        val activity = open()
        activity.findViewById<Button>(R.id.startButton).performClick()
        slider(activity).onSlideCompleteListener!!.onSlideComplete(slider(activity))
        // With no stored point the path is empty, and payment still opens.
        assertEquals("/upload_route" to mapOf("trip_id" to "7", "path" to ""), request())
        started(TripPaymentActivity::class.java)
    }

    @Test
    fun endUploadsTheRouteAndOpensThePayment() {
        answer("/send_location", "{}")
        answer("/upload_route", "{}")
        answer("/payment_details", """{"totalPrice":"4.45","totalDistance":"4.13","promoAmount":"0.50","currency":"USD"}""")
        // A point saved before opening belongs to trip 7, so it leads the uploaded path.
        TripStorage(app).save(RoutePoint(7, "37.4", "-120.9"))
        val activity = openWithFix()
        activity.findViewById<Button>(R.id.startButton).performClick()
        slider(activity).onSlideCompleteListener!!.onSlideComplete(slider(activity))
        val payment = started(TripPaymentActivity::class.java)

        assertEquals("/send_location", request().first)
        assertEquals("/send_location", request().first)
        // Each point is lat,lng followed by #, in saved order: the earlier 37.4, -120.9, then
        // 37.5, -121.0 from start.
        assertEquals("/upload_route" to mapOf("trip_id" to "7", "path" to "37.4,-120.9#37.5,-121.0#"), request())
        assertEquals("/payment_details" to mapOf("trip_id" to "7"), request())
        // The payment answer reaches the next screen as the four extras it reads.
        assertEquals(listOf("4.45", "4.13", "0.50", "USD"),
            listOf("total_price", "total_distance", "promo_amount", "currency").map { payment.getStringExtra(it) })
        assertTrue(activity.isFinishing)
        assertTrue(TripStorage(app).getPoints(7).isEmpty())
    }

    @Test
    fun failedUploadKeepsThePointsAndTheSlideControl() {
        answer("/send_location", "{}")
        // A failed upload must show "Fail", keep the one point stored at start and leave the slide
        // control so the driver can try again.
        failNetwork("/upload_route")
        val activity = openWithFix()
        activity.findViewById<Button>(R.id.startButton).performClick()
        slider(activity).onSlideCompleteListener!!.onSlideComplete(slider(activity))
        waitFor { ShadowToast.getTextOfLatestToast() == "Fail" }

        assertEquals(View.VISIBLE, slider(activity).visibility)
        assertEquals(1, TripStorage(app).getPoints(7).size)

        // An HTTP 500 counts as failure as well: it brings a second toast, and the point is still
        // kept.
        answer("/upload_route", "{}", code = 500)
        slider(activity).onSlideCompleteListener!!.onSlideComplete(slider(activity))
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals(1, TripStorage(app).getPoints(7).size)
        // The poll timer runs as long as the screen lives, so the test stops it.
        activity.pollTimer.cancel()
    }

    @Test
    fun callControlOpensTheDialer() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnCallCustomer).performClick()
        assertEquals("tel:012%20345", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun permissionResultsReachEasyPermissions() {
        LocationService.lastLocation = Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5; longitude = -121.0 }
        val activity = open()
        // The permissions the screen asked for when it opened; both are denied under code 999.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        // Denied with no rationale to show, the answer must open EasyPermissions' app settings
        // dialog.
        activity.onRequestPermissionsResult(999, asked, denied)
        started(AppSettingsDialogHolderActivity::class.java)

        // With a rationale to show, the same denial must instead end in a request for background
        // location.
        asked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(999, asked, denied)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        grantLocation()
        answer("/directions/json", DIRECTIONS)
        // Once permission is granted, the route is asked for from the position held before
        // opening.
        activity.onRequestPermissionsResult(999, asked, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("/directions/json" to mapOf("origin" to "37.5,-121.0", "destination" to "39.0,-121.0"), request())
    }
}
