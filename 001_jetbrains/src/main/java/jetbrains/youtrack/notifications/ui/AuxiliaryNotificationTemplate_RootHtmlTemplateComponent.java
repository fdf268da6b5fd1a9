/*
 * Serves an administration page that edits one auxiliary notification template, chosen by a
 * descriptor and an entity passed as request parameters. initTemplateParameters converts the
 * request strings into the "desc" and "p" parameters. onEnter rejects the page when "desc" is
 * null, and doHasAccess limits it to holders of the application admin permission. renderTemplate
 * writes a titled panel containing two child components: a breadcrumb and an editor named "cte".
 * doBuildComponentTree creates or reuses the same two children without writing markup, so both
 * methods must agree on child names and parameters.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AuxiliaryNotificationTemplate_RootHtmlTemplateComponent extends TemplateComponent {

  public  AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(TemplateActionController templateActionController,String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parameters-only and no-argument forms use the fixed name "AuxiliaryNotificationTemplate"
   * and attach to neither an action controller nor a parent component.
   */
  public AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AuxiliaryNotificationTemplate", templateParameters);
  }

  public AuxiliaryNotificationTemplate_RootHtmlTemplateComponent() {
    super(null, null, "AuxiliaryNotificationTemplate");
  }

  /**
   * Stores the localized page title under the key title in the supplied map, passing the builder
   * context as the message's only argument.
   */
  public void fillLayoutParameters(Map<String,Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AuxiliaryNotificationTemplate.Custom_notification_templates", new Object[]{builderContext}));

  }

  /**
   * The current resident is resolved to its persistent User instance, which is asked whether it
   * holds ADMIN_APP for itself; the controller returns null from createTemplateComponent when this
   * is false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    // user must be an administrator to see this page
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  /**
   * A null "desc" value ends the request with a localized page-not-found error; renderTemplate and
   * doBuildComponentTree call getFileName on that descriptor without their own null check.
   */
  protected void onEnter() {
    AuxiliaryTemplateDescriptor aux = (AuxiliaryTemplateDescriptor) this.getTemplateParameters().get("desc");
    if (aux == null) {
      throw new PageNotFoundException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AuxiliaryNotificationTemplate.Auxiliary_template_is_not_found", new Object[0]));
    }
  }

  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the full labeled input name of "auxNotificationPanel"; the
    // same name is passed through checkId and HTML escaping for the id attribute further down.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("auxNotificationPanel")});

    // Registers this id as the element to refresh before anything is written; when tryRenderHidden
    // reports that it handled the render, the method returns without writing the panel.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    //root element
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component reference path of "auxNotificationPanel".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("auxNotificationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    //<div class="jt-panel">
    builderContext.append(" id=\"");
    // HtmlStringUtil.html escapes the id before it is placed in the attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("auxNotificationPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent is matched by a decreaseIndent before the matching closing div, two
    // levels in all; an unbalanced change would shift the indentation of all later output.
    builderContext.increaseIndent();
    //<div class="jt-panel-title">
    builderContext.appendIndent();
    // The localizer writes the title text straight into the builder, between the opening and
    // closing title div.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AuxiliaryNotificationTemplate.Notifications_Templates", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    //<div class="jt-panel-content">
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // generate breadcrumb
    Map<String, Object> templateParameters = new StringHashMap<Object>();
    // A fresh map is built for each child so that the breadcrumb's parameters do not carry over to
    // the editor; "p" is forwarded unchanged from this page's parameters.
    templateParameters.put("p", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    templateParameters.put("backLabel", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AuxiliaryNotificationTemplate.Templates", new Object[]{builderContext}));
    // The breadcrumb's current label is the descriptor's file name and its back label is the
    // localized "Templates" text; this cast and call expect "desc" to be set, which onEnter
    // enforces.
    templateParameters.put("currentLabel", ((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("desc")).getFileName());
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    // With a current component, a child already known under the name NotificationBreadcrumb is
    // reused and given only the new parameters, otherwise a new one is created under this parent;
    // without a current component, a detached breadcrumb is built with a null action controller,
    // parent and name.
    if (parent != null) {
      String templateName = "NotificationBreadcrumb";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new NotificationBreadcrumb_HtmlTemplateComponent(parent, templateName, templateParameters);
      } else {
        templateComponent.setTemplateParameters(templateParameters);
      }
    } else {
      templateComponent = new NotificationBreadcrumb_HtmlTemplateComponent(null, null, null, templateParameters);
    }
    // Registration keys the child by its template name, which in the parent branch is
    // NotificationBreadcrumb, the same name passed to getOldChildTemplateComponent above;
    // registration happens only when a current component exists.
    templateComponent.setRefName("NotificationBreadcrumb");
    TemplateComponent templateComponentParent = builderContext.getCurrentTemplateComponent();
    if (templateComponentParent != null) {
      templateComponentParent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // buildTemplateComponent writes the child's markup into the same builder, so it lands inside
    // the content div opened above.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    // generate editor
    templateParameters = new StringHashMap<Object>();
    templateParameters.put("p", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    // The editor gets the descriptor's file name as its "id" and the same "p" entity as the
    // breadcrumb.
    templateParameters.put("id", ((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("desc")).getFileName());
    parent = builderContext.getCurrentTemplateComponent();
    // Same create-or-reuse rule as for the breadcrumb, under the name cte.
    if (parent != null) {
      String templateName = "cte";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommonTemplateEditor_HtmlTemplateComponent(parent, templateName, templateParameters);
      } else {
        templateComponent.setTemplateParameters(templateParameters);
      }
    } else {
      templateComponent = new CommonTemplateEditor_HtmlTemplateComponent(null, null, null, templateParameters);
    }
    templateComponent.setRefName("cte");
    templateComponentParent = builderContext.getCurrentTemplateComponent();
    if (templateComponentParent != null) {
      templateComponentParent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    //</div>
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    //</div>
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing markup: the same two children, with the same names and
   * parameters as renderTemplate, created or reused by name. Here a child is added to its parent
   * only in the parent branch, and a parentless child uses the parameters-only constructor.
   * Changing a name or parameter in one method but not the other makes the two passes disagree.
   */
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> templateParameters;
    templateParameters = new StringHashMap<Object>();
    templateParameters.put("p", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    templateParameters.put("backLabel", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AuxiliaryNotificationTemplate.Templates", new Object[]{builderContext}));
    templateParameters.put("currentLabel", ((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("desc")).getFileName());
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parent != null) {
      String templateName = "NotificationBreadcrumb";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new NotificationBreadcrumb_HtmlTemplateComponent(parent, templateName, templateParameters);
      }
      parent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new NotificationBreadcrumb_HtmlTemplateComponent(templateParameters);
    }
    // buildComponentTree descends into the breadcrumb instead of rendering it.
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    // generate editor
    templateParameters = new StringHashMap<Object>();
    templateParameters.put("p", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
    templateParameters.put("id", ((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("desc")).getFileName());
    parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      String templateName = "cte";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new CommonTemplateEditor_HtmlTemplateComponent(parent, templateName, templateParameters);
      }
      parent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new CommonTemplateEditor_HtmlTemplateComponent(templateParameters);
    }
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
  }

  /**
   * When an action controller is present, the parameters come from the request's action
   * parameters; otherwise the superclass supplies them.
   */
  @Override
  protected Map<String,Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String,Object> rootMap = new StringHashMap<Object>();
      // Template parameters
      MapSequence.fromMap(rootMap).put("desc", (AuxiliaryTemplateDescriptor)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("desc"), AuxiliaryTemplateDescriptor.class.getName()));
      // "p" is converted to a persistent Entity in the same way and is only forwarded to the two
      // children.
      MapSequence.fromMap(rootMap).put("p", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("p"), Entity.class.getName()));
      return rootMap;
    }
     else {
      return super.initTemplateParameters();
    }
  }
}
