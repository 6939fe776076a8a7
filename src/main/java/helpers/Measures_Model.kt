/*
 * One measure record; every field defaults to null, which gives the no-argument constructor that
 * Firestore's object mapping needs.
 */
package helpers

data class Measures_Model @JvmOverloads constructor(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val project: String? = null,
    val measure_type: String? = null,
    val measure_type_id: Int? = null,
    val status_is_active: Int? = null,
    val datecreated: String? = null,
    val createdby: String? = null
)
