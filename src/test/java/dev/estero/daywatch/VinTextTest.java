package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How raw OCR text becomes a VIN candidate, and how VinOcr ranks its passes. */
public class VinTextTest {
    static final String VIN = "1M8GDM9AXKP042788"; // remainder 10: check digit X

    @Test
    public void checkDigitIsTheWeightedSumModuloEleven() {
        assertTrue(VinText.checkDigit(VIN));
        assertFalse(VinText.checkDigit("1M8GDM9A1KP042788"));
        // Only 17 characters of the VIN alphabet (no I, O or Q) make a VIN.
        assertFalse(VinText.checkDigit("1M8GDM9AXKPO42788"));
        assertFalse(VinText.checkDigit("1M8GDM9AXKP04278"));
    }

    @Test
    public void ocrTextIsCleanedIntoACandidate() {
        assertEquals(VIN, VinText.fromOcr(" vin: 1m8g-dm9a xkp 042788\n"));
        // I, O and Q read where digits must be; a 17-character VIN starting VIN keeps it.
        assertEquals(VIN, VinText.fromOcr("IM8GDM9AXKPQ42788"));
        assertEquals("V1NA5DEFGH1234567", VinText.fromOcr("VINA5DEFGH1234567"));
        assertEquals("ABC1234", VinText.fromOcr("abc 1234"));
        assertEquals("", VinText.fromOcr("ABC123"));
        assertEquals("", VinText.fromOcr("ABCDEFGH1234567890ABCDE"));
        assertEquals("", VinText.fromOcr(null));
    }

    @Test
    public void scoreRewardsLengthAlphabetAndCheckDigit() {
        assertEquals(-1, VinText.score("", 99));
        assertEquals(375, VinText.score(VIN, 95));
        assertEquals(380, VinText.score(VIN, 140));
        assertEquals(280, VinText.score(VIN, -3));
        assertEquals(290, VinText.score("1M8GDM9A1KP042788", 90));
        assertEquals(56, VinText.score("1M8GDM9AXKP0427", 80));
    }
}
