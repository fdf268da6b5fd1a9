/*
 * Holds the list of LanguageHighlighter objects passed to its setter and returns that same list
 * from its getter, with no copying or checks.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.List;

import jetbrains.mps.wiki.runtime.higlighter.java.LanguageHighlighter;

public class WikiManager {
  private List<LanguageHighlighter> highlighters;

  public WikiManager() {
  }

  public void setHightliters(List<LanguageHighlighter> highlighters) {
    this.highlighters = highlighters;
  }

  public List<LanguageHighlighter> getHightlighters() {
    return highlighters;
  }
}
