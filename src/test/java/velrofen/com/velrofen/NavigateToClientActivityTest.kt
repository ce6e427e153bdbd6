/*
 * Tests the screen that leads the driver to the customer, built by Robolectric around a Taxi extra
 * with id 7, which every request must carry. It checks the customer's details, that the first fix
 * asks for a route to the pickup and later fixes move the camera and LocationService, that calling
 * dials the encoded number, and that pick-up and each cancel reason send the right fields and open
 * the next screen or show "Fail".
 */
package velrofen.com.velrofen

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import model.Taxi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import velrofen.com.velrofen.services.LocationService

class NavigateToClientActivityTest : ScreenTest() {
    /**
     * Pickup is 38.0, -120.0, where this screen's route must end; the phone holds a plus, spaces
     * and a hash to test encoding.
     */
    private val taxi = Taxi(7, "0", "Dara", "+855 12#3", "7.jpg", 38.0, -120.0, 38.0, -120.0, 39.0, -121.0)

    private fun screen() = Robolectric.buildActivity(
        NavigateToClientActivity::class.java,
        Intent(app, NavigateToClientActivity::class.java).putExtra("EXTRA_TAXI", taxi)
    )

    private fun open() = screen().setup().get()

    private fun cancelMenu(activity: NavigateToClientActivity): PopupMenu {
        activity.findViewById<TextView>(R.id.tvCancel).performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    @Test
    fun showsTheCustomerAndTheRouteFromTheFirstFixThenFollowsTheDevice() {
        answer("/directions/json", DIRECTIONS)
        grantLocation()
        // The pause, stop and restart before the first fix check that updates still arrive after
        // the screen comes back.
        val screen = screen().setup().pause().stop().restart().start().resume()
        val activity = screen.get()
        assertEquals("Dara", activity.findViewById<TextView>(R.id.tvCustomerName).text)
        assertEquals("+855 12#3", activity.findViewById<TextView>(R.id.tvCustomerPhone).text)
        fix(37.5, -121.0)

        // The origin is the fix and the destination the pickup, not the trip's drop-off.
        assertEquals("/directions/json" to mapOf("origin" to "37.5,-121.0", "destination" to "38.0,-120.0"), request())
        val map = map(activity, R.id.mapNavigateToClient)
        waitFor { map.polylines.size == 1 }
        // The steps in DIRECTIONS decode to three points in all.
        assertEquals(3, map.polylines.single().points.size)
        fix(37.6, -121.1)
        assertEquals(LatLng(37.6, -121.1), map.cameraPosition.target)
        assertEquals(37.6, LocationService.lastLocation!!.latitude, 0.0)
        screen.pause().stop().destroy()
        // Once destroyed, the screen must leave no location request running.
        assertEquals(0, gpsRequests())
    }

    @Test
    fun callOpensTheDialerWithTheEncodedNumber() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnCall).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The plus becomes %2B, a space %20 and the hash %23.
        assertEquals("tel:%2B855%2012%233", dial.dataString)
    }

    @Test
    fun pickUpOpensTheTripOrShowsFail() {
        answer("/accept_request", """{"status":"0"}""")
        val activity = open()
        activity.findViewById<Button>(R.id.btnAccept).performClick()
        val trip = started(OnTripActivity::class.java)

        assertEquals("/accept_request" to mapOf("id" to "7"), request())
        assertEquals("Dara", (trip.getSerializableExtra("EXTRA_TAXI") as Taxi).name)
        // A trip opened from here is new, marked "no".
        assertEquals("no", trip.getStringExtra("IS_RESUME"))
        assertTrue(activity.isFinishing)

        // A network failure must show "Fail" and leave the pick-up button visible so it can be
        // pressed again.
        failNetwork("/accept_request")
        val second = open()
        second.findViewById<Button>(R.id.btnAccept).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Fail" }
        assertEquals(View.VISIBLE, second.findViewById<Button>(R.id.btnAccept).visibility)

        // A status other than "0" must also bring the button back.
        answer("/accept_request", """{"status":"1"}""")
        val refused = open()
        refused.findViewById<Button>(R.id.btnAccept).performClick()
        waitFor { refused.findViewById<Button>(R.id.btnAccept).visibility == View.VISIBLE }
    }

    @Test
    fun eachCancelReasonIsSentAndAcceptedCancelGoesHome() {
        answer("/cancel_request", """{"status":"0"}""")
        val activity = open()
        val menu = cancelMenu(activity)
        val reasons = mapOf(
            R.id.txt_far to "Customer is far away",
            R.id.txt_cannot_contact to "Cannot contact customer",
            R.id.txt_offline to "Sorry, I am about to to offline",
            R.id.txt_not_available to "Sorry, I am not available now"
        )
        // The same popup is used four times in a row, and each reason is expected to send its own
        // text and open MainActivity.
        for ((item, reason) in reasons) {
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
            assertEquals("/cancel_request" to mapOf("id" to "7", "reason" to reason), request())
            started(MainActivity::class.java)
        }

        failNetwork("/cancel_request")
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.txt_far))
        waitFor { ShadowToast.getTextOfLatestToast() == "Fail" }
    }

    @Test
    fun unknownCancelItemSendsNothing() {
        val menu = cancelMenu(open())
        // An item id the screen does not know must send no request.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.add(0, 12345, 0, "other"))
        idle()
        assertEquals(0, requestCount())
    }
}
