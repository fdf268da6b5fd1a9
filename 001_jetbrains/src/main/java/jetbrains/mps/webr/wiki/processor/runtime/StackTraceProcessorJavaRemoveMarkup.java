/*
 * Writes a Java stack trace as escaped text. scan hands each position to appendEscaped and returns
 * the next position it reports.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes the stack trace text of StackTraceProcessorJava escaped, with no markup.
 */
public class StackTraceProcessorJavaRemoveMarkup extends TextScanProcessor {
  protected StackTraceProcessorJavaRemoveMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    return appendEscaped(at);
  }

  /**
   * Copies div wrapping and the live preview mode to the new processor.
   */
  public IWikiProcessor clone(String text) {
    StackTraceProcessorJavaRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static StackTraceProcessorJavaRemoveMarkup create(String text) {
    return new StackTraceProcessorJavaRemoveMarkup(text);
  }
}
