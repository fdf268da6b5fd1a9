/*
 * Turns color marks into spans while scanning. scan writes an opening span for each matched opener
 * and a closing span only while some span is open. Everything else is escaped one character or
 * entity at a time. When the input ends, finish closes any spans still open, so the output is
 * always balanced.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colors text: {color:green}...{color} or {color:#E6E6FA}...{color} becomes a span with that
 * color. Everything else is written as escaped text.
 */
public class HighlightProcessorMarkup extends TextScanProcessor {
  /**
   * A color keyword, or #RGB / #RRGGBB.
   */
  static final Pattern OPEN = Pattern.compile("\\{color:\\s*([a-zA-Z]+|#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3})\\s*\\}");
  static final String CLOSE = "{color}";
  /**
   * Number of spans written but not yet closed; it goes up at each opener and down at each
   * accepted closer.
   */
  private int openSpans = 0;

  protected HighlightProcessorMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    if (input.charAt(at) == '{') {
      Matcher m = OPEN.matcher(input).region(at, input.length());
      if (m.lookingAt()) {
        builderContext.append("<span style=\"color: " + m.group(1) + "\">");
        openSpans++;
        return m.end();
      }
      // A closer counts only while a span is open; "a{color}" with nothing open is written out as
      // plain text.
      if (openSpans > 0 && input.startsWith(CLOSE, at)) {
        builderContext.append("</span>");
        openSpans--;
        return at + CLOSE.length();
      }
    }
    return appendEscaped(at);
  }

  protected void finish() {
    // For example, "{color:red}hi" with no closer is written as a red span around "hi", and this
    // loop closes it.
    for (; openSpans > 0; openSpans--) {
      builderContext.append("</span>");
    }
  }

  public IWikiProcessor clone(String text) {
    HighlightProcessorMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static HighlightProcessorMarkup create(String text) {
    return new HighlightProcessorMarkup(text);
  }
}
