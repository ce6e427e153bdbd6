/*
 * Tests the incoming-call screen opened with a CallData extra. It checks that the screen rings
 * over the lock screen, refuses back and closes unanswered after 15 s; that the first fix shows
 * time and distance and draws the route 3 s later; that accepting marks the call for Flutter and
 * opens navigation, while a refusal shows a dialog and a failure opens MainActivity; and how a
 * missing CallData and the permission answers are handled.
 */
package velrofen.com.velrofen

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import model.CallData
import model.Taxi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import velrofen.com.velrofen.views.ReceiveCallActivity
import java.time.Duration

class ReceiveCallActivityTest : ScreenTest() {
    /**
     * The default call is id 7, with the customer at 38.0, -120.0, which becomes the route's
     * destination.
     */
    private fun open(callData: CallData? = CallData(7, 38.0, -120.0)) = Robolectric.buildActivity(
        ReceiveCallActivity::class.java,
        Intent(app, ReceiveCallActivity::class.java).putExtra("taxi_native_data", callData)
    ).setup().get()

    @Test
    fun ringsOverTheLockScreenAndClosesUnansweredAfter15Seconds() {
        var ringtone: MediaPlayer? = null
        // The create listener captures the player the screen makes, so its source and state can be
        // checked.
        ShadowMediaPlayer.setCreateListener { player, _ -> ringtone = player }
        val activity = open()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        assertEquals(2131820546, shadowOf(ringtone).sourceResId)
        // Opening the raw resource with that id shows that it exists in the app.
        app.resources.openRawResource(2131820546).close()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).state)
        // Back is refused with a toast, and the screen stays.
        activity.onBackPressed()
        assertEquals("Disabled Back Press", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // 15 s of main-looper time is enough to fire the screen's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstFixShowsTheRoutePreviewAndDrawsItThreeSecondsLater() {
        answer("/directions/json", DIRECTIONS, delaySeconds = 1)
        grantLocation()
        val activity = open()
        fix(37.5, -121.0)
        val estTime = activity.findViewById<TextView>(R.id.estTimeTextView)
        // The reply comes 1 s late, so right after the fix the time is still empty.
        assertEquals("", estTime.text.toString())

        assertEquals("/directions/json" to mapOf("origin" to "37.5,-121.0", "destination" to "38.0,-120.0"), request())
        // Time and distance come from the reply: the texts must end in 9 mins and 3.1 km.
        waitFor { estTime.text.endsWith("9 mins") }
        assertTrue(activity.findViewById<TextView>(R.id.estDistanceTextView).text.endsWith("3.1 km"))
        val map = map(activity, R.id.map_receive_call)
        // Nothing is drawn yet; the gray line appears only after 3 s more of main-looper time.
        assertTrue(map.polylines.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(Color.GRAY, map.polylines[0].color)
        assertEquals(3, map.polylines[0].points.size)
        // There must be exactly two markers, at these positions and in this order.
        assertEquals(listOf(LatLng(38.5, -120.2), LatLng(43.252, -126.453)), map.markers.map { it.position })
    }

    @Test
    fun acceptedCallIsMarkedForFlutterAndOpensNavigation() {
        answer("/accept_call", """{"id":7,"status":"0","name":"Dara","phone":"012","latitude":38.0,"longitude":-120.0}""")
        val activity = open()
        activity.findViewById<Button>(R.id.btnAccept).performClick()
        waitFor { activity.isFinishing }

        // request() gives the path and the form fields as a pair.
        val (path, fields) = request()
        assertEquals("/accept_call", path)
        assertEquals("7", fields["id"])
        // Only that a token is sent is checked, not its value.
        assertTrue(fields["token"]!!.isNotEmpty())
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("1", prefs.getString("flutter.native_accepted_call", null))
        val next = started(NavigateToClientActivity::class.java)
        assertEquals("Dara", (next.getSerializableExtra("EXTRA_TAXI") as Taxi).name)
    }

    @Test
    fun callTakenByAnotherDriverShowsTheDialogWhoseOkayCloses() {
        // Status "1" stands for a call that another driver took.
        answer("/accept_call", """{"id":7,"status":"1"}""")
        val activity = open()
        activity.findViewById<Button>(R.id.btnAccept).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }

        // The dialog must keep the screen open until its positive button is pressed.
        assertFalse(activity.isFinishing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptOnANetworkFailureOpensMainActivity() {
        failNetwork("/accept_call")
        open().findViewById<Button>(R.id.btnAccept).performClick()
        started(MainActivity::class.java)
    }

    @Test
    fun cancelCloses() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callWithoutCallDataAsksForNoRoute() {
        grantLocation()
        // Without CallData, a fix must lead to no request, and the screen stays open.
        val activity = open(null)
        fix(37.5, -121.0)
        assertEquals(0, requestCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun locationPermissionIsRequestedAndItsAnswerHandled() {
        val activity = open()
        // The screen asks for location as soon as it opens.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(999, asked.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)

        activity.onRequestPermissionsResult(999, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.location_permission_not_granted), ShadowToast.getTextOfLatestToast())

        grantLocation()
        // With permission granted but location switched off, the settings dialog shows instead.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        activity.onRequestPermissionsResult(999, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        activity.onRequestPermissionsResult(999, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // With permission granted and location on, the next fix asks for the route, so the reply
        // is needed only from that fix.
        answer("/directions/json", DIRECTIONS)
        fix(37.5, -121.0)
        assertEquals("/directions/json", request().first)
    }
}
