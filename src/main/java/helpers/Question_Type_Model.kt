/*
 * Holds one question-type record, with seven nullable fields that each default to null.
 */
package helpers

data class Question_Type_Model
@JvmOverloads constructor(val id: String? = null,
                          val name: String? = null,
                          val description: String? = null,
                          val type: Int? = null,
                          val status_is_active: Int? = null,
                          val datecreated : String? = null,
                          val createdby: String? = null){}
