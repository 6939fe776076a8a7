package helpers

import org.junit.Assert.assertEquals
import org.junit.Test

/** The answer counter of a measure card: counts shortened to at most four characters with k, m, b. */
class CounterFormatTest {
    @Test
    fun countsAreShortenedWithTheirSuffix() {
        val shown = listOf(0, 7, 999, 1000, 1500, 12345, 99999, 2000000, Int.MAX_VALUE).map { it.GetCounterFormat() }
        assertEquals(listOf("0", "7", "999", "1k", "1.5k", "12k", "100k", "2m", "2.1b"), shown)
        assertEquals(listOf("1t", "25t"), listOf(1e12, 2.5e13).map { GetCounterFormat(it) })
    }
}
