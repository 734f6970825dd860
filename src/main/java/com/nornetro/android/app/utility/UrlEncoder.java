/*
 * Percent-encodes characters above 128 and those in a fixed reserved set, unless the caller
 * exempts them. Each encoded character is converted to its UTF-8 bytes, and each byte is written
 * as %XX in uppercase hex.
 */
package com.nornetro.android.app.utility;

import java.io.UnsupportedEncodingException;

public class UrlEncoder {

    public static String encode(String text) {
        return encodeExcept(text, new char[] {});
    }

    public static String encodeExcept(String text, char[] exceptChars) {
        StringBuilder buf = new StringBuilder();
        String except = new String(exceptChars);

        byte[] bytes;
        int b;

        // Works per code point, so a surrogate pair is encoded as one character.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (needsEncoding(c) && except.indexOf(c) == -1) {

                try {
                    // For a high surrogate, charCount is 2, so the whole pair is converted.
                    // Setting i to end - 1 lets the loop increment land just after the pair.
                    int end = i + Character.charCount(text.codePointAt(i));
                    bytes = text.substring(i, end).getBytes("utf-8");
                    i = end - 1;
                } catch (UnsupportedEncodingException e) {
                    // An empty array makes the character vanish from the output.
                    bytes = new byte[] {};
                }

                for (byte b2 : bytes) {
                    // Maps the signed byte to 0..255: the byte -61 becomes 195, giving 195/16 = 12
                    // → 'C' and 195%16 = 3 → "%C3". So 'é' encodes as "%C3%A9" and a space as
                    // "%20".
                    b = ((b2 < 0) ? (256 + b2) : b2); // unsigned!
                    buf.append('%').append(toHexDigit(b / 16))
                            .append(toHexDigit(b % 16));
                }

            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static char toHexDigit(int n) {
        // Expects n in 0..15; 10..15 map to 'A'..'F'.
        return (char) (n < 10 ? '0' + n : 'A' + n - 10);
    }

    private static boolean needsEncoding(char c) {
        return (c > 128) || (c < 0) || (" %$&+,/:;=?@<>#%".indexOf(c) >= 0);

    }

}
