// Stand-in for the code generator's runtime (not the original library): a date format written in
// place; the generated subclass builds the formatter.
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.format.DateTimeFormatter;

public abstract class InlineDateFormatter {
  public abstract DateTimeFormatter createFormatter();
}
