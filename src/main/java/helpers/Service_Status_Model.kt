/*
 * Holds one service status entry; JvmOverloads gives Java callers a no-argument constructor.
 */
package helpers

data class Service_Status_Model @JvmOverloads constructor(
    val id: String? = null,
    val description: String? = null,
    val status_is_active: Int? = null,
    val datecreated: String? = null,
    val createdby: String? = null
)
