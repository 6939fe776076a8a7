/*
 * Immutable measure-type record holding an id, name, numeric active status and creation details.
 */
package helpers

/**
 * Every field defaults to null.
 */
data class Measure_Type_Model @JvmOverloads constructor(val id: String? = null,
                              val name:String?=null,
                              val status_is_active: Int? = null,
                              val datecreated: String? = null,
                              val createdby: String? = null
) {
}
