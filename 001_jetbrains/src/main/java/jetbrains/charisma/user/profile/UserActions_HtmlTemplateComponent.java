/*
 * Renders the admin action bar for the user entity held in the "user" template parameter: a Ban or
 * Unban button or a banned notice, plus a Delete button. An outer div with id "userActions" is
 * written on every path unless tryRenderHidden handles the render. The buttons appear only when
 * that user is not the current resident, the viewer has UPDATE access to it, and Ring integration
 * is off; Delete also needs DELETE access. The constructors differ only in which of the action
 * controller and parent component they pass on, with null for the other, and the parameterless
 * ones use the template name "UserActions".
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserActions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child-component form: passes null as the action controller.
   */
  public UserActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-owned form: passes null as the parent component.
   */
  public UserActions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserActions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level form with no controller, no parent and the fixed template name.
   */
  public UserActions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserActions", templateParameters);
  }

  public UserActions_HtmlTemplateComponent() {
    super(null, null, "UserActions");
  }

  @Override
  protected void renderTemplate(Map<String, Object> _params, TBuilderContext context) {
    // The same id becomes the refresh target, so the whole div can be re-rendered by id; if
    // tryRenderHidden returns true, nothing more is written.
    String id = ParameterUtil.getParameterString("userActions", new Object[0]);
    setRefreshElementId(id);
    if (tryRenderHidden(_params, context, id)) {
      return;
    }
    context.appendIndent();
    context.append("<div id=\"");
    context.append(HtmlStringUtil.html(context.checkId("userActions", new Object[0])));
    context.append("\" class=\"general__user-actions\">");
    context.appendNewLine();
    // Matched by the decreaseIndent before the closing div, whichever branches run.
    context.increaseIndent();
    // Example: a user viewing their own profile makes the inequality false, so only the empty div
    // is written; the same happens whenever Ring integration is on.
    if (isNotEqualForActions((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(Operation.UPDATE, ((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"))) && !(RingSettingsImpl.isIntegrationEnabled())) {
      if (isNotEqualForBan((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(Operation.UPDATE, ((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))) {
        context.appendIndent();
        context.append("<button");
        context.append(" cn=\"");
        context.append(context.getCurrentTemplateComponent().getRefPath("ban"));
        context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(context);
        context.append(" id=\"");
        context.append(HtmlStringUtil.html(context.checkId("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("ban")})));
        context.append("\"");
        // The trailing space leaves room for the banned modifier class added next.
        context.append(" class=\"jt-button ring-btn ");
        if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned(((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))) {
          context.append("general__user-actions_banned");
        }
        context.append("\"");
        context.append(">");
        context.appendNewLine();
        context.increaseIndent();
        // Uses the same isBanned test as the class above, so a banned user gets the Unban label
        // and the banned style together.
        if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned(((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTabs.Unban", context, new Object[0]);
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTabs.Ban", context, new Object[0]);
        }
        context.decreaseIndent();
        context.appendIndent();
        context.append("</button>");
        context.appendNewLine();
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned(((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))) {
        context.appendIndent();
        context.append("<span class=\"bold error-message\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTabs.User_is_banned", context, new Object[0]);
        context.append("</span>");
        context.appendNewLine();
      }
      // Checked separately from the ban branch, so Delete can appear alongside either the button
      // or the notice.
      if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(Operation.DELETE, ((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))) {
        context.appendIndent();
        context.append("<button");
        context.append(" cn=\"");
        context.append(context.getCurrentTemplateComponent().getRefPath("deleteUser"));
        context.append("\"");
        // p0 and p1 carry the user entity, as converted by typeConvertManager, and its visible
        // name, each HTML-escaped for the attribute.
        context.append(" p0=\"");
        context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
        context.append("\"");
        context.append(" p1=\"");
        context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName(((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"))))));
        context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(context);
        context.append(" id=\"");
        // checkId receives the labeled input name together with the entity and the visible name,
        // matching the p0 and p1 values above.
        context.append(HtmlStringUtil.html(context.checkId("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("deleteUser"), ((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName(((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("user")))})));
        context.append("\"");
        context.append(" class=\"jt-button ring-btn\"");
        context.append(">");
        context.appendNewLine();
        context.increaseIndent();
        context.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserTabs.Delete", context, new Object[0]);
        context.appendNewLine();
        context.decreaseIndent();
        context.appendIndent();
        context.append("</button>");
        context.appendNewLine();
      }
    }
    // The div is closed on every path that opened it, even when no buttons were written.
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  // Null-safe inequality check
  private static boolean isNotEqualForActions(Object a, Object b) {
    // Returns false when both are null, true when only a is null, and otherwise the negation of
    // a.equals(b); for example, the same entity as the resident gives false.
    return a != null ? !a.equals(b) : a != b;
  }

  // Null-safe inequality check
  private static boolean isNotEqualForBan(Object a, Object b) {
    // Same logic as isNotEqualForActions, called with the same arguments for the ban decision.
    return a != null ? !a.equals(b) : a != b;
  }
}
