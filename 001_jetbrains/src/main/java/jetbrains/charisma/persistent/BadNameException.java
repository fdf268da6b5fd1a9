/*
 * A property validation error for names that may not be used for a field. It takes the names as
 * varargs, so one or several can be reported at once. The message quotes each name and lists them
 * before the field title. getBadName returns the same names joined by ", " without quotes.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class BadNameException extends SimplePropertyValidationException {
  public static final String DOUBLE_DOT = "..";
  private String badName;

  public BadNameException(TransientEntity entity, final String id, final String title, final String... badName) {
    // The same built text is passed for both message arguments.
    super(buildMessage(title, badName), buildMessage(title, badName), entity, id);
    this.badName = IterableUtils.join(Sequence.fromIterable(Sequence.fromArray(badName)), ", ");
  }

  public String getBadName() {
    return badName;
  }

  /**
   * For example, title "Login" with names "a" and "b" gives: Can't use "a", "b" for Login.
   */
  private static String buildMessage(final String title, final String... badName) {
    StringBuilder builder = new StringBuilder();
    builder.append("Can't use ");
    builder.append(IterableUtils.join(Sequence.fromIterable(Sequence.fromArray(badName)).select(new ISelector<String, String>() {
      public String select(String it) {
        return "\"" + it + "\"";
      }
    }), ", "));
    builder.append(" for ");
    builder.append(title);
    return builder.toString();
  }
}
