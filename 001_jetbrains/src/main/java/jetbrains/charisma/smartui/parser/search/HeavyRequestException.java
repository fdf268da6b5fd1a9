/*
 * Holds a localization object so that the message of this unchecked exception is resolved per
 * user. The superclass gets the default text once, while getMessage returns the localized text on
 * every call.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

/**
 * A search request was not run because it would slow the system down; the message says which
 * part and is localized for the current user.
 */
public class HeavyRequestException extends RuntimeException {
  private final LocalizationObject message;

  public HeavyRequestException(LocalizationObject message) {
    super(message.getDefaultMessage());
    this.message = message;
  }

  @Override
  public String getMessage() {
    return message.getLocalizedMessage();
  }
}
