/*
 * Supplies a user tab whose title is the localized TeamCity integration message, fetched from the
 * localizer bean on each call.
 */
package jetbrains.charisma.teamcity.ui;

import jetbrains.charisma.plugins.UserTab;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TeamcityUserTab extends UserTab {
  @Override
  public String getTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityUserTab.TeamCity_Integration");
  }

}
