/*
 * Holds a project category record as immutable fields.
 */
package helpers

/**
 * All-default parameters give Java callers a no-argument constructor.
 */
data class Project_Category_Model @JvmOverloads constructor (
    val id:  String? = null,
    val name:String ?= null,
    val description:String ?= null,
    val status_is_active: Int? = null,
    val datecreated:String ?= null,
    val createdby:String ?= null,
)
