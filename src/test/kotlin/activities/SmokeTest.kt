package activities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun splashStarts() {
        val a = Robolectric.buildActivity(activity_splash::class.java).setup().get()
        assertEquals(false, a.isFinishing)
    }
}
