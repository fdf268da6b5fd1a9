/*
 * Wraps a fixed string as a Localization and returns it unchanged as both the default and the
 * localized message, without any lookup.
 */
package jetbrains.mps.internationalization.runtime;

public class IdentityLocalizationObject implements Localization {
  private String message;

  public IdentityLocalizationObject(String message) {
    this.message = message;
  }

  public String getDefaultMessage() {
    return message;
  }

  public String getLocalizedMessage() {
    return message;
  }
}
