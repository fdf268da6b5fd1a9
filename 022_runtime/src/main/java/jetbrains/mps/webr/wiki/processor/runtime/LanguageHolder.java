/*
 * Contract: addWords collects words; accept tests a string against them.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public interface LanguageHolder {

  public void addWords(List<String> values);

  public boolean accept(String value);

}
