/*
 * Holds one file still to be uploaded, tied to a measure and project; every field defaults to
 * null.
 */
package helpers

data class File_Pending_Upload_Model @JvmOverloads constructor(
    val id: String?=null,
    val project_type: Int?=null,
    val file: String?=null,
    val measure: String?=null,
    val project: String?=null,
    val status_is_active: Int?=null,
    val datecreated: String?=null,
    val createdby: String?=null
)
