package app.navigation

import android.os.AsyncTask
import java.net.URL

/**
 * Fetches the directions service's JSON for the route between two points.
 */
@Suppress("DEPRECATION")
class DirectionsTask(
    private val originLat: String,
    private val originLng: String,
    private val destLat: String,
    private val destLng: String
) : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String =
        URL("$DIRECTIONS_URL?origin=$originLat,$originLng&destination=$destLat,$destLng").readText()

    companion object {
        /** The directions service: the stand-in server on this machine (README). */
        const val DIRECTIONS_URL = "http://127.0.0.1:8090/directions/json"
    }
}
