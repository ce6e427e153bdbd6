/*
 * Turns the directions service's encoded step polylines into map points, and makes the marker
 * bitmaps for the start pin and the drop-off, each decoded from its drawable and scaled to 80 by
 * 80 pixels.
 */
package app.navigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.model.LatLng
import velrofen.com.velrofen.R

object MapUtils {
    /**
     * Decodes an encoded polyline: each point is the change in latitude, then in longitude, from
     * the point before, in 1e-5 degrees, zig-zag signed and written 5 bits a character (+63), with
     * 0x20 set on every character but a number's last.
     */
    fun decodePolyline(encoded: String): List<LatLng> {
        val points = mutableListOf<LatLng>()
        var index = 0
        fun nextNumber(): Int {
            var result = 0
            var shift = 0
            do {
                val chunk = encoded[index++].code - 63
                result = result or ((chunk and 0x1f) shl shift)
                shift += 5
            } while (chunk >= 0x20)
            // The low bit is the sign: 4 gives 2, while 3 gives (3 shr 1).inv(), that is -2.
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            // lat and lng are running sums, so each number is a change from the previous point and
            // the first is counted from zero; a sum of 3850000 gives 38.5.
            lat += nextNumber()
            lng += nextNumber()
            points.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return points
    }

    fun createPinBitmap(context: Context): Bitmap = markerBitmap(context, R.drawable.pin)

    fun createDropBitmap(context: Context): Bitmap = markerBitmap(context, R.drawable.drop)

    private fun markerBitmap(context: Context, drawable: Int): Bitmap =
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, drawable), 80, 80, false)
}
