/*
 * Converts between byte arrays and lowercase hexadecimal text, two digits per byte with the high
 * nibble first. Parsing reads the string in character pairs and collects the bytes in a growing
 * stream.
 */
package jetbrains.exodus.core.util;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

public final class HexUtil {

    private HexUtil() {
    }

    public static String byteArrayToString(@NotNull byte[] bytes) {
        //Convert each byte in the byte array into a Hex character
        final StringBuilder hex = new StringBuilder();
        for (final byte aByte : bytes) {
            int digit;
            // Masking with 0xf undoes the sign extension of negative bytes: -1 (0xff) shifts to
            // -1, masks to 15, and prints as 'f'.
            digit = (aByte >> 4) & 0xf;
            hex.append((char) (digit < 10 ? '0' + digit : 'a' + digit - 10));
            digit = aByte & 0xf;
            hex.append((char) (digit < 10 ? '0' + digit : 'a' + digit - 10));
        }
        return hex.toString();
    }

    public static byte[] stringToByteArray(@NotNull String hex) {
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            //Each 2 character should be combined into 1 byte
            int b = (Character.digit(c, 0x10)) << 4;
            // An odd-length string leaves its last digit as a high nibble with zero below it, so
            // "abc" yields 0xab, 0xc0.
            if (i < hex.length() - 1) {
                c = hex.charAt(++i);
                b |= (Character.digit(c, 0x10));
            }
            payload.write(b);
        }
        return payload.toByteArray();
    }
}
