/*
 * StackTraceMarkup with both Java and .NET frame recognition on; WebrWikiMarkup uses it for the
 * stack traces it finds in wiki text.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Stack trace rendering of StackProcessorUniversal.
 */
public class StackProcessorUniversalMarkup extends StackTraceMarkup {
  protected StackProcessorUniversalMarkup(String input) {
    super(input, true, true);
  }

  /**
   * Copies div wrapping and the live preview mode to the new processor.
   */
  public IWikiProcessor clone(String text) {
    StackProcessorUniversalMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static StackProcessorUniversalMarkup create(String text) {
    return new StackProcessorUniversalMarkup(text);
  }
}
