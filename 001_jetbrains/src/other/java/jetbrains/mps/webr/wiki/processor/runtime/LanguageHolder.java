/*
 * Declares a word set: addWords adds words and accept tests a single word.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

public interface LanguageHolder {

  void addWords(List<String> words);

  boolean accept(String word);
}
