/*
 * Remove-markup processor restricted to the rich-text subset, because isFullWiki returns false.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes the text of rich-text markup without the markup.
 */
public class RichTextWikiProcessorRemoveMarkup extends WebrWikiRemoveMarkup {
  protected RichTextWikiProcessorRemoveMarkup(String input) {
    super(input);
  }

  protected boolean isFullWiki() {
    return false;
  }

  /**
   * Copies the live preview mode to the processor for the given text.
   */
  public IWikiProcessor clone(String text) {
    RichTextWikiProcessorRemoveMarkup result = create(text);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static RichTextWikiProcessorRemoveMarkup create(String text) {
    return new RichTextWikiProcessorRemoveMarkup(text);
  }
}
