/*
 * Supplies a user tab whose title is the localized timezone message, looked up through the
 * localizer bean each time the title is requested.
 */
package jetbrains.charisma.timezone.plugin;

import jetbrains.charisma.plugins.UserTab;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TimezoneUserTab extends UserTab {

  @Override
  public String getTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TimezoneUserTab.User_Timezone");
  }
}
