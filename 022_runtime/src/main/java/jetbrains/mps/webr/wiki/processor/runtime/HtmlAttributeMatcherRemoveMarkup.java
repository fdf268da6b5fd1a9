/*
 * Consumes the whole input in one scan step and writes nothing, so when the div wrapping is on,
 * only the prolog and epilog appear.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes nothing of the attribute markup itself: an attribute list has no text of its own.
 */
public class HtmlAttributeMatcherRemoveMarkup extends TextScanProcessor {
  protected HtmlAttributeMatcherRemoveMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    // Returning the input length ends the yylex loop after this single call.
    return input.length();
  }

  public IWikiProcessor clone(String text) {
    HtmlAttributeMatcherRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static HtmlAttributeMatcherRemoveMarkup create(String text) {
    return new HtmlAttributeMatcherRemoveMarkup(text);
  }
}
