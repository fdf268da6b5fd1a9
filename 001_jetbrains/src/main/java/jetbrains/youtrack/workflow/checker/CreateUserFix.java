/*
 * Quick fix that creates a user account with a given login. The account starts with the login as
 * its password and a profile flag that requires the user to change it. getDescription shows the
 * current user both values, and isAccessible requires the CREATE_USER permission.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateUserFix extends QuickFix {
  private final String userLogin;

  public CreateUserFix(Entity project, String login) {
    super(project);
    this.userLogin = login;
  }

  @Override
  public void apply() {
    Entity user = UserImpl.constructor(this.userLogin);
    // The login is stored as the initial password through setHashed.
    PrimitiveAssociationSemantics.setHashed(user, "password", this.userLogin);
    // Reads the profile of the user just constructed, so UserImpl.constructor must already have
    // attached one. Setting the flag makes the user change the password.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "shouldChangePassword", true, Boolean.class);
  }

  @Override
  public boolean isAccessible(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_USER, user);
  }

  @Override
  public String getDescription() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateUserFix.Create_user_with_login_name_{0}_and_password_{1}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(userLogin));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(userLogin));
            builderContext.append("</span>");
          }
        });
      }
    }, false);
  }
}
