/*
 * Quick fix that creates a new user group with a given name, guarded by the CREATE_USERGROUP
 * permission. Its description puts the group name in bold inside a localized message.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateUserGroupFix extends QuickFix {
  /**
   * Used both as the new group's name in apply and as the text shown in the description.
   */
  private final String groupName;

  public CreateUserGroupFix(Entity project, String goupName) {
    super(project);
    this.groupName = goupName;
  }

  @Override
  public void apply() {
    UserGroupImpl.constructor(this.groupName);
  }

  @Override
  public String getDescription() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserGroupFix.Create_new_user_group_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The name goes through HtmlStringUtil.html before it is placed between the span tags.
            builderContext.append(HtmlStringUtil.html(groupName));
            builderContext.append("</span>");
          }
        });
      }
    }, false);
  }

  @Override
  public boolean isAccessible(Entity user) {
    // The check is made against the acting user only, with no project passed in.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_USERGROUP, user);
  }
}
