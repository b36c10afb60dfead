/*
 * Checks that BackPressGuard lets one tryAcquire through and refuses the rest until its 200 ms
 * interval has passed.
 */
package app.common

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackPressGuardTest {

    @Test
    fun oneActionPassesPerInterval() {
        val guard = BackPressGuard(200)
        assertTrue(guard.tryAcquire())
        assertFalse(guard.tryAcquire())
        assertFalse(guard.tryAcquire())
        Thread.sleep(250)
        assertTrue(guard.tryAcquire())
        assertFalse(guard.tryAcquire())
    }
}
