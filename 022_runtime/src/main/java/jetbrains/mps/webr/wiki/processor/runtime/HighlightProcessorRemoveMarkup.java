/*
 * Strips color marks using the same pattern and the same open-span count as
 * HighlightProcessorMarkup. Both classes therefore treat exactly the same characters as marks and
 * leave the same text, and no finish step is needed because no tags are written.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.regex.Matcher;

/**
 * Writes the text of HighlightProcessor markup without the color marks, escaped.
 */
public class HighlightProcessorRemoveMarkup extends TextScanProcessor {
  private int openSpans = 0;

  protected HighlightProcessorRemoveMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    if (input.charAt(at) == '{') {
      Matcher m = HighlightProcessorMarkup.OPEN.matcher(input).region(at, input.length());
      if (m.lookingAt()) {
        openSpans++;
        return m.end();
      }
      // As in the markup class, a closer counts only while an opener is pending, so "x{color}"
      // keeps its "{color}" as text.
      if (openSpans > 0 && input.startsWith(HighlightProcessorMarkup.CLOSE, at)) {
        openSpans--;
        return at + HighlightProcessorMarkup.CLOSE.length();
      }
    }
    return appendEscaped(at);
  }

  public IWikiProcessor clone(String text) {
    HighlightProcessorRemoveMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static HighlightProcessorRemoveMarkup create(String text) {
    return new HighlightProcessorRemoveMarkup(text);
  }
}
