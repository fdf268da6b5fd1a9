/*
 * Produces random 8-character passwords from digits and letters, leaving out the five characters
 * listed in tabooChars. getField builds the allowed alphabet on its first call and caches it in
 * the static field. generate draws each character from that alphabet with a SecureRandom.
 */
package jetbrains.charisma.user;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {
  private static String tabooChars = "O0I1l";
  private static char[] field = null;

  public static String generate() {
    StringBuilder sb = new StringBuilder();
    Random r = new SecureRandom();
    char[] field = getField();
    for (int i = 0; i < 8; i++) {
      // The alphabet has 57 characters, so nextInt(57) picks an index from 0 to 56 with equal
      // chance for each position.
      int r_index = r.nextInt(field.length);
      sb.append(field[r_index]);
    }
    return sb.toString();
  }

  private static char[] getField() {
    // Filtering the three ranges leaves 8 digits, 24 upper-case and 25 lower-case letters, which
    // is 57 characters in total.
    if (field == null) {
      StringBuilder fieldBuilder = new StringBuilder();
      for (char d = "0".charAt(0); d <= "9".charAt(0); d++) {
        if (!isTaboo(d)) {
          fieldBuilder.append(d);
        }
      }
      for (char d = "A".charAt(0); d <= "Z".charAt(0); d++) {
        if (!isTaboo(d)) {
          fieldBuilder.append(d);
        }
      }
      for (char d = "a".charAt(0); d <= "z".charAt(0); d++) {
        if (!isTaboo(d)) {
          fieldBuilder.append(d);
        }
      }
      field = fieldBuilder.toString().toCharArray();
    }
    return field;
  }

  private static boolean isTaboo(char c) {
    boolean isTaboo = false;
    for (char tabooChar : tabooChars.toCharArray()
    ) {
      if (tabooChar == c) {
        isTaboo = true;
        break;
      }
    }
    return isTaboo;
  }
}
