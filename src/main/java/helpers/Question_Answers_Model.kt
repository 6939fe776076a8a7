/*
 * Holds an answer record whose question and survey fields are strings, plus a numeric position.
 */
package helpers

/**
 * Java callers may omit trailing arguments, which then default to null.
 */
data class Question_Answers_Model @JvmOverloads constructor (
    val id:  String? = null,
    val question:String ?= null,
    val survey:String ?= null,
    val text:String ?= null,
    val text_etra_1:String ?= null,
    val position: Int? = null,
    val status_is_active: Int? = null,
    val datecreated:String ?= null,
    val createdby:String ?= null,
)
