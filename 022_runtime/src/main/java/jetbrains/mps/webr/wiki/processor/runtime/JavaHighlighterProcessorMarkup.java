/*
 * Hands the whole input to a new JavaHighlighter in one scan step and appends what it built.
 * Returning the input length makes this the only scan call, so appendEscaped is never reached
 * here.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.wiki.runtime.higlighter.java.JavaHighlighter;

/**
 * Highlights Java source with JavaHighlighter: keywords, strings, numbers and comments are wrapped
 * in spans with their own class; everything is written escaped.
 */
public class JavaHighlighterProcessorMarkup extends TextScanProcessor {
  protected JavaHighlighterProcessorMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    StringBuilder result = new StringBuilder();
    new JavaHighlighter().highlight(result, input.substring(at));
    builderContext.append(result.toString());
    // substring(at) is the whole input, because yylex calls scan only once, at position zero.
    return input.length();
  }

  public IWikiProcessor clone(String text) {
    JavaHighlighterProcessorMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static JavaHighlighterProcessorMarkup create(String text) {
    return new JavaHighlighterProcessorMarkup(text);
  }
}
