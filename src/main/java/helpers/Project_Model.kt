/*
 * Holds a project record whose start and end dates are kept as plain strings.
 */
package helpers

data class Project_Model @JvmOverloads constructor (
    val id:  String? = null,
    val name:String ?= null,
    val description:String ?= null,
    val start_date:String ?= null,
    val end_date:String ?= null,
    val version: Int? = null,
    val status_is_active: Int? = null,
    val datecreated:String ?= null,
    val createdby:String ?= null,
)
