/*
 * Records a file upload with its progress and session; every field defaults to null, and
 * @JvmOverloads gives Java callers shorter constructors.
 */
package helpers

data class File_Upload_Model @JvmOverloads constructor(
    val id: String?=null,
    val progress: Int?=null,
    val file: String?=null,
    val session: String?=null,
    val measure: String?=null,
    val project: String?=null,
    val status_is_active: Int?=null,
    val datecreated: String?=null,
    val createdby: String?=null
)
