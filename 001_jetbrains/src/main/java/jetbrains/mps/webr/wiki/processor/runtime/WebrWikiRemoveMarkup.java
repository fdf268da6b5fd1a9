/*
 * Overrides the output hooks of WebrWikiMarkup so that the shared parser writes plain text. Tags
 * are dropped, links keep only their text, and mail addresses are passed through text().
 */
package jetbrains.mps.webr.wiki.processor.runtime;

/**
 * Writes the text of wiki markup without the markup: no tags, link aliases instead of links, and
 * plain line breaks. The text stays escaped.
 */
public class WebrWikiRemoveMarkup extends WebrWikiMarkup {
  protected WebrWikiRemoveMarkup(String input) {
    super(input);
  }

  protected boolean isRemoveMarkup() {
    return true;
  }

  /**
   * Writing nothing here drops every tag that the parser emits.
   */
  protected void tag(String html) {
  }

  protected void newLine() {
    builderContext.append("\n");
  }

  protected void link(String url, String textHtml) {
    builderContext.append(textHtml);
  }

  protected void mailTo(String address) {
    text(address);
  }

  public IWikiProcessor clone(String text) {
    // The copy for new text keeps the live-preview mode, and the rest of its state comes from the
    // constructor.
    WebrWikiRemoveMarkup result = create(text);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static WebrWikiRemoveMarkup create(String text) {
    return new WebrWikiRemoveMarkup(text);
  }
}
