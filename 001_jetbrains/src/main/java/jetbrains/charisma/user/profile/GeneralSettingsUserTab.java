/*
 * Profile tab whose title is the localized message GeneralSettingsUserTab.General_Settings, looked
 * up through the localizer bean on each call.
 */
package jetbrains.charisma.user.profile;

import jetbrains.charisma.plugins.UserTab;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class GeneralSettingsUserTab extends UserTab {
  @Override
  public String getTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GeneralSettingsUserTab.General_Settings");
  }
}
