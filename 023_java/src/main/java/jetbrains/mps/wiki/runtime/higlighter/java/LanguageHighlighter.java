/*
 * Turns source text into HTML by repeatedly finding, among the registered regex patterns, the
 * match that starts earliest, preferring the longest on ties. Each match is wrapped in a span
 * whose class is the pattern's category, and the text between matches is escaped. Subclasses
 * register patterns through add and addKeyWord and supply the language name and sample code.
 * process wraps highlight in a pre element, or only escapes the text when markup is removed.
 * getStart, getEnd and getSample describe the surrounding wiki code-block syntax.
 */
package jetbrains.mps.wiki.runtime.higlighter.java;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.MapSequence;

import webr.framework.function.HtmlStringUtil;

public abstract class LanguageHighlighter {
  public static final String KEYWORD = "keyword";
  public static final String STRING = "string";
  public static final String NUMBER = "number";
  public static final String COMMENT = "comment";
  /**
   * Maps each pattern to the CSS class of its matches. Insertion order is kept so that, on a tie
   * in both start and length, the pattern registered first wins.
   */
  private Map<Pattern, String> patterns = new LinkedHashMap<Pattern, String>();

  public abstract String getLanguage();

  public void highlight(StringBuilder result, String text) {
    int position = 0;
    // Look for the best match: earliest start, then longest
    while (position < text.length()) {
      int start = -1;
      int length = 0;
      Matcher bestMatcher = null;
      // Linear search over all registered patterns
      for (Pattern pattern : MapSequence.fromMap(patterns).keySet()) {
        // Each pattern searches only the text after position, so match offsets are relative to it.
        // With position 10 and a match from 3 to 7, characters 10 to 12 are escaped as plain text
        // and position becomes 17.
        Matcher matcher = pattern.matcher(text.substring(position));
        if (matcher.find()) {
          int newStart = matcher.start();
          int newLength = matcher.group().length();
          // The best match is replaced only on a strictly earlier start or a strictly longer
          // length. For example, a string starting at 0 beats a // found inside it at 5.
          if (start == -1 || newStart < start || (newStart == start && newLength > length)) {
            start = newStart;
            length = newLength;
            bestMatcher = matcher;
          }
        }
      }
      if (bestMatcher != null) {
        if (bestMatcher.start() > 0) {
          result.append(HtmlStringUtil.html(text.substring(position, position + bestMatcher.start())));
        }
        // bestMatcher.pattern() returns the same object used as the map key, so this lookup finds
        // its class.
        append(result, bestMatcher.group(), MapSequence.fromMap(patterns).get(bestMatcher.pattern()));
        position += bestMatcher.end();
      } else {
        // Nothing matches in the rest of the text, so it is escaped in one piece and the loop
        // ends.
        result.append(HtmlStringUtil.html(text.substring(position)));
        position = text.length();
      }
    }
  }

  public String process(String text, boolean removeMarkup) {
    // With removeMarkup set, the text is only HTML-escaped, with no pre wrapper and no spans.
    if (!(removeMarkup)) {
      StringBuilder builder = new StringBuilder();
      // The formatting markup is hard coded here
      builder.append("<pre class=\"wiki code " + getLanguage().toLowerCase() + "\">");
      highlight(builder, text);
      builder.append("</pre>");
      return builder.toString();
    } else {
      return HtmlStringUtil.html(text);
    }
  }

  public Pattern getStart() {
    // Matches an opening marker such as {code lang=java}, allowing any whitespace between code and
    // lang.
    return Pattern.compile("\\{code\\s+lang=" + getLanguage() + "\\}");
  }

  public Pattern getEnd() {
    return Pattern.compile("\\{code\\}");
  }

  public String getHelpText() {
    return "Highlighted " + getLanguage() + " code block";
  }

  public String getSample() {
    return "{code lang=" + getLanguage() + "}\n" + getSampleCode() + "{code}";
  }

  protected abstract String getSampleCode();

  public void add(Pattern pattern, String clazz) {
    MapSequence.fromMap(patterns).put(pattern, clazz);
  }

  public void addKeyWord(String s) {
    // Word boundaries on both sides stop a keyword from matching inside a longer identifier, such
    // as int inside print.
    add(Pattern.compile("\\b" + s + "\\b"), KEYWORD);
  }

  private static void append(StringBuilder builder, String text, String clazz) {
    // The matched text is escaped before it goes inside the span.
    builder.append("<span class=\"").append(clazz).append("\">").append(HtmlStringUtil.html(text)).append("</span>");
  }

  private static void appendHex(StringBuilder builder, int i) {
    String res = Integer.toHexString(i);
    if (res.length() < 2) {
      builder.append("0");
    }
    builder.append(res);
  }
}
