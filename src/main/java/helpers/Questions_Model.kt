/*
 * Holds one question as an immutable value with nullable, null-defaulted fields.
 */
package helpers

data class Questions_Model @JvmOverloads constructor(
      val id: String? = null,
      val type: Int?=null,
      val type_name: String? = null,
      val name: String? = null,
      val instruction: String? = null,
      val number: Int?=null,
      val project:String?=null,
      val status_is_active: Int?=null,
      val datecreated: String?=null,
      val createdby: String?=null
)
