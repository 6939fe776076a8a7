package helpers

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Spanned
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint

import java.text.DecimalFormat

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Value is in milliseconds, so 1000 * 30 gives 30000.
 */
val socketTimeout :Int = 1000 * 30 // 30 seconds

val FIREBASE_STORAGE_REFERENCE :String = "gs://your-project-id.appspot.com" // firebase storage reference
val RULE_ENTRANCE = 1
val RULE_VALIDATION = 2
val RULE_EXIT = 3

val RULE_CONDITION_EQUALTO = 1
val RULE_CONDITION_NOTEQUALTO = 2
val RULE_CONDITION_ISREQUIRED = 3

val STATUS_INACTIVE = 0
val STATUS_ACTIVE = 1

val TRANSITION_NEXT = 1
val TRANSITION_PREVIOUS = 2

val MEASURE_TYPE_IMAGE = 5
val MEASURE_TYPE_TEXT = 7
val MEASURE_TYPE_NUMBER = 8
val MEASURE_TYPE_VIDEO = 9

val QUESTION_TYPE_MULTI_CHOICE = 1
val QUESTION_TYPE_SINGLE_CHOICE = 2
val QUESTION_TYPE_OPEN_ENDED = 3
val QUESTION_TYPE_IMAGE = 4
val QUESTION_TYPE_VIDEO = 7
val QUESTION_TYPE_NUMERIC = 9


val PROJECT_TYPE_MONITORING = 1
val PROJECT_TYPE_SURVEY = 2

val INTERVIEW_UPLOADED = 1
val INTERVIEW_NOT_UPLOADED = 2
val INTERVIEW_PENDING_UPLOAD = 3

/**
 * Timeline answer types reuse the measure type values, so an answer type and its measure type
 * always compare equal.
 */
val TIMELINE_CONTENT_TYPE_ANSWER_TEXT = MEASURE_TYPE_TEXT //7
val TIMELINE_CONTENT_TYPE_ANSWER_NUMBER = MEASURE_TYPE_NUMBER //8
val TIMELINE_CONTENT_TYPE_ANSWER_IMAGE = MEASURE_TYPE_IMAGE //5
val TIMELINE_CONTENT_TYPE_ANSWER_VIDEO = MEASURE_TYPE_VIDEO//9

/**
 * Get current time in UTC
 */
