/*
 * Carries one survey record as an immutable value, with value equality and copy from the data
 * class.
 */
package helpers

/**
 * Omitted arguments become null, so callers must null-check every property.
 */
data class Survey_Model @JvmOverloads constructor (
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val client: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val category: String? = null,
    val version: Int? = null,
    val status_is_active: Int? = null,
    val datecreated: String? = null,
    val createdby: String? = null
)
