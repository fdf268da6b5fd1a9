/*
 * Registry that keeps one LanguageHolder per processor in a map. build creates a
 * SimpleLanguageHolder, stores it under the processor key and returns it, and get returns whatever
 * is stored for that key. The map belongs to the shared instance from getInstance.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.HashMap;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class LanguageHolderManager {
  private static LanguageHolderManager instance;

  private LanguageHolderManager() {
  }

  private HashMap<IWikiProcessor, LanguageHolder> manager;

  {
    manager = new HashMap<IWikiProcessor, LanguageHolder>();
  }


  public LanguageHolder get(IWikiProcessor wikiProcessor){
    return (LanguageHolder) MapSequence.fromMap(manager).get(wikiProcessor);
  }

  /**
   * A second build for the same processor replaces the earlier holder in the map, and each call
   * prints a line to standard output.
   */
  public LanguageHolder build(IWikiProcessor wikiProcessor){
    LanguageHolder keywordHolder = new SimpleLanguageHolder();
    System.out.println("I had been called: "+ keywordHolder);
    manager.put(wikiProcessor, keywordHolder);
    return keywordHolder;
  }

  /**
   * Creates the instance on the first call, so all callers share one map afterwards.
   */
  public static LanguageHolderManager getInstance(){
    if (instance == null){
      instance = new LanguageHolderManager();
    }
    return instance;
  }
}
