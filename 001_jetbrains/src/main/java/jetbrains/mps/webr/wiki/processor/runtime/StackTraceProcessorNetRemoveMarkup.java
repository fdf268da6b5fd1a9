/*
 * Writes a .NET stack trace as escaped text. scan hands each position to appendEscaped and returns
 * the next position it reports.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes the stack trace text of StackTraceProcessorNet escaped, with no markup.
 */
public class StackTraceProcessorNetRemoveMarkup extends TextScanProcessor {
  protected StackTraceProcessorNetRemoveMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    return appendEscaped(at);
  }

  /**
   * Copies div wrapping and the live preview mode to the new processor.
   */
  public IWikiProcessor clone(String text) {
    StackTraceProcessorNetRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static StackTraceProcessorNetRemoveMarkup create(String text) {
    return new StackTraceProcessorNetRemoveMarkup(text);
  }
}
