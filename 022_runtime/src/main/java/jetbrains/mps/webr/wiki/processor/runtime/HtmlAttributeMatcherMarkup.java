/*
 * Filters HTML attributes. parseAttributes is the shared parser, also used by
 * HtmlTextWikiProcessorMarkup for the attributes of allowed tags. scan here runs it with an empty
 * tag title and no manufacture, then writes the kept attributes with the leading space trimmed.
 * Every attribute passes through isSafe, which checks its name and a compacted form of its value,
 * before it is written.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.webr.wiki.processor.runtime.utils.HtmlAttribute;
import jetbrains.mps.webr.wiki.processor.runtime.utils.TagTitle;

/**
 * Reads the attributes of an HTML tag and writes back the ones that are safe to keep, each as
 * key="value". Event handler attributes and script URLs are dropped.
 */
public class HtmlAttributeMatcherMarkup extends TextScanProcessor {
  /**
   * Empty tag title used when attributes are parsed outside any tag.
   */
  private static final TagTitle NO_TAG = new TagTitle("");

  protected HtmlAttributeMatcherMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    StringBuilder out = new StringBuilder();
    int end = parseAttributes(input, at, NO_TAG, null, out);
    builderContext.append(out.toString().trim());
    // A '>' or '/' where attributes stop is not an attribute; it is skipped.
    return end < input.length() ? end + 1 : end;
  }

  /**
   * Parses attributes from at up to the tag end ('>' or "/>") or the end of s, and appends
   * " key=\"value\"" for each attribute kept (through manufacture, when given). Returns the
   * position of the tag end, or s.length().
   */
  static int parseAttributes(String s, int at, TagTitle tag, AttributeManufacture manufacture, StringBuilder out) {
    int i = at;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      // The '/' case needs a '>' right after it; a lone '/' falls through, reads no name
      // characters and is skipped as a stray character below.
      if (c == '>' || c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '>') {
        return i;
      }
      int nameStart = i;
      while (i < s.length() && isNameChar(s.charAt(i))) {
        i++;
      }
      if (i == nameStart) {
        // a stray character such as a quote or '/'
        i++;
        continue;
      }
      String name = s.substring(nameStart, i);
      String value = "";
      // Without an '=', value stays empty and i stays just after the name, so a bare attribute
      // such as "disabled" is kept with an empty value.
      int j = skipSpaces(s, i);
      if (j < s.length() && s.charAt(j) == '=') {
        j = skipSpaces(s, j + 1);
        if (j < s.length() && (s.charAt(j) == '"' || s.charAt(j) == '\'')) {
          // A quoted value runs to the next matching quote. If there is none, it takes the rest of
          // s and parsing ends there. For example, title="a b" gives the value a b and leaves i
          // just past the closing quote.
          int close = s.indexOf(s.charAt(j), j + 1);
          int valueEnd = close < 0 ? s.length() : close;
          value = s.substring(j + 1, valueEnd);
          i = close < 0 ? s.length() : close + 1;
        } else {
          int valueStart = j;
          // An unquoted value stops at whitespace or '>', but not at '/'; the '>' is left for the
          // loop to return at.
          while (j < s.length() && !(Character.isWhitespace(s.charAt(j))) && s.charAt(j) != '>') {
            j++;
          }
          value = s.substring(valueStart, j);
          i = j;
        }
      }
      if (isSafe(name, value)) {
        // A manufacture may return null, and that drops the attribute.
        HtmlAttribute attribute = manufacture == null ? new HtmlAttribute(name, value) : manufacture.create(name, value, tag);
        if (attribute != null) {
          out.append(' ').append(attribute.toString());
        }
      }
    }
    return i;
  }

  private static int skipSpaces(String s, int i) {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    return i;
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':';
  }

  private static boolean isSafe(String name, String value) {
    // name is never empty here, because parseAttributes calls this only after reading at least one
    // name character; names such as "onclick" or "OnLoad" are refused.
    if (!(Character.isLetter(name.charAt(0))) || name.toLowerCase().startsWith("on")) {
      return false;
    }
    // Whitespace and control characters are dropped and letters lower-cased before the checks, so
    // a value of "Java Script:x" compacts to "javascript:x" and is refused.
    StringBuilder compact = new StringBuilder();
    for (int k = 0; k < value.length(); k++) {
      char c = value.charAt(k);
      if (!(Character.isWhitespace(c)) && !(Character.isISOControl(c))) {
        compact.append(Character.toLowerCase(c));
      }
    }
    String v = compact.toString();
    return !(v.startsWith("javascript:") || v.startsWith("vbscript:") || v.contains("expression("));
  }

  public IWikiProcessor clone(String text) {
    HtmlAttributeMatcherMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static HtmlAttributeMatcherMarkup create(String text) {
    return new HtmlAttributeMatcherMarkup(text);
  }
}
