package services

import helpers.File_Pending_Upload_Model

/**
 * What UploadTimelineListener reaches through its outer scopes: the service's db and the pending file.
 */
class UploadPendingFilesScope(private val service: MyService, val filePendingUploadDocument: File_Pending_Upload_Model) {
    val outer: UploadPendingFilesScope get() = this
    val db get() = service.db
}
