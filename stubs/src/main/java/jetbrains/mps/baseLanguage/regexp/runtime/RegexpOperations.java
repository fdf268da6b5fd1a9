// Stand-in for the code generator's runtime (not the original library): regular expression
// operations of the generated code.
package jetbrains.mps.baseLanguage.regexp.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpOperations {
  /**
   * Replaces every match with the replacer's text, taken literally ('$' and '\' are not special).
   */
  public static String replace(String text, Pattern pattern, Replacer replacer) {
    if (text == null) {
      return null;
    }
    Matcher m = pattern.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(replacer.replace(m)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
