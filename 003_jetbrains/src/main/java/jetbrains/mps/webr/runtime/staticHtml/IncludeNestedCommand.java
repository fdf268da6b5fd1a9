package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * The exact directive "INCLUDE_NESTED" adds an IncludeNestedElement, a placeholder that
 * StaticTemplate.getText fills with its nested argument; the directive consumes no further text.
 */
class IncludeNestedCommand implements HtmlCommand {
  public IncludeNestedCommand() {
  }

  public boolean isApplicable(String comment) {
    return comment.equals("INCLUDE_NESTED");
  }

  public String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap) {
    ListSequence.fromList(elements).addElement(new IncludeNestedElement());
    return textAfter;
  }
}
