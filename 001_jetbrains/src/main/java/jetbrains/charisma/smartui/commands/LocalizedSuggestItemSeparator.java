/*
 * Makes a suggestion separator show localized text by treating its stored description as a message
 * key rather than as display text.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * A separator whose description is a message key, localized each time it is shown.
 */
public class LocalizedSuggestItemSeparator extends SuggestItemSeparator {
  public LocalizedSuggestItemSeparator(String messageKey) {
    super(messageKey);
  }

  public String getDescription() {
    // The key given to the constructor comes back from super.getDescription and is resolved
    // through the localizer bean, which is fetched from the service locator.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(super.getDescription());
  }
}
