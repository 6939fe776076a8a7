/*
 * Declares a class whose constructor accepts a Context but stores no state and defines no members.
 */
package helpers

import android.content.Context

class MySingleton constructor(context: Context) {
}
