package model

import java.io.Serializable

/**
 * An accepted call: the customer, where to pick them up and where they go. status is "0" when
 * this driver got the call.
 */
data class Taxi(
    val id: Int?,
    val status: String?,
    val name: String?,
    val phone: String?,
    val photo: String?,
    val latitude: Double?,
    val longitude: Double?,
    val pickupLat: Double?,
    val pickupLng: Double?,
    val destLat: Double?,
    val destLng: Double?
) : Serializable
