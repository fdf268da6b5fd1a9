/*
 * Resolves wiki links to URLs by asking each handler in an injected list of WikiLinkHandler
 * objects in turn.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public class WikiLinksManager {
  private List<WikiLinkHandler> linkHandlers;

  public WikiLinksManager() {
  }

  public void setLinkHandlers(List<WikiLinkHandler> linkHandlers) {
    this.linkHandlers = linkHandlers;
  }

  /**
   * With no handler list, the link is returned unchanged. Otherwise the first non-null handler
   * result wins, and an empty list or no match gives null.
   */
  public String getUrl(String link) {
    if (linkHandlers == null) return link;
    for (WikiLinkHandler lh : linkHandlers) {
      String res = lh.getUrl(link);
      if (res != null) return res;
    }
    return null;
  }
}
