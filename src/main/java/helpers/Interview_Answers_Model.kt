/*
 * Immutable record of one answer, linking project, interview and question with a local file path,
 * numeric active status, creator details and GPS coordinates kept as strings.
 */
package helpers

/**
 * JvmOverloads lets Java callers omit trailing arguments, which then stay null.
 */
data class Interview_Answers_Model @JvmOverloads constructor(val id: String? = null,
                                   val project:String?=null,
                                   val  interview:String? = null,
                                   val  answer:String? = null,
                                   val  question:String? = null,
                                   val local_file_url: String? = null,
                                    val status_is_active: Int? = null,
                                     val datecreated: String? = null,
                                     val createdby: String? = null,
                                    val latitude: String? = null,
                                    val longitude : String? = null,
                                    val  date_gps_update: String? = null
) {
}
