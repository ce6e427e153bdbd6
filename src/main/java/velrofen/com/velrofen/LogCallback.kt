/*
 * Prints a fixed success or failure marker line to standard output for each Retrofit result,
 * ignoring the response body.
 */
package velrofen.com.velrofen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogCallback : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        println("==================== success")
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        println("==================== fail")
    }
}
