/*
 * Renders an issue's vertical property panel as HTML: a project row, then one row per accessible
 * custom field, then an author/update block unless the newIssue parameter is true. onEnter loads
 * the projects the current user may create issues in. The before-render handler resets per-render
 * state and caches the project name. renderTemplate then writes the markup and embeds child
 * components for the user avatar, each field editor and the by-line. doBuildComponentTree creates
 * the same children under the same skip rules without writing markup, so the two passes must stay
 * in step. The issueProject widget's change handler moves the issue to another project, and its
 * Load handler serves the project list as script built by getissueProjectData.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template parameters read here are "issue" (the issue entity shown), "newIssue" (Boolean,
 * defaulted in onEnter) and "onProjectChange" (an optional callback run after a project move).
 */
public class VerticalProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Projects in which the current user holds CREATE_ISSUE, filled by onEnter; both the project
   * combobox data and the editable-versus-read-only choice in renderTemplate read it.
   */
  private Iterable<Entity> projects;
  /**
   * Name of the issue's current project, cached before each render, with IssueFolderImpl's null
   * name used when the name is absent.
   */
  private String projectName;
  /**
   * Set once the avatar child has been embedded for the first user-type custom field, so later
   * user-type fields get no second avatar; reset to false before each render and at the start of
   * doBuildComponentTree.
   */
  private boolean userFieldRendered;
  /**
   * When non-null, renderTemplate draws a 16-by-16 avatar image of this user after the avatar
   * child component.
   */
  private Entity firstUser;

  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VerticalProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name fall back to "VerticalProperties"; the others pass the
   * parent component and action controller through to TemplateComponent unchanged.
   */
  public VerticalProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VerticalProperties", templateParameters);
  }

  public VerticalProperties_HtmlTemplateComponent() {
    super(null, null, "VerticalProperties");
  }

  /**
   * Registers one before-render hook and two handlers on the issueProject widget: "change", which
   * moves the issue, and "Load", which returns the project list as script.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        VerticalProperties_HtmlTemplateComponent.this.userFieldRendered = false;
        // Caches the issue's project name for the label and link title; the getter falls back to
        // IssueFolderImpl.getNullName() when the name is missing.
        VerticalProperties_HtmlTemplateComponent.this.projectName = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "project"), "name", String.class, IssueFolderImpl.getNullName());
        // Marks the current request as showing vertical properties, so other code that reads
        // IssueRequestDataHolder during the same request can see it.
        IssueRequestDataHolder.get().setVerticalProperties(true);
      }
    };
    // The third argument is a guard: the change handler is enabled only while the issue is
    // accessible for the UPDATE operation.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Reads the project chosen in the combobox, resolved to an Entity, from the input
            // labeled by the widget that fired the event.
            Entity selectedProject = ControllerOperations.getLabeledInputValue(HtmlComponentUtil.getSource().getWidgetId(), Entity.class);
            // Choosing the issue's current project again is a no-op, so nothing is flushed and
            // onProjectChange is not called.
            if (EntityOperations.equals(selectedProject, AssociationSemantics.getToOne(((Entity)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "project"))) {
              return;
            }
            // Moves the issue into the selected project's "issues" aggregation, which also sets
            // the issue's "project" link.
            AggregationAssociationSemantics.setManyToOne(selectedProject, "issues", "project", ((Entity)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
            // Flushes the move right away so the permission check and the callback below see the
            // issue under its new project.
            DnqUtils.getCurrentTransientSession().flush();
            // For users who are not guests, the issue's permitted group is cleared after a move,
            // so no group visibility restriction carries over into the new project.
            if (!((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
              UndirectedAssociationSemantics.setManyToOne(null, "securedIssues", "permittedGroup", ((Entity)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
            }
            // The callback is optional; it runs only when a caller supplied "onProjectChange",
            // after the move has been flushed.
            if (((_FunctionTypes._void_P0_E0)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("onProjectChange")) != null) {
              (((_FunctionTypes._void_P0_E0)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("onProjectChange"))).invoke();
            }
          }
        }, new _FunctionTypes._return_P0_E0<Boolean>() {
          // Enables the change handler only when the issue grants UPDATE access to the current
          // user.
          public Boolean invoke() {
            return ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.UPDATE.get(), ((Entity)VerticalProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")));
          }
        }
      ));
    // Serves the combobox's list on demand by returning the generated script as an eval response.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Both event parameters are read here and passed on to getissueProjectData.
            String data = VerticalProperties_HtmlTemplateComponent.this.getissueProjectData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
            VerticalProperties_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
          }
        }
      ));
  }

  /**
   * Runs before rendering and tree building; both read "newIssue" and the projects field, so this
   * setup must come first.
   */
  protected void onEnter() {
    // Defaults "newIssue" to false because renderTemplate and doBuildComponentTree unbox it with
    // !, which would throw on a missing value.
    if (this.getTemplateParameters().get("newIssue") == null) {
      this.getTemplateParameters().put("newIssue", false);
    }
    {
      // Only projects where the current user may create issues are offered as move targets.
      this.projects = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.CREATE_ISSUE, CurrentUserResidence.getResident());
    }
  }

  /**
   * Writes the panel markup. A wrapper div with id "ivp" plus the issue holds a table: a project
   * row, a delimiter row, then one row per custom field. The "by" child and a deferred script
   * follow the table inside the same div.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // This element id is registered as the refresh target and is reused at the end to attach the
    // sidebar toolbar script to the same element.
    String id = ParameterUtil.getParameterString("ivp", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    this.setRefreshElementId(id);
    // When the framework renders the component hidden under this id, the rest of the markup is
    // skipped.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("ivp", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"fsi-properties\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"fsi-property\"><div class=\"fsi-property-label\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VerticalProperties.Project", builderContext);
    builderContext.append("</div></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"fsi-property\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Editable project combobox only when the project list size differs from 1 and the user
      // holds UPDATE_ISSUE; for example, 3 projects give a combobox, and exactly 1 project gives
      // the read-only div below. An empty list also takes this branch, because 0 differs from 1.
      if (QueryOperations.getSize(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projects) != 1 && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ISSUE, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        // Clickable label showing the current project name; its onclick hands the click to the
        // client-side regCC2 function.
        builderContext.append("<div class=\"regCC\" onclick=\"");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regCC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("\"><a");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("VerticalProperties.Project_{0}", builderContext, HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectName))));
        builderContext.append("\"");
        builderContext.append(" class=\"attribute\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectName));
        builderContext.append("</a></div>");
        builderContext.appendNewLine();
        // Registers the issue's current project as the issueProject input value under its full
        // labeled input name, so a submitted change can be read back in the change handler.
        Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueProject"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueProject"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueProject"))));
        builderContext.append("\"");
        // The _valueId attribute carries the current project's string form so the client combobox
        // can preselect it; local="true" is written with it.
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"");
        builderContext.append(" local=\"true\"");
        builderContext.append(">");
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // The full project list script is embedded here, HTML-escaped in a hidden div, so the
        // combobox has data without a Load round trip.
        builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getissueProjectData("", null)));
        builderContext.append("</div>");
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div class=\"attribute disabled\">");
        builderContext.append(HtmlStringUtil.html(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectName));
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td colspan=\"2\" class=\"fsi-property-delimiter\"></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // Each custom field the issue exposes to the current user gets its own table row;
    // doBuildComponentTree iterates the same list with the same skip rule.
    for (Entity customField : ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      {
        // Skips read-only fields whose value on this issue is null, so empty computed fields
        // produce no row; the same test appears in doBuildComponentTree and must match it.
        if (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType && ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(customField, "prototype")) == null) {
          continue;
        }
      }
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"fsi-property-label\">");
      // The row label is the field prototype's name presentation, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(customField, "prototype"))));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"fsi-property\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Only the first user-type field gets the IssueUserAvatar child; the flag makes every
        // later user-type field skip it.
        if (DnqUtils._instanceOf(customField, "UserProjectCustomField") && !(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).userFieldRendered)) {
          ((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).userFieldRendered = true;
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("userField", customField);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "IssueUserAvatar";
              // Reuses the avatar component from the previous render when one exists, and only
              // updates its parameters, so its state survives re-rendering.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueUserAvatar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssueUserAvatar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            // The avatar child is attached under its template name and built in place, so its
            // markup lands inside this table cell.
            childTemplateComponent.setRefName("IssueUserAvatar");
            {
              TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent_1 != null) {
                currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
          // The avatar image is written only when firstUser is set; its size is 16 pixels in both
          // the URL request and the width and height attributes.
          if (!(EntityOperations.equals(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).firstUser, null))) {
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).firstUser, "User")).getAvatarUrl(16, ((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).firstUser)));
            builderContext.append("\"");
            builderContext.append(" width=\"");
            builderContext.append(HtmlStringUtil.html(16));
            builderContext.append("\"");
            builderContext.append(" height=\"");
            builderContext.append(HtmlStringUtil.html(16));
            builderContext.append("\"");
            builderContext.append(" class=\"fsi-property-avatar\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
          }
        }
      }
      {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("cf", customField);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // The editor template depends on the field's type, so each row may embed a different
          // component class, created by name through TemplateComponent.create.
          String childTemplateName = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The ref name is "cfi" plus the field's type-dependent id, which keeps each field's
            // editor separate when old children are looked up for reuse.
            String childTemplateRefName = ParameterUtil.getParameterString("cfi", ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // Because the editor template is chosen at run time, its script dependencies are added
          // explicitly for each field.
          LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
          childTemplateComponent.setRefName("cfi");
          // The type-dependent id is stored as the call parameter, tying the editor instance to
          // its field.
          childTemplateComponent.setCallParam(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
          {
            TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent_2 != null) {
              currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // The "by" block, with showUpdated true, is shown only when "newIssue" is false.
    if (!((Boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("showUpdated", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "by";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ByProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ByProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("by");
        {
          TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent_1 != null) {
            currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the JavaScript content block and not into the div, and runs 100 ms
    // later so the div with the "ivp" id exists when the sidebar toolbar looks it up.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Wraps the panel element, found by the same "ivp" id, in a SidebarToolbar obtained through
    // ToolbarGuard.
    builderContext.append("ToolbarGuard.get(new charisma.smartui.SidebarToolbar(document.getElementById(\"");
    builderContext.append(ParameterUtil.getParameterString("ivp", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\")));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without output. The skip rule, the first-user-field flag and
   * the "newIssue" test are the same as in renderTemplate, so the children created here line up
   * with those looked up during rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    ((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).userFieldRendered = false;
    // Same field list and order as renderTemplate, so each "cfi" child found here matches the one
    // rendered there.
    for (Entity customField : ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      {
        // Must match the skip test in renderTemplate; otherwise editors would be built for rows
        // that are never rendered.
        if (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType && ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(customField, "prototype")) == null) {
          continue;
        }
      }
      {
        // Uses the same flag as renderTemplate; it was reset to false just above, so here too only
        // the first user-type field gets an avatar child.
        if (DnqUtils._instanceOf(customField, "UserProjectCustomField") && !(((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).userFieldRendered)) {
          ((VerticalProperties_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).userFieldRendered = true;
          {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("userField", customField);
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "IssueUserAvatar";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              // An avatar child left from an earlier pass is reused with fresh parameters and
              // registered again below.
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new IssueUserAvatar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              // Registers the avatar child under its template name, the key renderTemplate looks
              // up through getOldChildTemplateComponent.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new IssueUserAvatar_HtmlTemplateComponent(childTemplateParameters);
            }
            // Recurses so the avatar's own children are built as well.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
      {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("cf", customField);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getEditorTemplateName(customField);
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // Builds the same "cfi"-prefixed ref name as renderTemplate, so the editor can be
            // found again for reuse.
            String childTemplateRefName = ParameterUtil.getParameterString("cfi", ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
            if (childTemplateComponent == null) {
              childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = TemplateComponent.create(childTemplateName);
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("cfi");
          childTemplateComponent.setCallParam(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getTypeDependentId(customField));
          // The child is registered only when a current component exists; otherwise it is built
          // detached.
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    // Mirrors the "by" block in renderTemplate, with showUpdated true, and is built only when
    // "newIssue" is false.
    if (!((Boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("newIssue"))) {
      {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("showUpdated", true);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "by";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new ByProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new ByProperties_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * Returns a script that defines array a with one {text, id, empty} entry per project, then
   * passes a to the issueProject widget via cr.findGlobal(...).update(a). renderTemplate embeds it
   * escaped for the initial list, and the Load handler evaluates it on the client.
   */
  public String getissueProjectData(String prefix, Integer skip) {
    Iterable<Entity> records = this.projects;
    boolean remote = false;
    int step = 20;
    // Mutable int and boolean holders let the anonymous builder below update size, to, from and
    // exactSize.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // With from 0 and to equal to the full size, the window covers every project; for example, 3
    // projects give from 0 and to 3.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Entry text is the project name, falling back to IssueFolderImpl's null name when the
        // name is missing.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String,Entity>() {
          public String invoke(Entity project) {
            return PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // Starts from index from and stops after to entries or at the end of the records,
        // whichever comes first.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma is written before every entry except the first, so the array literal stays
          // valid for one entry or none.
          if (first == false) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Both text and id are escaped as JavaScript string literals, so quotes in project names
          // cannot end the string early.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the project's string form from the typeConvertManager bean, the same kind of
          // string value the combobox sends back on change.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain after the window, size is capped at to. Otherwise size is the exact
        // count: for 3 projects, from 0 plus count 3 gives 3, and exactSize becomes true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The script targets the issueProject widget of the current component by its widget id,
        // escaped as a string literal.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueProject"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
