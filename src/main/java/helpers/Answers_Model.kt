/*
 * Holds one answer record; every field is nullable and defaults to null.
 */
package helpers

data class Answers_Model @JvmOverloads constructor(
        val id : String? = null,
        val project : String? = null,
        val measure : String? = null,
        val answer : String? = null,
        val local_file_url : String? = null,
        val status_is_active : Int? = null,
        val datecreated : String? = null,
        val createdby : String? = null,
        val latitude : String? = null,
        val longitude : String? = null,
        val date_gps_update : String? = null
)
