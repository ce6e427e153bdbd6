package velrofen.com.velrofen

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import api.TaxiApi
import com.ncorti.slidetoact.SlideToActView
import database.TripStorage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SaveTripCallback(private val api: TaxiApi, private val tripId: String, private val store: TripStorage, private val activity: OnTripActivity) :
    Callback<Any> {

    /**
     * A successful upload requests payment details and clears the trip's
     * points. tripId must be numeric.
     * An HTTP error fails like a lost connection.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (!response.isSuccessful) return onFailure(call, HttpException(response))
        val paymentCall = api.getPaymentDetails(tripId)
        paymentCall.enqueue(PaymentCallback(activity))

        store.clear(tripId.toInt())
    }

    /**
     * The points stay stored and the slide control comes back, so sliding again retries the upload.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        Toast.makeText(activity, "Fail", Toast.LENGTH_LONG).show()
        activity.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        activity.findViewById<SlideToActView>(R.id.slideToAct)?.let {
            it.resetSlider()
            it.visibility = View.VISIBLE
        }
    }
}
