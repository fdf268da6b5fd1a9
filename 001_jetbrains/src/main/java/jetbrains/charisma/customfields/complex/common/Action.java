/*
 * A change that can be applied to an issue and shown as text.
 */
package jetbrains.charisma.customfields.complex.common;

public interface Action {
  void applyTo(Object issue);

  String getPresentation();
}
