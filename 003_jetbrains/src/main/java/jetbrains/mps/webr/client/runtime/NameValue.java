/*
 * Immutable pair of a name and a value; the value may be any object, including null.
 */
package jetbrains.mps.webr.client.runtime;

/**
 * One named argument of a client call.
 */
public class NameValue {
  public final String name;
  public final Object value;

  public NameValue(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
