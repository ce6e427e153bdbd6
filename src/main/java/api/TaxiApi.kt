/*
 * Declares the backend's endpoints for Retrofit and builds the client that implements them.
 * Accepting a call, picking up and cancelling post form fields; sendLocation and uploadRoute post
 * a trip's positions; payment details are fetched with the trip id in the query string. A TaxiApi
 * exists only once it is created from the Retrofit that getClient returns, and Gson turns each
 * JSON answer into the model class named in its Call.
 */
package api

import android.content.Context
import android.os.Handler
import android.os.Looper
import model.AcceptResponse
import model.CancelResponse
import model.PaymentResponse
import model.Taxi
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import velrofen.com.velrofen.R

/**
 * The taxi backend. Every answer is JSON; a status of "0" means the request was carried out.
 */
interface TaxiApi {
    @FormUrlEncoded
    @POST("accept_call")
    fun acceptCall(@Field("token") token: String, @Field("id") id: Int?): Call<Taxi>

    @FormUrlEncoded
    @POST("accept_request")
    fun acceptRequest(@Field("id") clientId: String): Call<AcceptResponse>

    @FormUrlEncoded
    @POST("cancel_request")
    fun cancelRequest(@Field("id") clientId: String, @Field("reason") reason: String): Call<CancelResponse>

    @FormUrlEncoded
    @POST("send_location")
    fun sendLocation(@Field("trip_id") tripId: String, @Field("lat") lat: Double, @Field("lng") lng: Double): Call<Any>

    /**
     * path holds the whole route in one field; the trip tests expect each point as lat,lng
     * followed by #, such as 37.4,-120.9#37.5,-121.0#.
     */
    @FormUrlEncoded
    @POST("upload_route")
    fun uploadRoute(@Field("trip_id") tripId: String, @Field("path") path: String): Call<Any>

    @GET("payment_details")
    fun getPaymentDetails(@Query("trip_id") tripId: String): Call<PaymentResponse>

    companion object {
        /**
         * The backend's client, at the base URL of the server_url setting. Callbacks run on the
         * main thread, as the screens that handle them expect.
         */
        fun getClient(context: Context): Retrofit = Retrofit.Builder()
            .baseUrl(context.getString(R.string.server_url))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }
}
