/*
 * Resolves a wiki link by asking the handlers in list order; the first non-null URL wins.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public class WikiLinksManager {
  private List<WikiLinkHandler> linkHandlers;

  public void setLinkHandlers(List<WikiLinkHandler> linkHandlers) {
    this.linkHandlers = linkHandlers;
  }

  public String getUrl(String link) {
    // With no list set, the link comes back unchanged; with an empty list, or one where every
    // handler returns null, the result is null.
    if (linkHandlers == null) {
      return link;
    }
    for (WikiLinkHandler lh : linkHandlers) {
      String res = lh.getUrl(link);
      if (res != null) {
        return res;
      }
    }
    return null;
  }
}
