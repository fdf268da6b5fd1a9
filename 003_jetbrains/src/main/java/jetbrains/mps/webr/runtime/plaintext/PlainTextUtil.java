/*
 * Converts an HTML string to plain text by running an htmlparser Parser over it with a
 * SmartStringBean visitor that collapses whitespace and keeps non-breaking spaces, and turns parse
 * failures into unchecked RuntimeExceptions.
 */
package jetbrains.mps.webr.runtime.plaintext;

import org.htmlparser.Parser;
import org.htmlparser.scanners.ScriptScanner;
import org.htmlparser.util.ParserException;

/**
 * Util methods to process plain text
 */
public class PlainTextUtil {

  /**
   * Convert html string to plain text string
   *
   * @param htmlText html text
   * @return plain text
   */
  public static String toPlainText(String htmlText) {
    // Link URLs are included by default.
    return toPlainText(htmlText, true);
  }

  /**
   * As toPlainText(htmlText), but writes each link's URL as "< url >" only when links is true.
   */
  public static String toPlainText(String htmlText, boolean links) {
    try {
      Parser parser = new Parser();
      parser.setInputHTML(htmlText);
      // This is a static flag of the library, so setting it affects every parser in the process,
      // not only this one.
      ScriptScanner.STRICT = false;
      SmartStringBean sb = new SmartStringBean();
      sb.setCollapse(true);
      sb.setLinks(links);
      sb.setReplaceNonBreakingSpaces(false);
      parser.visitAllNodesWith(sb);
      return sb.getStrings();
    } catch (ParserException e) {
      throw new RuntimeException("Can't parse html string", e);
    }

  }

}
