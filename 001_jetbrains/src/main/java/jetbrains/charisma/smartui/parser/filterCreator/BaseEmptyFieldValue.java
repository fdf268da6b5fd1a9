/*
 * Base for values with no entity; the keyword is the name and matching starts at zero.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

public abstract class BaseEmptyFieldValue<T> extends BaseFieldValue<T> {
  public BaseEmptyFieldValue(String keyword, String description) {
    super(null, keyword, description, 0);
  }
}
