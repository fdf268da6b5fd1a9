/*
 * Holds a single value, which is null when built without one; BoundValue extends it.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class InputValue<T> {
  private T value;

  public InputValue() {
    this(null);
  }

  public InputValue(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }
}
