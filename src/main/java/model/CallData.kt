package model

import java.io.Serializable

/**
 * An incoming call as the Flutter side hands it over: its id and where the customer is.
 */
data class CallData(val id: Int?, val latitude: Double?, val longitude: Double?) : Serializable
