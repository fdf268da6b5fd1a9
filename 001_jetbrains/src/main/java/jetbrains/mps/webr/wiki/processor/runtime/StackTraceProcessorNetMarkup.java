/*
 * StackTraceMarkup that tries only .NET frame lines, plus exception lines.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Stack trace rendering of StackTraceProcessorNet.
 */
public class StackTraceProcessorNetMarkup extends StackTraceMarkup {
  protected StackTraceProcessorNetMarkup(String input) {
    super(input, false, true);
  }

  /**
   * Carries div wrapping and the live preview mode over to the processor for the new text.
   */
  public IWikiProcessor clone(String text) {
    StackTraceProcessorNetMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static StackTraceProcessorNetMarkup create(String text) {
    return new StackTraceProcessorNetMarkup(text);
  }
}
