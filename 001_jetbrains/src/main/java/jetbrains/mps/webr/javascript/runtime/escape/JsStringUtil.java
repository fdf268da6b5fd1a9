/*
 * Turns arbitrary text into the body of a JavaScript string literal for embedding in an HTML page;
 * the result carries no surrounding quotes, so the caller writes them.
 */
package jetbrains.mps.webr.javascript.runtime.escape;

/**
 * Escapes text for use inside a quoted JavaScript string literal in a page.
 */
public class JsStringUtil {
  private JsStringUtil() {
  }

  /**
   * Null gives "". Backslashes, both quote kinds and line breaks are escaped, and "</" becomes
   * "<\/" so the text cannot close the surrounding script element.
   */
  public static String stringLiteral(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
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
        // U+2028 and U+2029 count as line terminators in JavaScript source, so left raw they could
        // break the literal.
        case '\u2028':
          sb.append("\\u2028");
          break;
        case '\u2029':
          sb.append("\\u2029");
          break;
        case '/':
          // The check looks at the input, not the output: "a</b" gives "a<\/b", while "a/b" stays
          // as it is.
          sb.append(i > 0 && text.charAt(i - 1) == '<' ? "\\/" : "/");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
}
