/*
 * Carries one interview record as an immutable value, keeping dates and coordinates as unparsed
 * strings.
 */
package helpers

data class Survey_Interview_Model @JvmOverloads constructor (
    val id: String? = null,
    val version: Int? = null,
    val survey: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val uploaded: Int? = null,
    val status_is_active: Int? = null,
    val datecreated: String? = null,
    val createdby: String? = null,
    val latitude: String? = null,
    val longitude: String? = null,
    val date_gps_update: String? = null
)
