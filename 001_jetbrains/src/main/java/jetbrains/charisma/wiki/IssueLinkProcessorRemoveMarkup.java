/*
 * Plain-text form of the issue-link markup: tags are dropped, newLine writes a bare line break,
 * links reduce to their escaped text, and mail addresses reduce to text. isRemoveMarkup is true,
 * so the parent writes picture names as text and skips the strike-through. clone goes through this
 * class's create and the setters, keeping the plain-text type and both settings.
 */
package jetbrains.charisma.wiki;

import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;

/**
 * The text of IssueLinkProcessorMarkup without the markup: no tags, link texts instead of links.
 */
public class IssueLinkProcessorRemoveMarkup extends IssueLinkProcessorMarkup {
  protected IssueLinkProcessorRemoveMarkup(String input) {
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
    IssueLinkProcessorRemoveMarkup result = create(text);
    result.setLivePreviewMode(livePreviewMode);
    result.setIssueLinkissue(issue).setIssueLinkuseGlobalLinks(useGlobalLinks);
    return result;
  }

  public static IssueLinkProcessorRemoveMarkup create(String text) {
    return new IssueLinkProcessorRemoveMarkup(text);
  }
}
