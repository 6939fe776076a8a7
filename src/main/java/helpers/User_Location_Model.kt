/*
 * Holds a user's location as a Firestore GeoPoint plus an address string; every field defaults to
 * null.
 */
package helpers

import com.google.firebase.firestore.GeoPoint

data class User_Location_Model @JvmOverloads constructor(
    val id: String?=null,
    val user: String?=null,
    val geoPoint: GeoPoint?=null,
    val address: String?=null,
    val status_is_active: Int?=null,
    val datecreated: String?=null,
    val createdby: String?=null,
)
