/*
 * Checks two StringUtils helpers with fixed inputs: comparing phone numbers written in different
 * formats, and removing the SIP scheme prefix.
 */
package com.belrito.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Number matching that the caller name lookup (job C7) rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringUtilsTest {

    @Test
    public void samePhoneNumberAcrossFormats() {
        // The spaced form and the compact form hold the same digits, so only the spacing differs.
        assertTrue(StringUtils.isSamePhoneNumber("+64 9 555 0101", "+6495550101"));
        assertFalse(StringUtils.isSamePhoneNumber("+6495550101", "+6495550102"));
        // An empty side gives false here, even against a full number.
        assertFalse(StringUtils.isSamePhoneNumber("", "+6495550101"));
    }

    @Test
    public void stripSipPrefixLeavesTheNumber() {
        // Only the leading "sip:" is removed; the user and host part after it stays whole.
        assertEquals("1234@example.com", StringUtils.stripSipPrefix("sip:1234@example.com"));
    }
}
