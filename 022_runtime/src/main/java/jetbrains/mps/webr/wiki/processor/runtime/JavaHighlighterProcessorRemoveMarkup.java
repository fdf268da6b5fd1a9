/*
 * Each scan step escapes one character or keeps one entity reference, so the source appears as
 * written with no spans; this is the plain-text counterpart of JavaHighlighterProcessorMarkup.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes Java source as escaped text with no highlighting.
 */
public class JavaHighlighterProcessorRemoveMarkup extends TextScanProcessor {
  protected JavaHighlighterProcessorRemoveMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    return appendEscaped(at);
  }

  public IWikiProcessor clone(String text) {
    JavaHighlighterProcessorRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static JavaHighlighterProcessorRemoveMarkup create(String text) {
    return new JavaHighlighterProcessorRemoveMarkup(text);
  }
}
