/*
 * Makes random eight-character strings from digits and ASCII letters, leaving out the five
 * characters listed in tabooChars. The static block builds the alphabet once when the class loads,
 * and generate draws from it.
 */
package jetbrains.charisma.user;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {
    private static final String tabooChars = "O0I1l";
    /**
     * Holds the alphabet of 57 characters: 8 digits, then 24 upper-case letters, then 25
     * lower-case letters.
     */
    private static final char[] field;

    static {
        StringBuilder fieldBuilder = new StringBuilder();

        for (char d = "0".charAt(0); d <= "9".charAt(0); ++d) {
            if (!isTaboo(d)) {
                fieldBuilder.append(d);
            }
        }

        for (char d = "A".charAt(0); d <= "Z".charAt(0); ++d) {
            if (!isTaboo(d)) {
                fieldBuilder.append(d);
            }
        }

        for (char d = "a".charAt(0); d <= "z".charAt(0); ++d) {
            if (!isTaboo(d)) {
                fieldBuilder.append(d);
            }
        }
        field = fieldBuilder.toString().toCharArray();
    }

    public static String generate() {
        StringBuilder builder = new StringBuilder();
        Random random = new SecureRandom();
        int r;
        // Each of the 8 positions is drawn on its own and uniformly from field, using a new
        // SecureRandom for each call, so the same character can appear more than once.
        for (int i = 0; i < 8; ++i) {
            r = random.nextInt(field.length);
            builder.append(field[r]);
        }
        return builder.toString();
    }

    private static boolean isTaboo(char c) {
        boolean isTaboo = false;
        for (char tabooChar : tabooChars.toCharArray()) {
            if (tabooChar == c) {
                isTaboo = true;
                break;
            }
        }
        return isTaboo;
    }
}
