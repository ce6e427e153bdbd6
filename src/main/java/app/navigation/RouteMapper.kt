/*
 * Draws on a GoogleMap: moves the camera to a point, places the start pin, and fetches and draws a
 * route. fetchRoute returns at once, and its drawing runs later on the main thread when
 * DirectionsTask hands back the reply, so the map it was given must still be in use then.
 */
package app.navigation

import android.content.Context
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONObject
import velrofen.com.velrofen.R

object RouteMapper {
    fun moveCameraTo(latLng: LatLng, map: GoogleMap) {
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng))
    }

    /**
     * Asks the directions service for the route and, when it arrives, draws it: the line of its
     * steps' points, the camera over it and a drop-off pin at its end. A route that can't be had
     * draws nothing.
     */
    fun fetchRoute(originLat: String, originLng: String, destLat: String, destLng: String, map: GoogleMap, context: Context) {
        DirectionsTask(originLat, originLng, destLat, destLng) { rawResponse ->
            try {
                // Only the first route's first leg is read; an empty reply, a missing key or an
                // empty array throws JSONException, which the catch below takes.
                val steps = JSONObject(rawResponse).getJSONArray("routes").getJSONObject(0)
                    .getJSONArray("legs").getJSONObject(0).getJSONArray("steps")
                val points = mutableListOf<LatLng>()
                for (i in 0 until steps.length()) {
                    points.addAll(MapUtils.decodePolyline(steps.getJSONObject(i).getJSONObject("polyline").getString("points")))
                }
                // With no steps, points stays empty, build() throws and nothing is drawn.
                val bounds = LatLngBounds.Builder()
                points.forEach { bounds.include(it) }
                // The 2 is the padding in pixels around the route's bounds.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 2))
                map.addPolyline(PolylineOptions().width(10f).color(context.getColor(R.color.colorPrimaryDark)).addAll(points))
                map.addMarker(MarkerOptions().position(points.last()).icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createDropBitmap(context))))
            } catch (e: Exception) {
            }
        }.execute()
    }

    fun addStartMarker(latLng: LatLng, map: GoogleMap, context: Context): Marker? =
        map.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createPinBitmap(context))))
}
