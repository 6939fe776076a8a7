// Stand-in for com.androidnetworking.error.ANError (Fast Android Networking): a failed request,
// with the HTTP code and body when the server answered, and errorDetail naming the kind of failure.
package com.androidnetworking.error

class ANError(
    message: String?,
    val errorCode: Int = 0,
    val errorBody: String? = null,
    val errorDetail: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
