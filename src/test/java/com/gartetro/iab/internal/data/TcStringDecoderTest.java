/*
 * Checks TcStringDecoder on consent strings built by encode(). It covers purpose bits, per-vendor
 * consent bits in both the bit-field and the range form, and empty results for strings that cannot
 * be decoded. Each test writes its bit string by hand, so the expected output can be read straight
 * off the input.
 */
package com.gartetro.iab.internal.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Consent strings are built bit by bit in the TCF v1 layout, then Base64-encoded URL-safe. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcStringDecoderTest {

    /**
     * The 24 purpose bits, placed right after the 132-bit header.
     */
    private static final String PURPOSES = "111000000000000000000001";

    private static String bits(int value, int width) {
        StringBuilder s = new StringBuilder(Integer.toBinaryString(value));
        while (s.length() < width) s.insert(0, '0');
        return s.toString();
    }

    /** Version 1, the 126 header bits after it left zero, purposes, then maxVendorId and the rest. */
    private static String encode(int maxVendorId, String tail) {
        StringBuilder b = new StringBuilder(bits(1, 6));
        while (b.length() < 132) b.append('0');
        b.append(PURPOSES).append(bits(maxVendorId, 16)).append(tail);
        while (b.length() % 8 != 0) b.append('0');
        byte[] bytes = new byte[b.length() / 8];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(b.substring(i * 8, i * 8 + 8), 2);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void bitFieldGivesOneBitPerVendor() {
        // The leading 0 selects the bit field, and the next five bits are vendors 1 to 5 in order.
        TcStringDecoder decoder = new TcStringDecoder(encode(5, "0" + "10110"));
        assertEquals(PURPOSES, decoder.getPurposeBits());
        assertEquals("10110", decoder.getConsentBits());
    }

    @Test
    public void rangeFormFlipsTheDefaultForSingleIdsAndRanges() {
        // default 0, two entries: single id 2, range 4..5
        String tail = "1" + "0" + bits(2, 12) + "0" + bits(2, 16) + "1" + bits(4, 16) + bits(5, 16);
        TcStringDecoder decoder = new TcStringDecoder(encode(6, tail));
        assertEquals(PURPOSES, decoder.getPurposeBits());
        // Vendors 1 to 6 start at 0. Id 2 and the range 4..5 are flipped to 1, giving 010110.
        assertEquals("010110", decoder.getConsentBits());

        // Default 1, with one range entry 3..4, flips those two of the five vendors: 11001.
        String defaultOne = "1" + "1" + bits(1, 12) + "1" + bits(3, 16) + bits(4, 16);
        assertEquals("11001", new TcStringDecoder(encode(5, defaultOne)).getConsentBits());
    }

    @Test
    public void malformedStringLeavesBothEmpty() {
        TcStringDecoder decoder = new TcStringDecoder("not a consent string!");
        assertEquals("", decoder.getPurposeBits());
        assertEquals("", decoder.getConsentBits());

        // Eight Base64 characters are six bytes, or 48 bits, which is too short to reach the
        // purposes.
        TcStringDecoder tooShort = new TcStringDecoder(encode(5, "").substring(0, 8));
        assertEquals("", tooShort.getPurposeBits());
        assertEquals("", tooShort.getConsentBits());

        // a bit field, or a list of ranges, shorter than its own count says gives no vendor bits
        assertEquals("", new TcStringDecoder(encode(40, "0" + "10110")).getConsentBits());
        // Three entries are declared, but only one is present.
        assertEquals("", new TcStringDecoder(encode(6, "1" + "0" + bits(3, 12) + "0" + bits(2, 16))).getConsentBits());
    }
}
