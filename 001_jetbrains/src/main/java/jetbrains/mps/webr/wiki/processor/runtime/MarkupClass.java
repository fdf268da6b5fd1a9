/*
 * Emits a line break: a bare newline only when nomarkup is set and useJabber is not, otherwise an
 * HTML <br/>.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

public class MarkupClass {
  public static void newLine(TBaseBuilderContext builderContext, boolean nomarkup, boolean useJabber) {
    if (nomarkup && !useJabber) {
      builderContext.append("\n");
    } else {
      builderContext.append("<br/>");
    }
  }
}
