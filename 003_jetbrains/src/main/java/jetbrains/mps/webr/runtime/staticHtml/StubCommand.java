package jetbrains.mps.webr.runtime.staticHtml;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The directive "[" starts a block that is dropped up to and including the first following "<!--%%
 * ] -->" marker; if no such marker follows, scanning fails with a RuntimeException.
 */
class StubCommand implements HtmlCommand {
  private static Pattern stubEndComment = Pattern.compile("<!--%%\\s*]\\s*-->");

  public StubCommand() {
  }

  public boolean isApplicable(String comment) {
    return comment.equals("[");
  }

  public String process(List<HtmlElement> elements, String textAfter, Map<String, Object> rootMap) {
    Matcher matcher = stubEndComment.matcher(textAfter);

    boolean isMatch = matcher.find();

    if (!(isMatch)) {
      throw new RuntimeException("stub block not closed");

    }
    return textAfter.substring(matcher.end());
  }
}
