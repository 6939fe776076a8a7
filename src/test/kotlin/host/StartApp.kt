/*
 * Walks the app screen by screen instead of asserting anything. Each pass resolves the current
 * intent to an activity class, builds and sets it up, prints its visible text and idles three
 * seconds. It then takes the next start recorded for that screen as the following intent. caller
 * keeps the previous screen, because the sign-in screen's result must be delivered back to whoever
 * requested it. The loop ends when a screen starts nothing.
 */
package host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.firebase.ui.auth.PhoneSignInActivity
import helpers.Host
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's host part (Android is Robolectric here): starts the backend replacement with its sample
 * data, then the app's launcher activity as Android would, and follows each activity the app starts, printing
 * each screen. With -Dphone=<number> that number is typed into the sign-in screen, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.startBackend()
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher activity for the app's own package.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var caller: Activity? = null
        while (intent != null) {
            // Fails with a null pointer if no activity in the package handles the intent.
            val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            var screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(intent)).setup().get()
            println("== screen: $name \"${screen.title}\"")
            print(screen.window.decorView)
            if (screen is PhoneSignInActivity) {
                // return println(...) ends the walk when no phone property is given, since println
                // returns Unit.
                val phone = System.getProperty("phone") ?: return println("(start with -Dphone=<number> to sign in)")
                // The first EditText and the first Button found in depth-first order are used as
                // the number field and the sign-in button.
                find(screen.window.decorView, EditText::class.java)!!.setText(phone)
                find(screen.window.decorView, Button::class.java)!!.performClick()
                // caller is non-null only when a previous screen started the sign-in screen; the
                // same intent is passed so the caller sees its own request.
                shadowOf(caller!!).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
                // The next start is then read from the caller, which reacts to the sign-in result.
                screen = caller
            }
            // Three seconds of idle lets starts posted with a delay fire before the next start is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(screen).nextStartedActivityForResult?.intent
            caller = screen
        }
    }

    private fun print(view: View) {
        // An invisible view hides its whole subtree, so its children are skipped too.
        if (view.visibility != View.VISIBLE) return
        // Any TextView subclass counts, buttons and fields included; the hint is printed when the
        // text is empty.
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) println("  [${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    /**
     * Depth-first search returning the first view of the type, the root included, or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }
}
