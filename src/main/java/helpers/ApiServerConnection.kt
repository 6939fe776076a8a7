/*
 * Builds backend endpoint URLs from the scheme and host of Server_Url. Both builders reread
 * Server_Url on every call, so a reassignment applies to later URLs.
 */
package helpers

import android.net.Uri

object ApiServerConnection {

    /**
     * Scheme and host of the backend; the system property mtracker.backend points a run at another server.
     */
    var Server_Url: String = System.getProperty("mtracker.backend") ?: "https://backend.example"

    /**
     * Keeps only the scheme and authority of Server_Url and drops any path. For example,
     * Api_Url("list") ends in /index.php/Project_api/list.
     */
    fun Api_Url(ApiCallFunction: String): String {
        val url = Uri.Builder()
                .scheme(Uri.parse(Server_Url).scheme)
                .encodedAuthority(Uri.parse(Server_Url).encodedAuthority)
                .appendPath("index.php")
                .appendPath("Project_api")
                .appendPath(ApiCallFunction)
                .build()
                .toString()
        return url
    }

    /**
     * Builds the same way as Api_Url but under auth. appendPath encodes the argument as one
     * segment, so a slash in it becomes %2F.
     */
    fun Api_login_Url(ApiCallFunction: String): String {
        val url = Uri.Builder()
                .scheme(Uri.parse(Server_Url).scheme)
                .encodedAuthority(Uri.parse(Server_Url).encodedAuthority)
                .appendPath("index.php")
                .appendPath("auth")
                .appendPath(ApiCallFunction)
                .build()
                .toString()
        return url
    }

}
