/*
 * Handles comments as the markup class does. Every tag start matched by TAG_START is dropped
 * through the next '>', whether or not its name is in ALLOWED_TAGS, and the rest is escaped one
 * character at a time.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes the text of an HTML subset without its tags and comments, escaped.
 */
public class HtmlTextWikiProcessorRemoveMarkup extends TextScanProcessor {
  protected HtmlTextWikiProcessorRemoveMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    if (input.charAt(at) == '<') {
      if (input.startsWith("<!--", at)) {
        int close = input.indexOf("-->", at + 4);
        return close < 0 ? input.length() : close + 3;
      }
      if (HtmlTextWikiProcessorMarkup.TAG_START.matcher(input).region(at, input.length()).lookingAt()) {
        // Without a later '>', the '<' is escaped and the tag's characters stay as text.
        int close = input.indexOf('>', at);
        if (close >= 0) {
          return close + 1;
        }
      }
    }
    return appendEscaped(at);
  }

  public IWikiProcessor clone(String text) {
    HtmlTextWikiProcessorRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static HtmlTextWikiProcessorRemoveMarkup create(String text) {
    return new HtmlTextWikiProcessorRemoveMarkup(text);
  }
}
