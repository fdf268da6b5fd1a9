/*
 * Scans text for '<'. Comments are skipped, and an allowed tag is rebuilt in lower case from its
 * name and the attributes parseAttributes keeps. Anything else, including an allowed tag whose end
 * is missing, goes to appendEscaped, which writes one escaped character so scanning resumes at the
 * next one. clone carries the attribute manufacture over.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.webr.wiki.processor.runtime.utils.TagTitle;

/**
 * Lets a subset of HTML through: tags of the allowed set are written with their safe attributes
 * (rewritten by the attribute manufacture, when set), comments are dropped and any other markup
 * is written as escaped text.
 */
public class HtmlTextWikiProcessorMarkup extends TextScanProcessor {
  static final Set<String> ALLOWED_TAGS = new HashSet<String>(Arrays.asList("a", "abbr", "b", "big", "blockquote", "br", "caption", "center", "cite", "code", "col", "colgroup", "dd", "del", "div", "dl", "dt", "em", "font", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "i", "img", "ins", "kbd", "li", "ol", "p", "pre", "q", "s", "samp", "small", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "tt", "u", "ul", "var"));
  /**
   * Group 1 is the slash of a closing tag and group 2 is the name, matched greedily, so "<tablex"
   * yields "tablex" and is not allowed.
   */
  static final Pattern TAG_START = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)");
  private AttributeManufacture attributeManufacture;

  protected HtmlTextWikiProcessorMarkup(String input) {
    super(input);
  }

  public HtmlTextWikiProcessorMarkup setHtmlTextWikiProcessor_attributeManufacture(AttributeManufacture value) {
    this.attributeManufacture = value;
    return this;
  }

  protected int scan(int at) {
    if (input.charAt(at) == '<') {
      if (input.startsWith("<!--", at)) {
        // A comment with no "-->" swallows the rest of the input.
        int close = input.indexOf("-->", at + 4);
        return close < 0 ? input.length() : close + 3;
      }
      Matcher m = TAG_START.matcher(input).region(at, input.length());
      if (m.lookingAt() && ALLOWED_TAGS.contains(m.group(2).toLowerCase())) {
        String name = m.group(2).toLowerCase();
        if (m.group(1).length() > 0) {
          int close = input.indexOf('>', m.end());
          // A closing tag is rebuilt only when nothing but whitespace comes before its '>': "</B
          // >" becomes "</b>", while "</b x>" is escaped as text.
          if (close >= 0 && input.substring(m.end(), close).trim().length() == 0) {
            builderContext.append("</" + name + ">");
            return close + 1;
          }
        } else {
          StringBuilder attributes = new StringBuilder();
          // The manufacture receives the lower-cased tag name as its tag title.
          int end = HtmlAttributeMatcherMarkup.parseAttributes(input, m.end(), new TagTitle(name), attributeManufacture, attributes);
          // end equals the input length when no '>' or "/>" was found; the '<' is then escaped and
          // the rest is scanned again as text.
          if (end < input.length()) {
            boolean empty = input.charAt(end) == '/';
            builderContext.append("<" + name + attributes + (empty ? "/>" : ">"));
            // "/>" is two characters and ">" is one, so "<br/>" is written as "<br/>" and scanning
            // resumes right after it.
            return end + (empty ? 2 : 1);
          }
        }
      }
    }
    return appendEscaped(at);
  }

  public IWikiProcessor clone(String text) {
    HtmlTextWikiProcessorMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    result.setHtmlTextWikiProcessor_attributeManufacture(attributeManufacture);
    return result;
  }

  public static HtmlTextWikiProcessorMarkup create(String text) {
    return new HtmlTextWikiProcessorMarkup(text);
  }
}
