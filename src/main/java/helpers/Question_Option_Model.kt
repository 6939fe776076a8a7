/*
 * Holds one question-option record, with every field nullable and defaulting to null.
 */
package helpers

data class Question_Option_Model
/**
 * The data class equality compares all six fields, including id.
 */
@JvmOverloads constructor(val id: String? = null,
                          val name: String? = null,
                          val question: String? = null,
                          val status_is_active: Int? = null,
                          val datecreated : String? = null,
                          val createdby: String? = null){}
