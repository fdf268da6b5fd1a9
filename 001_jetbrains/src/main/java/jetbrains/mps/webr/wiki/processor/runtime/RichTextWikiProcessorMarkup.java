/*
 * WebrWikiMarkup limited by isFullWiki returning false. Block parsing stops after headers and
 * rules, and inline parsing only looks at markup starting with {, ', -, +, * or ~.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Renders the rich-text subset of the wiki markup: headers, rules, colors and font styles.
 */
public class RichTextWikiProcessorMarkup extends WebrWikiMarkup {
  protected RichTextWikiProcessorMarkup(String input) {
    super(input);
  }

  protected boolean isFullWiki() {
    return false;
  }

  /**
   * Carries the live preview mode over to the processor for the new text.
   */
  public IWikiProcessor clone(String text) {
    RichTextWikiProcessorMarkup result = create(text);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static RichTextWikiProcessorMarkup create(String text) {
    return new RichTextWikiProcessorMarkup(text);
  }
}
