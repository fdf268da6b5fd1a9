package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.StringUtils;

class IfCommand implements HtmlCommand {
  private static Pattern ifPattern = Pattern.compile("IF\\s*@(.*)");
  private static Pattern endIfPattern = Pattern.compile("<!--%%\\s*END_IF\\s*-->");
  private Matcher matcher;

  public IfCommand() {
  }

  public boolean isApplicable(String comment) {
    matcher = ifPattern.matcher(comment);
    return matcher.matches();
  }

  public String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap) {
    // Read before the local matcher below shadows the field.
    String variableName = matcher.group(1);
    String value = (String)MapSequence.fromMap(rootMap).get(variableName);
    Matcher matcher = endIfPattern.matcher(textAfter);

    boolean isMatch = matcher.find();

    if (!(isMatch)) {
      throw new RuntimeException("if block not closed");

    }
    // The body is added as one plain text element, so directives inside it are emitted
    // unprocessed.
    if (StringUtils.isNotEmpty(value) && value.equals("true")) {
      ListSequence.fromList(elements).addElement(new TextElement(textAfter.substring(0, matcher.start())));
    }
    return textAfter.substring(matcher.end());
  }
}
