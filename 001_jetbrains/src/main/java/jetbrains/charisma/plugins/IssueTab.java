/*
 * Describes one tab on an issue page through its id, an optional localization key for the title
 * and a template name, all set through setters. By default every issue shows the tab and it never
 * asks for an update.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueTab {
  private String myId;
  private String myTitleKey;
  private String myTemplateName;

  public IssueTab() {
  }

  public boolean showTab(Entity issue) {
    return true;
  }

  public String getName(Entity issue) {
    // A null or empty title key falls back to the raw id; otherwise the localizer bean is fetched
    // from the service locator on every call.
    return (isNotEmpty(getTitleKey()) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getTitleKey()) : getId());
  }

  public boolean shouldUpdate(Entity old, Entity current) {
    return false;
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getTitleKey() {
    return myTitleKey;
  }

  public void setTitleKey(String value) {
    myTitleKey = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public static boolean isNotEmpty(String text) {
    return text != null && text.length() > 0;
  }
}
