/*
 * Immutable name and value pair. ActionController stores the value under the name among its action
 * parameters when the value is non-empty.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
  private String myName;
  private String myValue;

  public IdParameter(String name, String value) {
    this.setName(name);
    this.setValue(value);
  }

  public String getName() {
    return myName;
  }

  private void setName(String value) {
    myName = value;
  }

  public String getValue() {
    return myValue;
  }

  private void setValue(String value) {
    myValue = value;
  }
}
