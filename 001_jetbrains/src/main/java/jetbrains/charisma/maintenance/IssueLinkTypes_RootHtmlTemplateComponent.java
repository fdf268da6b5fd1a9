/*
 * Renders an admin panel that lists every IssueLinkPrototype entity as a table, with one child row
 * component for each prototype, and always adds an edit dialog child. When no prototypes exist, it
 * shows a localized message instead of the table. Two create links, one in each branch, both route
 * their click to createNewIssueLinkType. That method and the per-row edit callback look up the
 * dialog child by its registered name, open it, and then queue an info message and a refresh of
 * this panel. Row parity comes from the odd field: the before-render handler resets it, and each
 * isOdd call flips it. renderTemplate writes the markup, while doBuildComponentTree builds the
 * same children under the same names without writing anything.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A root template component whose page access requires the current user to hold the ADMIN_APP
 * permission.
 */
public class IssueLinkTypes_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Parity state that is shared across calls during one build: beforeRenderHandler sets it to
   * true, and each isOdd call flips it before returning it.
   */
  private boolean odd;
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The constructors without a name argument fix the template name to "IssueLinkTypes", and they
   * have neither a parent nor an action controller.
   */
  public IssueLinkTypes_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinkTypes", templateParameters);
  }
  public IssueLinkTypes_RootHtmlTemplateComponent() {
    super(null, null, "IssueLinkTypes");
  }
  /**
   * Resetting odd to true before each render makes the first isOdd call of that render return
   * false. The two click handlers share one action because only one of the two links is ever
   * rendered, depending on whether any prototypes exist.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssueLinkTypes_RootHtmlTemplateComponent.this.odd = true;
      }
    };
    addEventHandler(new TemplateEventHandler(getWidget("createNewIssueLinkType").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        createNewIssueLinkType();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createNewIssueLinkType2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        createNewIssueLinkType();
      }
    }));
  }
  /**
   * The application name is HTML-escaped before it is passed to the localizer with the builder
   * context to fill the page title message.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkTypes.Issue_Link_Types_|_{0}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }
  /**
   * The current resident is looked up as a persistent User and checked for ADMIN_APP. When this
   * returns false, the controller saves the requested URL and does not return the layout.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's DOM id comes from the labeled input name "issueLinksPanel". It is registered as
    // the refresh element, so HtmlTemplate.refresh(this) redraws this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinksPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden handles the panel, nothing else is written, and no children are created
    // in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueLinksPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinksPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Issue_Link_Types", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The IssueLinkPrototype query is issued separately here for the emptiness test, again for the
    // header count, and again for the row loop.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("IssueLinkPrototype")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewIssueLinkType"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewIssueLinkType")})));
      builderContext.append("\"");
      builderContext.append(" class=\"table__action-before\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Create_New_Issue_Link_Type", builderContext, new Object[0]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"table\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Name", builderContext, new Object[0]);
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"table__count\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes._{0}_total", builderContext, new Object[]{QueryOperations.getSize(QueryOperations.queryGetAll("IssueLinkPrototype"))});
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Outward_Name", builderContext, new Object[0]);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Inward_Name", builderContext, new Object[0]);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Direction", builderContext, new Object[0]);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(" class=\"align-center\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Usages", builderContext, new Object[0]);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each prototype produces one table row by building an IssueLinkType child component inline
      // at the current indent.
      for (Entity issueLinkPrototype : QueryOperations.queryGetAll("IssueLinkPrototype")) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // isOdd changes state, so each row takes the next parity value. For example, after the
        // reset to true, three rows receive false, true and false.
        childTemplateParameters.put("odd", ((IssueLinkTypes_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
        childTemplateParameters.put("linkPrototype", issueLinkPrototype);
        // The edit callback handed to each row opens the shared dialog for that row's prototype.
        childTemplateParameters.put("onEdit", ((IssueLinkTypes_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnIssueLinkTypeEdit());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is derived from the prototype through the "type" parameter, so each
          // prototype has its own named child. A component with that name kept from the previous
          // tree is reused with the new parameters instead of being rebuilt.
          String childTemplateName = ParameterUtil.getParameterString("type", new Object[]{issueLinkPrototype});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueLinkType_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the row is built detached, with no controller, parent or
          // name.
          childTemplateComponent = new IssueLinkType_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("type");
        // The prototype is stored as the call parameter, and "type" is set as the ref name for
        // every row.
        childTemplateComponent.setCallParam(issueLinkPrototype);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the row under its template name makes it reachable later through
          // getChildrenTemplateComponents and getOldChildTemplateComponent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.No_issue_link_types", builderContext, new Object[0]);
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewIssueLinkType2"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewIssueLinkType2")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinkTypes.Create_new_issue_link_type", builderContext, new Object[0]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // The dialog child is built after either branch and with empty parameters. It is registered
    // under "EditIssueLinkTypeDialog", the key that createNewIssueLinkType and the edit callback
    // use to find it.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "EditIssueLinkTypeDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("EditIssueLinkTypeDialog");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // These two decreases and closing tags match the indent increases for the panel-content div
    // and the outer panel div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the same child components as renderTemplate, with the same names and parameters, but
   * writes no markup. If the names or parameters here and in renderTemplate drift apart, reused
   * children will no longer match between the two passes.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("IssueLinkPrototype")))) {
      for (Entity issueLinkPrototype : QueryOperations.queryGetAll("IssueLinkPrototype")) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // isOdd flips the same field here as well, so the parity values handed to rows depend on
        // whether beforeRenderHandler has reset odd since the last call.
        childTemplateParameters.put("odd", ((IssueLinkTypes_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
        childTemplateParameters.put("linkPrototype", issueLinkPrototype);
        childTemplateParameters.put("onEdit", ((IssueLinkTypes_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getOnIssueLinkTypeEdit());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("type", new Object[]{issueLinkPrototype});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueLinkType_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is registered only inside this non-null branch,
          // because a detached child has no parent to register with.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueLinkType_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // The dialog child is added whether or not prototypes exist, so the create action can find it
    // even when the list is empty.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "EditIssueLinkTypeDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  /**
   * Returns a callback that finds the registered dialog child by name and opens it on the given
   * prototype. When the dialog reports completion, the callback queues an "updated" info message
   * and then a refresh of this panel. If the dialog child has not been registered in the current
   * tree, the lookup yields null and the call fails.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getOnIssueLinkTypeEdit() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity linkPrototype) {
        ((EditIssueLinkTypeDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueLinkTypes_RootHtmlTemplateComponent.this).get("EditIssueLinkTypeDialog")).showDlg(linkPrototype, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ilt) {
            Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(IssueLinkTypes_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkTypes_TemplateController.Issue_link_type_updated", new Object[0])));
            Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));
          }
        });
      }
    };
  }
  /**
   * Opens the shared dialog with a null prototype for creating a new type. On completion, it
   * queues a "created" info message followed by a refresh, so the new type appears in the list.
   */
  public void createNewIssueLinkType() {
    ((EditIssueLinkTypeDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("EditIssueLinkTypeDialog")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity ilt) {
        Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(IssueLinkTypes_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkTypes_TemplateController.New_issue_link_type_created", new Object[0])));
        Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));
      }
    });
  }
  /**
   * This is not a plain getter: each call flips odd and then returns the new value, so a call
   * changes the parity that the next caller sees.
   */
  public boolean isOdd() {
    this.odd = !this.odd;
    return this.odd;
  }
  /**
   * A component attached to an action controller starts from a fresh empty parameter map; other
   * components use the superclass's parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
