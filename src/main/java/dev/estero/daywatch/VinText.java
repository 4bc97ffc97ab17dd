/*
 * Cleans raw OCR text into candidate VIN strings and scores them, rewarding the 17-character VIN
 * alphabet and a matching check digit.
 */
package dev.estero.daywatch;

import java.util.Locale;

final class VinText {
    private VinText() {}
    static boolean isVin(String s) { return s != null && s.matches("[A-HJ-NPR-Z0-9]{17}"); }
    static String uppercase(String s) { return s == null ? "" : s.trim().toUpperCase(Locale.ROOT); }
    static String fromOcr(String raw) {
        String v = uppercase(raw).replaceAll("[^A-Z0-9]", "");
        // A leading VIN label is dropped only when the text is longer than 17 characters, so a
        // real 17-character VIN starting with those letters is kept.
        if (v.length() > 17 && v.startsWith("VIN")) v = v.substring(3);
        // I, O and Q never occur in a VIN, so they become the digits they resemble.
        v = v.replace('I', '1').replace('O', '0').replace('Q', '0');
        return v.length() < 7 || v.length() > 22 ? "" : v;
    }
    static int score(String s, int confidence) {
        if (s == null || s.isEmpty()) return -1;
        // Clamped confidence minus 12 per character away from 17, so length 15 with confidence 80
        // gives 56.
        int score = Math.max(0, Math.min(100, confidence)) - Math.abs(s.length() - 17) * 12;
        if (isVin(s)) score += 200;
        if (checkDigit(s)) score += 80;
        return score;
    }
    // Verifies the check digit at position 9 using the weighted transliteration sum modulo 11.
    static boolean checkDigit(String s) {
        if (!isVin(s)) return false;
        int[] w = {8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2};
        int total = 0;
        for (int i=0; i<17; i++) {
            char c = s.charAt(i); int x = "ABCDEFGHJKLMNPRSTUVWXYZ".indexOf(c);
            if (x >= 0) c = "12345678123457923456789".charAt(x);
            total += (c - '0') * w[i];
        }
        int r = total % 11; char expected = r == 10 ? 'X' : (char) ('0' + r);
        return s.charAt(8) == expected;
    }
}
