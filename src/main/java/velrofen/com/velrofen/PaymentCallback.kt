/*
 * Handles the payment-details reply after a trip upload by copying total price, distance, promo
 * amount and currency into extras for TripPaymentActivity. It starts that screen, cancels the trip
 * activity's push timer, hides the progress bar and finishes the trip screen. Body fields that are
 * missing go in as null extras, and any exception along the way is swallowed.
 */
package velrofen.com.velrofen

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import model.PaymentResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentCallback(private val activity: OnTripActivity) : Callback<PaymentResponse> {

    override fun onResponse(call: Call<PaymentResponse>, response: Response<PaymentResponse>) {
        try {
            val totalPrice = response.body()?.totalPrice
            val totalDistance = response.body()?.totalDistance
            val promoAmount = response.body()?.promoAmount
            val currency = response.body()?.currency

            val nextActivityIntent = Intent(activity, TripPaymentActivity::class.java)
            nextActivityIntent.putExtra("total_price", totalPrice)
            nextActivityIntent.putExtra("total_distance", totalDistance)
            nextActivityIntent.putExtra("promo_amount", promoAmount)
            nextActivityIntent.putExtra("currency", currency)
            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
            // context rather than the activity.
            nextActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            activity.applicationContext.startActivity(nextActivityIntent)

            activity.pollTimer.cancel()

            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.GONE

            activity.finish()
        }
        catch (ex: Exception){

        }
    }

    override fun onFailure(call: Call<PaymentResponse>, t: Throwable) {
    }
}
