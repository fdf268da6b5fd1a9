/*
 * Wraps a LocalizationObject in an IllegalArgumentException. The default message becomes
 * getMessage, and getLocalizedMessage asks the object for its text on every call.
 */
package jetbrains.youtrack.localization.exceptions;

import jetbrains.mps.internationalization.runtime.ILocalizedException;
import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class LocalizedIllegalArgumentException extends IllegalArgumentException implements ILocalizedException {

  private LocalizationObject l10nObject;

  public LocalizedIllegalArgumentException(LocalizationObject l10nObject) {
    super(l10nObject.getDefaultMessage());
    this.l10nObject = l10nObject;
  }

  @Override
  public String getLocalizedMessage() {
    return l10nObject.getLocalizedMessage();
  }

  @Override
  public String toString() {
    String s = getClass().getName();
    String message = getMessage();
    // toString builds on getMessage, so it shows the default text, unlike Throwable's own
    // toString, which uses the localized message.
    return (message != null) ? (s + ": " + message) : s;
  }
}
