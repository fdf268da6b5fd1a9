/*
 * Process-wide registry that maps each IWikiProcessor to its LanguageHolder. build creates a new
 * SimpleLanguageHolder and stores it, and get returns what build stored.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.HashMap;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class LanguageHolderManager {
  private HashMap<IWikiProcessor, LanguageHolder> manager = new HashMap<IWikiProcessor, LanguageHolder>();
  private static LanguageHolderManager instance = null;

  private LanguageHolderManager() {
  }

  public LanguageHolder get(IWikiProcessor wikiProcessor) {
    return MapSequence.fromMap(manager).get(wikiProcessor);
  }

  public LanguageHolder build(IWikiProcessor wikiProcessor) {
    LanguageHolder keywordHolder = new SimpleLanguageHolder();
    System.out.println("I had been called: " + keywordHolder);
    // A second build for the same processor replaces the earlier holder, so words added to the old
    // one can no longer be reached through get.
    manager.put(wikiProcessor, keywordHolder);
    return keywordHolder;
  }

  public static LanguageHolderManager getInstance() {
    if (instance == null) {
      instance = new LanguageHolderManager();
    }
    return instance;
  }
}
