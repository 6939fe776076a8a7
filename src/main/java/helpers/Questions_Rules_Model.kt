/*
 * Immutable record pairing current and previous question IDs and numbers with rule type, condition
 * and answer IDs, every field nullable and null by default.
 */
package helpers

data class Questions_Rules_Model @JvmOverloads constructor(
      val id: String? = null,
      val ruleTypeID:Int?=null,
      val current_questionID: Int?=null,
      val current_question_number: Int? = null,
      val previous_questionID: Int?=null,
      val previous_question_number: Int? = null,
      val ruleConditionID: Int? = null,
      val answerID: Int?=null,
      val datecreated: String?=null,
      val createdby:String?=null
)
