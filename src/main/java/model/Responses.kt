/*
 * Gson fills these from the answers' JSON keys; accept and cancel carry only a status, and payment
 * carries the totals as strings.
 */
package model

data class AcceptResponse(val status: String?)

data class CancelResponse(val status: String?)

data class PaymentResponse(
    val totalPrice: String?,
    val totalDistance: String?,
    val promoAmount: String?,
    val currency: String?
)

/**
 * One point of a trip's driven route, as stored until the trip ends.
 */
data class RoutePoint(val tripId: Int, val lat: String, val lng: String)
