/*
 * Holds a list of language highlighters and returns the same list reference it was given.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

import jetbrains.mps.wiki.runtime.higlighter.java.LanguageHighlighter;

public class WikiManager {
  private List<LanguageHighlighter> highlighters;

  public void setHightliters(List<LanguageHighlighter> highlighters) {
    this.highlighters = highlighters;
  }

  public List<LanguageHighlighter> getHightlighters() {
    return highlighters;
  }

}
