/*
 * Renders one permission of a role as a checkbox row and applies checkbox clicks to that role.
 * Template parameters "p" (the permission entity) and "r" (the role entity) drive the row, with
 * optional "name" and "description" texts. onEnter fills a default name and stores a "disabled"
 * template variable, true when the current user does not hold the permission; renderTemplate
 * unboxes that variable, so it has to be set before rendering. A click handler on the "permission"
 * widget adds or removes the permission on the role according to the checkbox value, and repeats
 * the holder check itself.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.RoleImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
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
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Permission_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in what they pass on: the two that take no name use the template
   * name "Permission", and null stands for no controller or no parent.
   */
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

  public Permission_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Permission", templateParameters);
  }

  public Permission_HtmlTemplateComponent() {
    super(null, null, "Permission");
  }

  protected void initEventHandlers() {
    // Event parameter 0 is read as the permission entity; rendering writes the string form of "p"
    // into the checkbox's p0 attribute.
    this.addEventHandler(new TemplateEventHandler(getWidget("permission").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        com.jetbrains.teamsys.database.Entity permission = HtmlComponentUtil.<com.jetbrains.teamsys.database.Entity>getParameter(0, com.jetbrains.teamsys.database.Entity.class);
        // A user who does not hold this permission cannot grant or revoke it; the click is dropped
        // without an error, matching the disabled box drawn for that user.
        if (!(((UserImpl) (DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(permission, CurrentUserResidence.getResident()))) {
          return;
        }
        // The submitted checkbox value of the clicked widget decides the change: true adds the
        // permission to role "r", false removes it.
        if (ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Boolean.class)) {
          ((RoleImpl) (DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("r")), "Role"))).addPermission(permission, (com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("r")));
        } else {
          ((RoleImpl) (DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("r")), "Role"))).removePermission(permission, (com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("r")));
        }
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // Only a missing name is replaced by the permission's humanized name; a name supplied by the
    // caller, even an empty one, is kept.
    if ((String) getTemplateParameters().get("name") == null) {
      getTemplateParameters().put("name", ((PermissionImpl) (DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("p")), "Permission"))).getHumanizedName((com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("p"))));
    }
    // renderTemplate unboxes this Boolean three times, so a missing value would fail there.
    getTemplateVariables().put("disabled", !(((UserImpl) (DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission((com.jetbrains.teamsys.database.Entity) (getTemplateParameters().get("p")), CurrentUserResidence.getResident())));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" title=\"");
    // The tooltip text is set only for a disabled row; otherwise the title attribute is empty.
    builderContext.append(HtmlStringUtil.html(((boolean) ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("disabled"))) ? "You can't change a permission that you don't currently have" : "")));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class becomes "disabledPermission permission" when disabled, and " permission" with a
    // leading space otherwise.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("disabled")) {
      builderContext.append("disabledPermission");
    }
    builderContext.append(" permission\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The field name joins the full labeled input name of "permission" with the permission entity.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), new Object[]{(com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    // cn holds the reference path of the "permission" widget; p0 holds the permission entity
    // turned into text by the typeConvertManager bean.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permission"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), (com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    // A disabled box can't be changed in the browser, but the click handler still checks the
    // permission on its own.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("disabled")) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The box is checked when role "r" already has permission "p"; that value is registered as
    // this input's value under the same parameter string used for the name attribute.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>((Boolean) ((RoleImpl) (DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), "Role"))).hasPermission((com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), (com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), new Object[]{(com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))}), false))) {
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
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionLabel"), (com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for value is built from "id", the input's full labeled name and the permission, the same
    // pieces passed to checkId for the checkbox id.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permission"), (com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))}));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"permissionDescription\"");
    builderContext.append(">");
    // The description is never defaulted here, so its text depends wholly on the caller's
    // parameters.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description")));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Used while building a parent page: inside a current component it reuses the old child of the
   * same template name when the context has one, and otherwise makes a new child; with no current
   * component it makes a standalone "Permission" component. In every case the given parameters
   * replace the component's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Permission_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
