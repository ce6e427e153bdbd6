package velrofen.com.velrofen

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import velrofen.com.velrofen.services.LocationService
import java.net.InetAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * What every screen test needs: the backend answering on the server_url port, the device's
 * location given through its LocationManager, and the main looper run until a job is done.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Keyed by path without its query string. A path with no entry gets a 404, and a later answer
     * for the same path replaces the earlier one.
     */
    private val answers = mutableMapOf<String, MockResponse>()

    @Before
    fun startBackend() {
        // Reset so that a location kept by an earlier test in the same process is not seen by this
        // one.
        LocationService.lastLocation = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.path.substringBefore('?')] ?: MockResponse().setResponseCode(404)
        })
        // The address and port are fixed rather than random so the app can reach the server, and
        // start fails if the port is already taken.
        server.start(InetAddress.getByName("127.0.0.1"), 8090)
    }

    @After
    fun stopBackend() {
        server.shutdown()
    }

    fun answer(path: String, json: String, code: Int = 200, delaySeconds: Long = 0) {
        // The headers, and so the whole response, are held back for delaySeconds, and the body is
        // sent as given whatever the code.
        answers[path] = MockResponse().setResponseCode(code).setBody(json).setHeadersDelay(delaySeconds, TimeUnit.SECONDS)
    }

    fun failNetwork(path: String) {
        // The connection drops before any reply, so the app sees an I/O failure rather than an
        // HTTP status.
        answers[path] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    }

    /** The next request the backend received, as path and decoded form or query fields. */
    fun request(): Pair<String, Map<String, String>> {
        val request = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no request")
        // Body fields win over the query. For example, a GET to /x?a=1&b=c%20d gives ("/x", {a=1,
        // b=c d}). Values are decoded but keys are not, a repeated key keeps its last value, and a
        // pair with no '=' maps its whole text to itself.
        val fields = (request.body.readUtf8().ifEmpty { request.path.substringAfter('?', "") })
            .split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return request.path.substringBefore('?') to fields
    }

    fun requestCount() = server.requestCount

    /** How many location update requests the device's GPS still serves. */
    fun gpsRequests() = shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size

    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** A fix from the device's GPS, a few seconds after the one before. */
    fun fix(latitude: Double, longitude: Double) {
        // Advancing the looper clock also runs any delayed posts due in those 3 seconds, so the
        // app's timers fire between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(done: () -> Boolean) {
        // This is wall-clock time, not looper time: it polls every 10 ms for 10 seconds and idles
        // between checks, so work that other threads post to the main looper gets run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
            idle()
        }
    }

    /** Waits for the app to start the given screen, and gives the intent that started it. */
    fun started(screen: Class<*>): Intent {
        var intent: Intent? = null
        waitFor {
            // Intents are taken from the queue up to and including the first match. Earlier
            // intents for other screens are lost, and later ones stay in the queue.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            intent != null
        }
        return intent!!
    }

    fun map(activity: FragmentActivity, fragmentId: Int): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(fragmentId) as SupportMapFragment).getMapAsync { map = it }
        // The stub posts the callback to the main looper, so it only runs here. If the fragment is
        // not yet attached, the callback keeps waiting and map!! throws.
        idle()
        return map!!
    }

    companion object {
        /** Directions for 3 points, (38.5,-120.2) (40.7,-120.95) (43.252,-126.453), in one step. */
        const val DIRECTIONS = """{"routes":[{"legs":[{"distance":{"text":"3.1 km","value":3100},
            "duration":{"text":"9 mins","value":540},"steps":[{"polyline":{"points":"_p~iF~ps|U_ulLnnqC_mqNvxq`@"}}]}]}]}"""
    }
}
