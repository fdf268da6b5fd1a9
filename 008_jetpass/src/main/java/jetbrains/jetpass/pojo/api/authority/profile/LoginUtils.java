/*
 * Derives, checks and repairs login names using one ASCII substitution table built when the class
 * loads. A login must be 3 to 32 characters long. An ASCII character is allowed only where the
 * table maps it to itself, and a non-ASCII character only if it is a Unicode letter or digit.
 * isValidLogin and getErrorReason apply the same test, fix rewrites a string so it passes,
 * generate runs random hex through fix, and increment appends a numeric suffix within the length
 * cap.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoginUtils {
  /**
   * Indexed by ASCII code; each entry is what that character becomes in a login, so an entry equal
   * to its index marks an allowed character.
   */
  private static final char @NotNull [] SUBSTITUTION_TABLE = new char[LoginUtils.ASCII_TABLE_SIZE];

  static {
    // ASCII letters and digits keep themselves and every other code starts as '_', so '_' itself
    // counts as allowed; the lines below then allow a few symbols and turn slashes, brackets and
    // '@' into '.'.
    for (int i = 0; i < SUBSTITUTION_TABLE.length; i++) {
      SUBSTITUTION_TABLE[i] = (char)(Character.isLetterOrDigit(i) ? i : LoginUtils.DEFAULT_SUBSTITUTION_CHAR);
    }
    SUBSTITUTION_TABLE['$'] = '$';
    SUBSTITUTION_TABLE['+'] = '+';
    SUBSTITUTION_TABLE['.'] = '.';
    SUBSTITUTION_TABLE['-'] = '-';
    SUBSTITUTION_TABLE['='] = '=';
    SUBSTITUTION_TABLE['|'] = '|';
    SUBSTITUTION_TABLE['\\'] = '.';
    SUBSTITUTION_TABLE['/'] = '.';
    SUBSTITUTION_TABLE['{'] = '.';
    SUBSTITUTION_TABLE['}'] = '.';
    SUBSTITUTION_TABLE['('] = '.';
    SUBSTITUTION_TABLE[')'] = '.';
    SUBSTITUTION_TABLE['@'] = '.';
  }

  private static final char DEFAULT_SUBSTITUTION_CHAR = '_';
  private static final int ASCII_TABLE_SIZE = 128;
  private static final int LOGIN_MIN_LENGTH = 3;
  private static final int LOGIN_MAX_LENGTH = 32;
  private static final char DOT = '.';
  private static final String EMPTY_LOGIN_ERROR = "Empty";

  /**
   * Group 1 is everything before the last dot-and-digits ending, for example "a.b.12" gives "a.b".
   */
  private static final @NotNull Pattern INCREMENTED_LOGIN = Pattern.compile("(.+)\\.\\d+");

  @Nullable
  public static String getLoginFromEmail(String email) {
    if (email == null || email.length() == 0) {
      return null;
    }
    int indexOfAt;
    return (indexOfAt = email.indexOf("@")) > 0 ? email.substring(0, indexOfAt) : null;
  }

  public static @NotNull String getBestMatchingLogin(String username, String firstName, String lastName) {
    if (username == null || username.length() == 0) {
      return loginFromNamesOrGenerated(firstName, lastName);
    }
    int indexOfAt;
    // Only the part before the first '@' is used, so a username with no '@' is ignored and the
    // names decide. The result gets no substitution and no length check.
    String s = (indexOfAt = username.indexOf("@")) > 0 ? username.substring(0, indexOfAt) : null;
    return s != null ? s : loginFromNamesOrGenerated(firstName, lastName);
  }

  private static @NotNull String loginFromNamesOrGenerated(String firstName, String lastName) {
    String s = loginFromFirstLastName(firstName, lastName);
    // Missing or empty names fall back to a random login, so the result is never null.
    return s == null || s.length() == 0 ? generate() : s;
  }

  @Nullable
  public static String loginFromFirstLastName(@Nullable String firstName, @Nullable String lastName) {
    if (firstName == null || firstName.length() == 0) {
      // May return a null or empty lastName as is; ("Ann", "Lee") gives "Ann.Lee" and ("Ann", "")
      // gives "Ann".
      return lastName;
    }
    return (lastName == null || lastName.length() == 0) ? firstName : firstName + '.' + lastName;
  }

  public static boolean isValidLogin(@Nullable String login) {
    if (login == null) {
      return false;
    }
    final int sz = login.length();
    if (sz < LOGIN_MIN_LENGTH || sz > LOGIN_MAX_LENGTH) {
      return false;
    }
    for (int i = 0; i < sz; i++) {
      char chr = login.charAt(i);
      // Non-ASCII characters cannot index the table, so Character.isLetterOrDigit judges them
      // instead.
      if (chr >= ASCII_TABLE_SIZE) {
        if (!Character.isLetterOrDigit(chr))
          return false;
      } else if (SUBSTITUTION_TABLE[chr] != chr) {
        return false;
      }
    }
    return true;
  }

  @Nullable
  public static String getErrorReason(@Nullable String login) {
    // Mirrors isValidLogin check for check: it returns null exactly when that method returns true,
    // and otherwise names the first rule that fails.
    if (login == null || login.length() == 0) {
      return EMPTY_LOGIN_ERROR;
    }
    final int sz = login.length();
    if (sz < LOGIN_MIN_LENGTH || sz > LOGIN_MAX_LENGTH) {
      return sz < LOGIN_MIN_LENGTH ? "Too short" : "Too long";
    }
    for (int i = 0; i < sz; i++) {
      char chr = login.charAt(i);
      if (chr >= ASCII_TABLE_SIZE) {
        if (!Character.isLetterOrDigit(chr))
          return "Is not unicode letter or digit [" + chr + ']';
      } else if (SUBSTITUTION_TABLE[chr] != chr) {
        return "Deprecated character [" + chr + ']';
      }
    }
    return null;
  }

  public static @NotNull String generate() {
    return generate("");
  }

  public static @NotNull String generate(@NotNull String prefix) {
    // The random double's bits give at most 16 hex digits; fix then cuts the prefix plus digits to
    // 32 characters or pads them to 3.
    return fix(new StringBuilder(prefix).append(Long.toHexString(Double.doubleToLongBits(Math.random()))).toString());
  }

  @Nullable
  public static String fix(@Nullable String login) {
    if (login == null || login.length() == 0) {
      return null;
    }
    final int originalSize = login.length();
    // Length is clamped to the range 3 to 32. For example, "a@" becomes "a._": the '@' turns into
    // '.' and '_' pads the result to 3 characters.
    final int resultSize = (originalSize < LOGIN_MIN_LENGTH)
        ? LOGIN_MIN_LENGTH
        : ((originalSize > LOGIN_MAX_LENGTH) ? LOGIN_MAX_LENGTH : originalSize);
    final char[] buffer = new char[resultSize];
    for (int i = 0; i < resultSize; ++i) {
      char chr;
      if (i >= originalSize) {
        chr = DEFAULT_SUBSTITUTION_CHAR;
      } else {
        chr = login.charAt(i);
        if (chr >= ASCII_TABLE_SIZE) {
          chr = Character.isLetterOrDigit(chr) ? chr : DEFAULT_SUBSTITUTION_CHAR;
        } else {
          chr = SUBSTITUTION_TABLE[chr];
        }
      }
      buffer[i] = chr;
    }
    return new String(buffer);
  }


