/*
 * Renders one permission as a labelled checkbox with its description. The permission is the
 * template parameter "p", and the checkbox reflects whether the list parameter "rp" contains it.
 * Before rendering, onEnter sets the disabled flag when the current user does not hold that
 * permission themselves. A disabled row gets a localized explanatory tooltip, an "unallowed" CSS
 * class and a disabled checkbox. Clicking the checkbox runs the registered handler, which adds the
 * clicked permission to "rp" or removes it, so the owning template's list tracks the checkbox
 * state.
 */
package jetbrains.charisma.smartadmin.role2;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Permission_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Computed in onEnter and read during renderTemplate, so onEnter must run before rendering for
   * the flag to be current.
   */
  private boolean disabled;

  public Permission_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Permission_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Permission_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Permission_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses "Permission" as the template name when none is supplied.
   */
  public Permission_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Permission", templateParameters);
  }

  public Permission_HtmlTemplateComponent() {
    super(null, null, "Permission");
  }

  protected void initEventHandlers() {
    // Bound to the click event of the "permission" widget, which is the checkbox rendered below
    // with cn set to the "permission" ref path.
    addEventHandler(new TemplateEventHandler(getWidget("permission").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Reads the clicked widget's labeled input value as a Boolean. True means the box is now
        // checked, so the permission is added; otherwise it is removed.
        if (((Boolean) ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Boolean.class))) {
          // The permission comes from event parameter 0, which matches the p0 attribute rendered
          // on the checkbox. The list changed is the same "rp" object held in this component's
          // template parameters.
          ListSequence.fromList(((List<Permission>) Permission_HtmlTemplateComponent.this.getTemplateParameters().get("rp"))).addElement(HtmlComponentUtil.getParameter(0, Permission.class));
        } else {
          ListSequence.fromList(((List<Permission>) Permission_HtmlTemplateComponent.this.getTemplateParameters().get("rp"))).removeElement(HtmlComponentUtil.getParameter(0, Permission.class));
        }
      }
    }));
  }

  protected void onEnter() {
    // Asks whether the current resident user, as a persistent User, has permission p for that same
    // user. Disabled is the negation, so a user who lacks p cannot toggle it.
    disabled = !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((Permission) getTemplateParameters().get("p"), CurrentUserResidence.getResident()));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // The title holds the localized message only when disabled and is empty otherwise. It is
    // HTML-escaped like the other dynamic attribute values.
    builderContext.append(HtmlStringUtil.html((disabled ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Permission.You_can_t_change_a_permission_that_you_don_t_currently_have", new Object[]{builderContext}) : "")));
    builderContext.append("\"");
    builderContext.append(" class=\"permission ");
    if (disabled) {
      builderContext.append("unallowed");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the component's full labeled input name for "permission" combined with the
    // permission p, so each permission row posts under its own name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), new Object[]{(Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permission"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries p converted to a string by the type convert manager. The click handler reads it
    // back as parameter 0 of type Permission.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked by the builder context from the "id" key, the input name and p, and the
    // label's for attribute below is built from the same values.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), (Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")})));
    builderContext.append("\"");
    if (disabled) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The initial input value is whether "rp" contains p. The checkbox is marked checked when the
    // value returned by registerInputValue converts to true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((List<Permission>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rp")).contains(((Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), true, new Object[]{(Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionLabel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionLabel"), (Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Built from the same "id" key, input name and permission as the checkbox id, so clicking the
    // label targets that checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), (Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")}));
    builderContext.append("\">");
    // The label text and the description below both come from p and are HTML-escaped before
    // output.
    builderContext.append(HtmlStringUtil.html(((Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getHumanizedName()));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"permOutline\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Permission) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")).getHumanizedDescription()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Decreasing the indent here balances the increase after the opening div, so the closing tag
    // lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
