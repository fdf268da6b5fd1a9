/*
 * Supplies a message both in its default form and in a localized form.
 */
package jetbrains.mps.internationalization.runtime;

public interface Localization {
  public String getDefaultMessage();

  public String getLocalizedMessage();
}
