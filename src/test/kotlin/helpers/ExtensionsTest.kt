/*
 * Tests two helpers. getDisplayableTime turns a stored UTC "yyyy-MM-dd HH:mm:ss" time into age
 * text, and getFilePath maps document URIs of the downloads and media providers to file paths. age
 * builds each stored time from the current UTC time minus a count of seconds, so every expected
 * text is relative to when the test runs.
 */
package helpers

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    /** The age text of a UTC time this many seconds ago (negative: in the future), as the timeline stores it. */
    private fun age(secondsAgo: Long) = getDisplayableTime("yyyy-MM-dd HH:mm:ss",
            DateTime.now(DateTimeZone.UTC).minusSeconds(secondsAgo.toInt()).toString("yyyy-MM-dd HH:mm:ss"))

    @Test
    fun displayableTimeCoversEachRange() {
        val min = 60L
        val hr = 60 * min
        val day = 24 * hr
        // A linked map keeps the cases in rising age; for example, 90 s reads "a min ago", 50 min
        // "an hr ago", 100 min "1 hr ago", 30 hr "yesterday", 40 days "1 month ago" and 362 days
        // "1 yr ago".
        val expected = linkedMapOf(
                30L to "30 secs ago", 90L to "a min ago", 10 * min to "10 mins ago", 50 * min to "an hr ago",
                100 * min to "1 hr ago", 5 * hr to "5 hrs ago", 30 * hr to "yesterday", 3 * day to "3 days ago",
                40 * day to "1 month ago", 100 * day to "3 months ago", 362 * day to "1 yr ago",
                800 * day to "2 yrs ago")
        for ((secs, text) in expected) assertEquals("$secs s", text, age(secs))
        // A time an hour in the future gives null, not text.
        assertNull(age(-3600))
        // The stored time is UTC: a device in another zone gets the same age.
        val before = DateTimeZone.getDefault()
        // The default Joda zone is global, so it is restored in finally even when the assertion
        // fails.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(-7))
        try {
            assertEquals("10 mins ago", age(10 * min))
        } finally {
            DateTimeZone.setDefault(before)
        }
    }

    @Test
    fun filePathOfDownloadsAndMediaDocumentsWithOtherIds() {
        val app = RuntimeEnvironment.getApplication()
        val downloads = "com.android.providers.downloads.documents"
        val media = "com.android.providers.media.documents"
        for (authority in listOf(downloads, media)) {
            val c = ComponentName(authority, "$authority.Provider")
            // DocumentsContract treats a URI as a document URI only if its authority belongs to a
            // provider with the documents provider interface, so both authorities are registered
            // with that filter first.
            shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply { this.authority = authority; packageName = c.packageName; name = c.className })
            shadowOf(app.packageManager).addIntentFilterForProvider(c, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        val path = { authority: String, id: String -> getFilePath(app, DocumentsContract.buildDocumentUri(authority, id)) }
        // An id with the "raw:" prefix yields the path after the prefix; the other id forms below
        // yield null.
        assertEquals("/storage/emulated/0/Download/a.mp4", path(downloads, "raw:/storage/emulated/0/Download/a.mp4"))
        assertNull(path(downloads, "msf:12"))
        assertNull(path(media, "document:12"))
    }
}
