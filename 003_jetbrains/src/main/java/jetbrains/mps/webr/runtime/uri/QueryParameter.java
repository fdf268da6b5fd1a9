/*
 * Holds one immutable query parameter name, value and encoded flag. Apart from the two-argument
 * constructor, which stores the value as given, every constructor rejects a new unsaved
 * TransientEntity and stores the value as converted by the type convert manager's toString;
 * encoded defaults to true.
 */
package jetbrains.mps.webr.runtime.uri;

import jetbrains.exodus.database.TransientEntity;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public final class QueryParameter {
  private final String myName;

  private final Object myValue;

  private final boolean myEncoded;

  /**
   * The value is kept unconverted and without the entity check; encoded is true.
   */
  public QueryParameter(String name, Object value) {
    myName = name;
    myValue = value;
    myEncoded = true;
  }

  public QueryParameter(String name, Object value, TypeConvertManager typeConvertManager) {
    this(name, value, typeConvertManager, true);
  }

  public QueryParameter(String name, Object value, TypeConvertManager typeConvertManager, boolean encoded) {
    this(name, value, typeConvertManager, encoded, true);
  }

  private QueryParameter(String name, Object value, TypeConvertManager typeConvertManager, boolean encoded, boolean checkIsNew) {
    myName = name;
    myEncoded = encoded;
    // Checked before conversion, so a new entity never reaches typeConvertManager; the public
    // constructors always pass checkIsNew as true.
    if (checkIsNew && value instanceof TransientEntity && ((TransientEntity)value).isNew()) {
      throw new IllegalArgumentException(
        "Webr application design problem: attempt to pass not saved transient entity as an argument to the action");
    }

    myValue = typeConvertManager.toString(value);
  }

  public String getName() {
    return myName;
  }

  public Object getValue() {
    return myValue;
  }

  public boolean isEncoded() {
    return myEncoded;
  }

  /**
   * Uses the typeConvertManager bean from the service locator, with encoded set to true.
   */
  public static QueryParameter newQueryParameter(String name, Object value) {
    return new QueryParameter(name, value, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
  }
}
