/*
 * Parses an integer from text with an optional leading minus and a base chosen by prefix: 0x or 0X
 * and # mean hex, a leading 0 means octal, anything else decimal. Null gives the default value.
 */
package com.drarania.text;

public class IntParser {
    public static final int parse(final CharSequence src, final int defaultValue) {
        if (src == null) return defaultValue;
        final String s = src.toString();
        final int length = s.length();
        int i = 0;
        int result;
        int pow = 1;
        if (length > 0 && '-' == s.charAt(0)) {
            i++;
            pow = -1;
        }
        int radix = 10;
        if (i < length && '0' == s.charAt(i)) {
            //Nothing follows the 0, so the value is 0.
            if (i == length - 1) return 0;

            final char c = s.charAt(i + 1);
            if ('x' == c || 'X' == c) { //check for hex
                i += 2;
                radix = 16;
            } else {
                i++;
                radix = 8;
            }
        } else if (i < length && '#' == s.charAt(i)) {
            i++;
            radix = 16;
        }

        // For "-0x1F" three characters are skipped and "1F" parses in base 16 to 31, giving -31;
        // "010" gives octal 8. Empty or bad digits throw NumberFormatException instead of
        // returning the default.
        result = Integer.parseInt(s.substring(i), radix);
        result *= pow;
        return result;
    }
}
