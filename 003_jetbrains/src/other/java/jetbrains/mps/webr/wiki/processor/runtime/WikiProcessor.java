/*
 * Creates processors for given content by two factory methods and lists the WikiBlockHelp entries
 * that WikiHelp_HtmlTemplateComponent renders.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public interface WikiProcessor {
  public IWikiProcessor createProcessor(String content);
  public IWikiProcessor createRemoveMarkupProcessor(String content);
  public List<WikiBlockHelp> getHelp();
}
