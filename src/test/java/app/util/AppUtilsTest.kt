/*
 * Robolectric tests that fix how AppUtils behaves: provider choice, flag supply, scope jobs, close
 * handling, request-body methods, array copying, index mapping and the retry with cleared
 * identity. Several tests touch shared companion state, so each one first sets the state it needs.
 */
package app.util

import config.FlagStore
import fallback.FallbackProvider

import java.io.*

import kotlinx.coroutines.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import provider.DefaultProvider

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    /**
     * A collection whose reported size never matches what it yields: its iterator always gives 1,
     * 2 and 3, so toArray must follow the iterator rather than size.
     */
    private fun sized(size: Int) = object : AbstractCollection<Int>() {
        override val size = size
        override fun iterator() = listOf(1, 2, 3).iterator()
    }

    @Test
    fun createsTheDefaultProviderUntilOneIsShared() {
        // Clears the shared instance so that the first call finds none; the DefaultProvider that
        // call builds becomes shared, so the second call falls back.
        DefaultProvider.instance = null
        assertTrue(AppUtils.createProvider() is DefaultProvider)
        assertTrue(AppUtils.createProvider() is FallbackProvider)
    }

    @Test
    fun suppliesTheValueOfTheStoreInForce() {
        FlagStore.use(FlagStore("on"))
        assertEquals("on", AppUtils.supply())
    }

    @Test
    fun addsAJobToAScopeThatHasNone() {
        assertNotNull(AppUtils.createScope(Dispatchers.IO).coroutineContext[Job])
    }

    @Test
    fun closeFinallyAttachesAFailureToTheCauseOrThrowsIt() {
        val failing = Closeable { throw IOException() }
        val cause = Exception()
        AppUtils.closeFinally(failing, cause)
        // The close failure is attached to the cause as a suppressed exception instead of being
        // thrown.
        assertEquals(1, cause.suppressed.size)
        assertThrows(IOException::class.java) { AppUtils.closeFinally(failing, null) }
    }

    @Test
    fun permitsARequestBodyBesideGetAndHead() {
        assertEquals(listOf(false, false, true), listOf("GET", "HEAD", "POST").map(AppUtils::permitsRequestBody))
    }

    @Test
    fun toArrayCopiesWhatTheCollectionYields() {
        assertArrayEquals(arrayOf(1, 2, 3), AppUtils.toArray(sized(2)))
        assertArrayEquals(arrayOf(1, 2, 3), AppUtils.toArray(sized(4)))
        // With a larger target of five slots, the three items fill the first three, the next slot
        // becomes null and the trailing 9 is kept.
        assertArrayEquals(arrayOf(1, 2, 3, null, 9), AppUtils.toArray(sized(3), arrayOf(7, 7, 7, 7, 9)))
    }

    @Test
    fun mapsIndexesToValues() {
        assertEquals(listOf(1, 7, 0), listOf(0, 6, 7).map(AppUtils::indexToValue))
    }

    @Test
    fun retriesADeniedCallWithTheIdentityCleared() {
        var calls = 0
        // The first call is denied, and the retry runs it again and returns calls, which is now 2.
        assertEquals(2, AppUtils.callWithClearedIdentity { if (++calls == 1) throw SecurityException() else calls })
        // When the retry is denied too, the SecurityException propagates.
        assertThrows(SecurityException::class.java) { AppUtils.callWithClearedIdentity { throw SecurityException() } }
    }
}