fun GetCurrentTime() : String
{
    // The pattern has no zone suffix, so readers must treat the text as UTC.
    return DateTime.now().withZone( DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss");
}

/**
 * Get current date in UTC
 */
fun GetCurrentDate() : String
{
    return  DateTime.now().withZone( DateTimeZone.UTC).toString("yyyy-MM-dd");
}

/**
 * Get saved latitude from compulsory location fence from phone prefs
 */
fun GetLatitude(context: Context) : String?
{
    return helpers.mySharedPrefs.getValues(context,"1");
}

/**
 * Get saved longitude from compulsory location fence from phone prefs
 */
fun GetLongitude(context: Context) : String?
{
    return helpers.mySharedPrefs.getValues(context,"2");
}

/**
 * Get stored gps from phone prefs
 */
fun GetGPStDate(context: Context) : String?
{
    return helpers.mySharedPrefs.getValues(context,"4");
}

/**
 * Extension to show toast
 */
fun Any.showtoast(context: Context)
{
    Toast.makeText(context,this.toString(),Toast.LENGTH_LONG).show();
}

/**
 * Email validation
 */
fun String.isValidEmail(): Boolean
{
    return this.isNotEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * Get Firebase user Uid
 */
fun Any.GetUserID(): String?
{
    return FirebaseAuth.getInstance()?.currentUser?.uid;
}

/**
 * Get Firebase user phone number
 */
fun Any.GetUserPhonenumber(): String? {
    return FirebaseAuth.getInstance()?.currentUser?.phoneNumber
}

fun Int.GetCounterFormat(): String = GetCounterFormat(this.toDouble())

/**
 * Convert a large number to k, m, t etc [1000 -> 1k,2000000 -> 2m]
 */
fun GetCounterFormat(value: Double): String {
    // Engineering notation keeps exponents a multiple of three, so 1000 becomes "1E3" and 2000000
    // becomes "2E6".
    val newNumber = DecimalFormat("##0E0").format(value)
    var rep = arrayOf("", "k","m", "b", "t")
    // The digits after "E" are the exponent; dividing by three picks the suffix, so "1E3"
    // becomes "1k", "2E6" becomes "2m" and "1E12" becomes "1t".
    var s = newNumber.replace("E[0-9]+".toRegex()) { rep[it.value.substring(1).toInt() / 3] };

    // Removes the character just before the suffix until at most four remain, and drops a bare
    // dot, so "12.k" becomes "12k".
    while (s.length > 4 || s.matches("[0-9]+\\.[a-z]".toRegex()))
    {
        s = s.substring(0, s.length-2) + s.substring(s.length - 1);
    }

    return s;
}

/**
 * Convert date and time to a displayable format
 */
fun getDisplayableTime(datePattern: String, sDateTime: String) : String?
{
    val ctime = System.currentTimeMillis();
    // The input is read as UTC, then moved to the device zone before comparing with the clock.
    val jdate = DateTimeFormat.forPattern(datePattern).withZone(DateTimeZone.UTC).parseDateTime(sDateTime).withZone(DateTimeZone.getDefault()); //UTC to local
    val utime = jdate.getMillis();

    // A time equal to now or in the future returns null.
    if(ctime > utime)
    {
        val diff = (ctime - utime) / 1000;
        val min = diff / 60;
        val hour = min / 60;
        val day = hour / 24;
        val month = day / 31;
        val year = day / 365;

        return when {
            diff < 0 -> "not yet"
            diff < 60 -> {
                if (diff == 1.toLong())
                {

                    "1 sec ago"
                } else {
                    diff.toString() + " secs ago"
                }
            }
            diff < 120 -> {
                "a min ago"
            }

            // 2700 seconds is 45 minutes, so from 45 to 89 minutes the text is "an hr ago".
            diff < 2700 -> {
                min.toString() + " mins ago"
            }

            diff < 5400 -> {
                "an hr ago"
            }

            diff < 86400 -> {
                // From 5400 to 7199 seconds the hour count is 1, which gives "1 hr ago"; 10000
                // seconds gives "2 hrs ago".
                if (hour <= 1)
                {
                    "1 hr ago";
                }
                else
                {
                    hour.toString() + " hrs ago";
                }
            }

            diff < 172800 -> {
                "yesterday"
            }
            diff < 2592000 -> {
               if (day <= 1)
                {
                    "1 day ago";
                }
                else
                {
                    day.toString() + " days ago";
                }
            }
            // 31104000 seconds is 360 days; months are counted as 31 days each.
            diff < 31104000 -> {

                if (month <= 1)
                {
                    "1 month ago";
                }
                else
                {
                    month.toString() + " months ago";
                }
            }

            else -> {
                // Between 360 and 364 days the year count is 0, which still reads "1 yr ago".
                if (year <= 1L)
                {
                    "1 yr ago"
                } else {
                    year.toString() + " yrs ago";
                }
            }
        };
    }

    return null;
}


/**
 * Retrieve absolute path of file (compatible with Android KitKat)
 */
fun getFilePath(context: Context, uri: Uri): String? {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {

        if (isExternalStorageDocument(uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            // A document id such as "primary:DCIM/a.jpg" splits into the volume and the relative
            // path.
            val split = docId.split(":");
            // drop trailing empty parts
            val chosenArray = split.take(split.indexOfLast {p-> p.isNotEmpty()}+1);
            if ("primary".equals(chosenArray[0], ignoreCase = true)) {
                return Environment.getExternalStorageDirectory().toString() + "/" + chosenArray[1];
            }
        }

        else if (isDownloadsDocument(uri))
        {
            val id = DocumentsContract.getDocumentId(uri)
            // Newer providers give ids such as "raw:/storage/.../a.mp4", which hold the path itself,
            // or "msf:12", which names no public_downloads row; only a numeric id is looked up.
            if (id.startsWith("raw:")) return id.substring(4)
            val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null);
            return getDataColumn(context, contentUri, null, null);
        }

        else if (isMediaDocument(uri)) {
            val docId = DocumentsContract.getDocumentId(uri);
            // An id such as "image:42" gives the media type and the row id used in the "_id=?"
            // selection.
            val split = docId.split(":");

            // drop trailing empty parts
            val chosenArray = split.take(split.indexOfLast {p-> p.isNotEmpty()}+1);
            val type = chosenArray[0];

            var contentUri: Uri? = null;

            if ("image" == type) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            else if ("video" == type) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            else if ("audio" == type) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            val selection = "_id=?";
            val selectionArgs = arrayOf<String>(chosenArray[1])

            // Other types (such as "document") have no table here, so no path is found.
            return getDataColumn(context, contentUri ?: return null, selection, selectionArgs);
        }
    }
    else if ("content".equals(uri.scheme, ignoreCase = true)) {

        // Return the remote address
        return if (isGooglePhotosUri(uri))
            // For these URIs the last path segment is returned in place of a queried "_data"
            // column.
            uri.lastPathSegment
        else
            getDataColumn(context, uri, null, null);

    }
    else if ("file".equals(uri.scheme, ignoreCase = true)) {
        return uri.path;
    }

    return null;
}

/**
 * Check if Uri of Old Gallery
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.authority
}

/**
 * Check if Uri of Downloads
 */
fun isDownloadsDocument(uri: Uri): Boolean
{
    return "com.android.providers.downloads.documents" == uri.authority;
}

/**
 * Get the value of the data column for this Uri (used for media and content Uris)
 */
fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                  selectionArgs: Array<String>?): String?
{
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf<String>(column)

    try {
        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,null)

        // An empty result or a null cursor gives null instead of a path.
        if (cursor != null && cursor!!.moveToFirst()) {
            val index = cursor!!.getColumnIndexOrThrow(column)
            return cursor!!.getString(index)
        }

        else
        {
            return null;
        }

    } finally {

        // Runs even after the return above, so the cursor is closed on every path.
        if (cursor != null)
        {
            cursor.close();
        }
    }
}

/**
 * Check if uri of file is present in Media Document
 */
fun isMediaDocument(uri: Uri): Boolean
{
    return "com.android.providers.media.documents" == uri.authority
}

/**
 * Check if uri of file is present in Google Photos URI
 */
fun isGooglePhotosUri(uri: Uri): Boolean
{
    return "com.google.android.apps.photos.content" == uri.authority
}

/**
 * Format text in HTML format
 */
fun GetTextAsHTML(htmlText :String) : Spanned
{
    // The mode flag exists from Android N; older versions only have the one-argument call.
    return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
    {
        android.text.Html.fromHtml(htmlText,android.text.Html.FROM_HTML_MODE_LEGACY);
    }
    else
    {
        android.text.Html.fromHtml(htmlText);
    }
}

/**
 * Convert location to geo point
 */
fun geoPointFromLocation(location: Location): GeoPoint
{
    return GeoPoint(location.latitude, location.longitude);
}

/**
 * Check if internet available in android device
 */
fun isNetworkConnected(context : Context) : Boolean
{
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
    val activeNetwork: NetworkInfo? = connectivityManager.getActiveNetworkInfo();
    // No active network counts as not connected.
    return activeNetwork?.isConnected ?: false;
}
