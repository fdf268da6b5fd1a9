/*
 * A menu item for workflow administration, shown only to users who can administer the application
 * or create projects.
 */
package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WorkflowAdminMenuItem extends CharismaMenuItem {
  public WorkflowAdminMenuItem() {
  }

  @Override
  public boolean isVisible() {
    // The current resident is resolved to its UserImpl twice. CREATE_PROJECT is checked only when
    // the ADMIN_APP check returns false.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident());
  }

  @Override
  public String getName() {
    // The superclass name is returned unchanged.
    Wrappers._T<String> name = new Wrappers._T<String>(super.getName());


    return name.value;
  }
}
