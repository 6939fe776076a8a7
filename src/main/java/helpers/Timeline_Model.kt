/*
 * Holds one timeline record; every field defaults to null, so a no-argument constructor exists.
 */
package helpers

data class Timeline_Model @JvmOverloads constructor(
    val id: String?=null,
    val type: Int?=null,
    val content_id: String?=null,
    val status_is_active: Int?=null,
    val datecreated: String?=null,
    val createdby: String?=null,
)
