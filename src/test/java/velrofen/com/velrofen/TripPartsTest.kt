/*
 * Checks three app parts without the backend. The payment screen must show each value it was
 * started with, and TripStorage must keep each trip's points in save order and clear one trip
 * alone. MapUtils.decodePolyline must turn encoded text into points.
 */
package velrofen.com.velrofen

import android.content.Intent
import android.widget.TextView
import app.navigation.MapUtils
import com.google.android.gms.maps.model.LatLng
import database.TripStorage
import model.RoutePoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TripPartsTest {
    @Test
    fun paymentScreenShowsTheFourValues() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TripPaymentActivity::class.java)
            .putExtra("total_price", "4.45").putExtra("total_distance", "4.13")
            .putExtra("promo_amount", "0.50").putExtra("currency", "USD")
        val activity = Robolectric.buildActivity(TripPaymentActivity::class.java, intent).setup().get()
        val shown = listOf(R.id.txtTotalPrice, R.id.txtTotalDistance, R.id.txtPromoAmount, R.id.txtCurrency)
            .map { activity.findViewById<TextView>(it).text.toString() }
        // zip pairs each view's text with its expected value in the same order, and contains lets
        // labels or units around a value still pass.
        for ((text, value) in shown.zip(listOf("4.45", "4.13", "0.50", "USD"))) {
            assertTrue(text, text.contains(value))
        }
    }

    @Test
    fun storageKeepsEachTripsPointsInOrderAndClearsOneTripOnly() {
        val storage = TripStorage(RuntimeEnvironment.getApplication())
        storage.save(RoutePoint(1, "11.5", "104.9"))
        storage.save(RoutePoint(2, "12.0", "105.0"))
        storage.save(RoutePoint(1, "11.6", "104.8"))
        // Trip 2's point, saved between trip 1's two points, is left out. The list comparison
        // relies on RoutePoint's equals.
        assertEquals(listOf(RoutePoint(1, "11.5", "104.9"), RoutePoint(1, "11.6", "104.8")), storage.getPoints(1))

        storage.clear(1)
        assertTrue(storage.getPoints(1).isEmpty())
        assertEquals(listOf(RoutePoint(2, "12.0", "105.0")), storage.getPoints(2))
    }

    @Test
    fun decodesEncodedPolylines() {
        // This is the same encoded string as ScreenTest.DIRECTIONS.
        assertEquals(
            listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            MapUtils.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        )
        // Empty input gives an empty list rather than an error.
        assertTrue(MapUtils.decodePolyline("").isEmpty())
    }
}
