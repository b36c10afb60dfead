package app.network.api

import app.network.api.CoroutineLauncher.PercentParser
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneEmailChecksTest {

    @Test
    fun phoneNumbersByRegion() {
        assertTrue(PercentParser.isValidMainlandPhone("13812345678"))
        assertTrue(PercentParser.isMainlandPhone("19900001111"))
        assertFalse(PercentParser.isValidMainlandPhone("12812345678"))
        assertFalse(PercentParser.isValidMainlandPhone("1381234567"))
        assertFalse(PercentParser.isValidMainlandPhone("138123456789"))
        assertTrue(PercentParser.isValidHkPhone("91234567"))
        assertTrue(PercentParser.isOverseasPhone("51234567"))
        assertTrue(PercentParser.isValidOverseasPhone("61234567"))
        assertFalse(PercentParser.isValidHkPhone("31234567"))
        assertFalse(PercentParser.isValidHkPhone("9123456"))
        assertFalse(PercentParser.isValidOverseasPhone("13812345678"))
    }

    @Test
    fun emailAddresses() {
        assertTrue(PercentParser.isValidEmail("user.name+x@mail.example.com"))
        assertTrue("a_b@c.cn".isEmail())
        assertFalse(PercentParser.isValidEmail("user@"))
        assertFalse(PercentParser.isValidEmail("user@mail"))
        assertFalse("user mail@example.com".isEmail())
        assertFalse("".isEmail())
    }
}
