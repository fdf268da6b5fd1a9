package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.MapSequence;

class SetVariableCommand implements HtmlCommand {
  /**
   * Example: @ title = "Home" stores title as Home, and @ n = 5 stores n as the String "5".
   */
  private static Pattern setVariablePattern = Pattern.compile("@\\s*(.*?)\\s*=(.*)");
  private static Pattern stringPattern = Pattern.compile("\\s*\"(.*)\"\\s*");
  private Matcher matcher;

  public SetVariableCommand() {
  }

  public boolean isApplicable(String comment) {
    matcher = setVariablePattern.matcher(comment);
    return matcher.matches();
  }

  public String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap) {
    MapSequence.fromMap(rootMap).put(matcher.group(1), getObject(matcher.group(2)));
    return textAfter;
  }

  /**
   * Quoted text loses its outer quotes but keeps inner spaces. Anything else is trimmed.
   */
  private static String getObject(String text) {
    String result = text;
    Matcher matcher = stringPattern.matcher(text);

    boolean isMatch = matcher.find();

    if (isMatch) {
      result = matcher.group(1);

    } else {
      result = result.trim();
    }
    return result;
  }
}
