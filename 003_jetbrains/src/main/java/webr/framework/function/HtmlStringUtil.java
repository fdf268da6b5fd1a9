/*
 * Static helpers that flatten text for embedding. One turns line feeds into spaces, one turns
 * double quotes into single quotes, and a third chains them with line feeds first. Each has a
 * char-replace form and an older regex form that give the same result. Every one maps null to an
 * empty string, so callers never get null back.
 */
package webr.framework.function;

import java.util.regex.Pattern;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

public final class HtmlStringUtil extends BaseHtmlStringUtil {
  private static final String EMPTY_STRING = "";
  private static final Pattern _newLine = Pattern.compile("\n");
  private static final Pattern _doubleQuote = Pattern.compile("\"");

  private HtmlStringUtil() {
    // cannot instantiate
  }

  public enum EscapeKind {
    ESCAPE_HTML,
    ESCAPE_STRING_LITERAL, 
    SINGLE_LINE, 
    DOUBLE_TO_SINGLE_QUOTES, 
    SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES
  }

  /**
   * Only the line feed changes, so "a\r\nb" becomes "a\r b".
   */
  public static String singleLine(String s) {
    if (s == null) return EMPTY_STRING;
    return s.replace('\n', ' ');
  }

  public static String doubleToSingleQuotes(String s) {
    if (s == null) return EMPTY_STRING;
    return s.replace('"', '\'');
  }

  public static String singleLineAnddoubleToSingleQuotes(String string) {
    return doubleToSingleQuotes(singleLine(string));
  }

  public static String singleLineOld(String string) {
    if (string == null) return EMPTY_STRING;
    return _newLine.matcher(string).replaceAll(" ");
  }

  public static String doubleToSingleQuotesOld(String string) {
    if (string == null) return EMPTY_STRING;
    return _doubleQuote.matcher(string).replaceAll("'");
  }

  public static String singleLineAnddoubleToSingleQuotesOld(String string) {
    return doubleToSingleQuotesOld(singleLineOld(string));
  }
}
