/*
 * Holds one completed-interview record, with all seven fields nullable and defaulting to null.
 */
package helpers

data class Question_Completed_Interview_Model
@JvmOverloads constructor(val id: String? = null,
                          val project: String? = null,
                          val interview: String? = null,
                          val version: Int? = null,
                          val status_is_active: Int? = null,
                          val datecreated : String? = null,
                          val createdby: String? = null){}
