// Stand-in for the code generator's runtime (not the original library): escaping of values written
// into HTML and into JavaScript string literals. A value is taken as its toString(); null gives "".
package jetbrains.mps.gtext.runtime;

public class BaseHtmlStringUtil {
  protected BaseHtmlStringUtil() {
  }

  /**
   * Escapes the characters that are markup in HTML text and attribute values: & < > " '.
   */
  public static String html(Object value) {
    if (value == null) {
      return "";
    }
    String s = value.toString();
    StringBuilder sb = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String e;
      switch (c) {
        case '&':
          e = "&amp;";
          break;
        case '<':
          e = "&lt;";
          break;
        case '>':
          e = "&gt;";
          break;
        case '"':
          e = "&quot;";
          break;
        case '\'':
          e = "&#39;";
          break;
        default:
          e = null;
      }
      if (e != null && sb == null) {
        sb = new StringBuilder(s.length() + 16).append(s, 0, i);
      }
      if (sb != null) {
        if (e != null) {
          sb.append(e);
        } else {
          sb.append(c);
        }
      }
    }
    return sb == null ? s : sb.toString();
  }

  /**
   * The body of a JavaScript (or Java) string literal in either quote: backslash, quotes and
   * control characters are escaped, and "</" becomes "<\/" so the text can't end a script element.
   */
  public static String stringLiteral(Object value) {
    if (value == null) {
      return "";
    }
    String s = value.toString();
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '/':
          sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/");
          break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }
}
