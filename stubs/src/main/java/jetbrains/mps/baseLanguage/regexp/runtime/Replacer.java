// Stand-in for the code generator's runtime (not the original library): computes the text that
// replaces one match (see RegexpOperations.replace).
package jetbrains.mps.baseLanguage.regexp.runtime;

import java.util.regex.Matcher;

public interface Replacer {
  String replace(Matcher matcher);
}
