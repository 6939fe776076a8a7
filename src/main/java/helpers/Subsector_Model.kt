/*
 * Holds one subsector record plus a sector string; every field defaults to null.
 */
package helpers

data class Subsector_Model @JvmOverloads constructor(
    val id: String? = null,
    val name: String? = null,
    val sector: String? = null,
    val status_is_active: Int? = null,
    val datecreated: String? = null,
    val createdby: String? = null
)
