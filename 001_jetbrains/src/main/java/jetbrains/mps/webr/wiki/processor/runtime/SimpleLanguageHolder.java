/*
 * Keeps a growing list of keywords and reports whether a word is one of them by exact,
 * case-sensitive equality.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class SimpleLanguageHolder implements LanguageHolder {

  private String name;
  private List<String> keyword = new ArrayList<String>();

  public boolean accept(String sValue) {
    return ListSequence.fromList(this.keyword).contains(sValue);
  }

  /**
   * Appends every given word in order and keeps duplicates; no code here ever removes a word.
   */
  public void addWords(List<String> lKeyword) {
    ListSequence.fromList(this.keyword).addSequence(ListSequence.fromList(lKeyword));
  }
}
