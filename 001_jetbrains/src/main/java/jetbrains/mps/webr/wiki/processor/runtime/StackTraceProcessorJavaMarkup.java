/*
 * StackTraceMarkup that tries only Java frame lines, plus exception lines.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Stack trace rendering of StackTraceProcessorJava.
 */
public class StackTraceProcessorJavaMarkup extends StackTraceMarkup {
  protected StackTraceProcessorJavaMarkup(String input) {
    super(input, true, false);
  }

  /**
   * Carries div wrapping and the live preview mode over to the processor for the new text.
   */
  public IWikiProcessor clone(String text) {
    StackTraceProcessorJavaMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static StackTraceProcessorJavaMarkup create(String text) {
    return new StackTraceProcessorJavaMarkup(text);
  }
}