/*     @param login Login to increment
       @param inc Increment value
       @return incremented login*/

  public static @NotNull String increment(@NotNull String login, int inc) {
    if (inc < 0) {
      throw new IllegalArgumentException("Can't increment on negative value");
    }
    if (login == null || login.length() == 0) {
      throw new IllegalArgumentException("Can't increment empty string");
    }
    // A trailing ".digits" is removed first, so the number is replaced rather than stacked:
    // "john.5" with inc 6 gives "john.6".
    Matcher matcher = INCREMENTED_LOGIN.matcher(login);
    if (matcher.matches()) {
      login = matcher.group(1);
    }
    int sz = login.length();
    final String suffix = Integer.toString(inc);
    int ext = suffix.length() + 1;
    // The base is cut so that the whole result stays within 32 characters: a 40-character login
    // with inc 12 keeps 29 characters plus ".12".
    int resSz = sz + ext;
    // check max
    if (resSz > LOGIN_MAX_LENGTH) {
      resSz = LOGIN_MAX_LENGTH;
    } else if (resSz < LOGIN_MIN_LENGTH) {
      resSz = LOGIN_MIN_LENGTH;
    }
    // truncate
    int strLength = resSz - ext;
    char[] buffer = new char[strLength];
    for (int i = 0; i < strLength; i++) {
      char chr = DEFAULT_SUBSTITUTION_CHAR;
      if (i < sz) {
        chr = login.charAt(i);
      }
      buffer[i] = chr;
    }
    // increment
    return new StringBuilder(resSz)
        .append(buffer)
        .append(DOT)
        .append(suffix)
        .toString();
  }

  public static String tryStripFromUri(String uri) {
    if (uri == null || uri.length() == 0) return uri;
    try {
      int len = uri.length();
      StringBuilder res = new StringBuilder(len);
      URI u = new URI(uri.endsWith("/") ? uri.substring(0, len - 1) : uri);
      boolean empty = false;
      if (isNotEmpty_1yfm2c_a0e0c0j(u.getUserInfo())) {
        res.append(u.getUserInfo());
      } else if (isNotEmpty_1yfm2c_a0a4a2a9(u.getHost())) {
        res.append(u.getHost());
      } else {
        empty = true;
      }
      if (isNotEmpty_1yfm2c_a0f0c0j(u.getPath())) {
        empty = false;
        res.append(u.getPath());
      }
      return empty ? uri : res.toString();
    } catch (URISyntaxException e) {
      return uri;
    }
  }

  /**
   * Same null-or-empty test as the two methods below it.
   */
  public static boolean isNotEmpty_1yfm2c_a0e0c0j(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_1yfm2c_a0a4a2a9(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_1yfm2c_a0f0c0j(String str) {
    return str != null && str.length() > 0;
  }
}
