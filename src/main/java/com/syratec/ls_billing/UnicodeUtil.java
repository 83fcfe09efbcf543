package com.syratec.ls_billing;

/**
 * Text helpers for columns that hold Latin-1 text only.
 */
public class UnicodeUtil {

    private UnicodeUtil() {
    }

    /**
     * Writes each character outside Latin-1 as a backslash-u escape of four hex digits, e.g. the euro
     * sign as backslash-u20AC, and keeps the others.
     */
    public static String escNonLatin(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // 0xFF is the top of Latin-1. A char is one UTF-16 unit, so a character above U+FFFF
            // gives two escapes, one per surrogate.
            if (ch > 0xFF) {
                sb.append(String.format("\\u%04X", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
