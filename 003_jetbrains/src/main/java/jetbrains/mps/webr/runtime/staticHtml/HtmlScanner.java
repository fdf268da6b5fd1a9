/*
 * Splits page text into elements at "<!--%% ... -->" directives, giving each to the first command
 * that accepts it and wrapping the result in a StaticTemplate. A command may consume text past its
 * directive and may add root map entries that later directives read.
 */
package jetbrains.mps.webr.runtime.staticHtml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class HtmlScanner {
  private static List<HtmlCommand> commands = ListSequence.fromListAndArray(new ArrayList<HtmlCommand>(), new IncludeNestedCommand(), new StubCommand(), new SetVariableCommand(), new GetVariableCommand(), new IfCommand());
  /**
   * The directive body comes out trimmed; since "." excludes line breaks, a directive must fit on
   * one line.
   */
  private static Pattern htmlComment = Pattern.compile("<!--%%\\s*(.*?)\\s*-->");

  public HtmlScanner() {
  }

  /**
   * Synchronized because the shared command instances keep the matcher from isApplicable for use
   * in process.
   */
  public static synchronized StaticTemplate scan(String text, Map<String, Object> rootMap) {
    String currentText = text;
    List<HtmlElement> elements = ListSequence.fromList(new ArrayList<HtmlElement>());
    while (currentText.length() != 0) {
      Matcher matcher = htmlComment.matcher(currentText);
      boolean isMatch = matcher.find();
      if (!(isMatch)) {
        ListSequence.fromList(elements).addElement(new TextElement(currentText));
        break;
      }
      int start = matcher.start();
      if (start > 0) {
        String t1 = currentText.substring(0, start);
        ListSequence.fromList(elements).addElement(new TextElement(t1));
      }
      String comment = matcher.group(1);
      int endIndex = matcher.end();
      String textAfter = currentText.substring(endIndex);
      boolean taken = false;
      for (HtmlCommand command : ListSequence.fromList(commands)) {
        if (command.isApplicable(comment)) {
          taken = true;
          currentText = command.process(elements, textAfter, rootMap);
          break;
        }
      }
      if (!(taken)) {
        // An unrecognised directive is kept verbatim as text.
        ListSequence.fromList(elements).addElement(new TextElement(matcher.group()));
        currentText = textAfter;
      }
    }
    return new StaticTemplate(elements);
  }
}
