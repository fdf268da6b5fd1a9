/*
 * Creates wiki processors for a given text and supplies the syntax help blocks.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public interface WikiProcessor {
  public IWikiProcessor createProcessor(String text);

  public List<WikiBlockHelp> getHelp();

  public IWikiProcessor createRemoveMarkupProcessor(String text);
}
