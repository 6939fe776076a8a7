package helpers

import android.content.Context

/**
 * The app's saved values, by key: "1" latitude, "2" longitude, "3" address, "4" gps update time,
 * "5" user id, "6" username, "8" user is logged in.
 */
object mySharedPrefs {

    private const val PREFS_NAME = "mtracker_prefs"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getValues(context: Context, key: String): String? {
        return prefs(context).getString(key, null)
    }

    fun setValues(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getBooleanValues(context: Context, key: String): Boolean {
        return prefs(context).getBoolean(key, false)
    }

    fun setBooleanValues(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
