/*
 * Quick fix that creates a missing project under a given name, derives a short name from it, and
 * makes the current user the project's leader. The short name is fixed at construction, so the
 * description shown beforehand and the project created by apply use the same value. Access
 * requires the CREATE_PROJECT permission.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateProjectFix extends QuickFix {
  private final String projectName;
  /**
   * Derived once from projectName; it is null when the name is null or empty.
   */
  private String shortName;

  public CreateProjectFix(String projectName) {
    super();
    this.projectName = projectName;
    shortName = getFirstAndCapitals(projectName);
  }

  @Override
  public void apply() {
    Entity project = ProjectImpl.constructor(this.projectName, this.shortName);
    // The leader is the resident user reported by CurrentUserResidence at the time apply runs.
    DirectedAssociationSemantics.setToOne(project, "leader", CurrentUserResidence.getResident());
  }

  /**
   * Keeps the first character and every uppercase character, all in upper case. For example,
   * "youTrack Main" gives "YTM" and "Demo" gives "D". A first character with no uppercase form,
   * such as a digit, is kept as it is.
   */
  private String getFirstAndCapitals(String name) {
    if (name == null || name.length() == 0) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isUpperCase(c) || i == 0) {
        builder.append(Character.toUpperCase(c));
      }
    }
    return builder.toString();
  }

  @Override
  public String getDescription() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateProjectFix.Create_new_project_{name}_{short_name}_and_set_you_as_its_leader", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(projectName));
            builderContext.append("</span>");
          }
        }, shortName);
      }
    }, false);
  }

  @Override
  public boolean isAccessible(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_PROJECT, user);
  }
}
