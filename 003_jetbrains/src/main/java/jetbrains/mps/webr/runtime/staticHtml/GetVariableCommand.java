package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

class GetVariableCommand implements HtmlCommand {
  private static Pattern pattern = Pattern.compile("@\\s*(.*)");
  private Matcher matcher;

  public GetVariableCommand() {
  }

  public boolean isApplicable(String comment) {
    // The matcher is kept for process, which must follow a true isApplicable on the same instance.
    matcher = pattern.matcher(comment);
    return matcher.matches();
  }

  public String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap) {
    // The root map value must be a String or the cast fails. A missing key renders as the text
    // "null".
    ListSequence.fromList(elements).addElement(new TextElement(((String)MapSequence.fromMap(rootMap).get(matcher.group(1)))));
    return textAfter;
  }
}
