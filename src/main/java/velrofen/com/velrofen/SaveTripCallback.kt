package velrofen.com.velrofen

import api.TaxiApi
import database.TripStorage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveTripCallback(private val api: TaxiApi, private val tripId: String, private val store: TripStorage, private val activity: OnTripActivity) :
    Callback<Any> {

    /**
     * Any response, including an HTTP error, requests payment details and clears the trip's
     * points. tripId must be numeric.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val call2 = api.getPaymentDetails(tripId)
        call2.enqueue(PaymentCallback(activity))

        store.clear(tripId.toInt())
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        TODO("Not yet implemented")
    }
}
