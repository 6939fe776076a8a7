/*
 * Holds one client record with nullable fields that default to null. @JvmOverloads lets Java
 * callers omit trailing fields, down to none.
 */
package helpers

data class Clients_Model @JvmOverloads constructor(
        val id : String? = null,
        val name : String? = null,
        val description : String? = null,
        val country : String? = null,
        val sector : String? = null,
        val subsector : String? = null,
        val status_is_active : Int? = null,
        val datecreated : String? = null,
        val createdby : String? = null
)
