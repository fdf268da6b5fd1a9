/*
 * Plain-text counterpart of StackProcessorUniversalMarkup, used by WebrWikiMarkup when markup is
 * removed.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes the stack trace text of StackProcessorUniversal escaped, with no markup.
 */
public class StackProcessorUniversalRemoveMarkup extends TextScanProcessor {
  protected StackProcessorUniversalRemoveMarkup(String input) {
    super(input);
  }

  /**
   * No line parsing: each call passes the position to appendEscaped and returns the position it
   * gives back.
   */
  protected int scan(int at) {
    return appendEscaped(at);
  }

  /**
   * Keeps div wrapping and the live preview mode.
   */
  public IWikiProcessor clone(String text) {
    StackProcessorUniversalRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static StackProcessorUniversalRemoveMarkup create(String text) {
    return new StackProcessorUniversalRemoveMarkup(text);
  }
}
