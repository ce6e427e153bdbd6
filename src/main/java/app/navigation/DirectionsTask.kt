/*
 * Runs one directions lookup as an AsyncTask: doInBackground reads the reply from a URL built from
 * the four coordinate strings, and onPostExecute passes it on. Each route needs a new instance,
 * since an AsyncTask runs only once.
 */
package app.navigation

import android.os.AsyncTask
import java.io.IOException
import java.net.URL

/**
 * Fetches the directions service's JSON for the route between two points off the main thread, and
 * hands it to onResult on the main thread ("" when it can't be had).
 */
@Suppress("DEPRECATION")
class DirectionsTask(
    private val originLat: String,
    private val originLng: String,
    private val destLat: String,
    private val destLng: String,
    private val onResult: (String) -> Unit
) : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String = try {
        // For 37.5,-121.0 to 38.0,-120.0 the query is origin=37.5,-121.0&destination=38.0,-120.0,
        // with the strings placed as given.
        URL("$DIRECTIONS_URL?origin=$originLat,$originLng&destination=$destLat,$destLng").readText()
    } catch (e: IOException) {
        ""
    }

    override fun onPostExecute(result: String) = onResult(result)

    companion object {
        /** The directions service: the stand-in server on this machine (README). */
        const val DIRECTIONS_URL = "http://127.0.0.1:8090/directions/json"
    }
}
