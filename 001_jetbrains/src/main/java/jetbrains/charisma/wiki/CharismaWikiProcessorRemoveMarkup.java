/*
 * Outputs plain text: tag drops every HTML fragment, newLine writes a bare line break, link writes
 * only its already escaped text, and mail addresses go out as text. clone uses this class's
 * create, so clones also stay plain-text.
 */
package jetbrains.charisma.wiki;

import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;

/**
 * The text of CharismaWikiProcessorMarkup without the markup: no tags, link texts instead of links.
 */
public class CharismaWikiProcessorRemoveMarkup extends CharismaWikiProcessorMarkup {
  protected CharismaWikiProcessorRemoveMarkup(String input) {
    super(input);
  }

  protected boolean isRemoveMarkup() {
    return true;
  }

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
    return copySettings(create(text));
  }

  public static CharismaWikiProcessorRemoveMarkup create(String text) {
    return new CharismaWikiProcessorRemoveMarkup(text);
  }
}
