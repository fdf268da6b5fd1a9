/*
 * A directive handler: isApplicable tests the comment, then process adds elements and returns the
 * text still to scan.
 */
package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;

/*package*/ interface HtmlCommand {
  boolean isApplicable(String comment);

  String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap);
}
