/*
 * LogicException whose message comes from a Localization, resolved once at construction.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.Localization;

/**
 * A LogicException whose message is a localized text.
 */
public class LocalizedLogicException extends LogicException {
  public LocalizedLogicException(Localization localization) {
    super(localization.getLocalizedMessage());
  }

  public LocalizedLogicException(Localization localization, Throwable cause) {
    super(localization.getLocalizedMessage());
    // The cause is attached after the super call, because that constructor takes only the message.
    initCause(cause);
  }

  public LocalizedLogicException(Exception e) {
    super(e);
  }
}
