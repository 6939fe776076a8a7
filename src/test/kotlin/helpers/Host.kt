package helpers

import android.os.Looper
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What the tests share: a signed-in user, the backend replacement, and waiting on the main thread. */
object Host {
    /** Signs a phone number in, as the sign-in screen does; returns the uid. */
    fun signIn(phone: String): String = FirebaseAuth.getInstance().signInWithPhoneNumber(phone).uid

    /** Starts the backend replacement with the sample data and points the app at it. */
    fun startBackend(): BackendServer {
        val server = BackendServer(File("stubs/backend/sample-data.json"))
        ApiServerConnection.Server_Url = "http://127.0.0.1:" + server.start()
        return server
    }

    /** Runs what is queued on the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Keeps running the main thread until the condition holds (network answers come from other threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
