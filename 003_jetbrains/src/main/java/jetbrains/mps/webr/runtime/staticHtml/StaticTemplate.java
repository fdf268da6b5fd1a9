package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * Holds scanned elements and renders them by concatenating each element's text, passing the same
 * nested text to all; TextElement ignores it and IncludeNestedElement returns it.
 */
public class StaticTemplate {
  private final List<HtmlElement> elements;

  /*package*/ StaticTemplate(List<HtmlElement> elements) {
    this.elements = elements;
  }

  public String getText(String nested) {
    StringBuilder builder = new StringBuilder();
    for (HtmlElement element : ListSequence.fromList(elements)) {
      builder.append(element.getText(nested));
    }
    return builder.toString();
  }
}
