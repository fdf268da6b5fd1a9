/*
 * Renders the work item type list for one project and handles clicks on its checkboxes.
 * renderTemplate writes a div with a table of every WorkItemType sorted by name. Each row has a
 * "use" checkbox whose p0 attribute carries the type as converted by "typeConvertManager"; the box
 * is checked when the settings' workItemTypes contain that type. The click handler reads the type
 * back as parameter 0, toggles the many-to-many link between settings and type, flushes the
 * session and requests a refresh, so renderTemplate draws the new state.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Project block of the time tracking settings: every work item type with a checkbox telling
 * whether the project ("settings" parameter, its TimeTrackingSettings) uses it. A click attaches
 * or detaches the type and redraws the list.
 */
public class ProjectWorkItemTypesList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in the controller and parent passed on. The map-only form names
   * the template "ProjectWorkItemTypesList" and has no parent.
   */
  public ProjectWorkItemTypesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectWorkItemTypesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectWorkItemTypesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectWorkItemTypesList", templateParameters);
  }

  protected void initEventHandlers() {
    // The clicked type comes as parameter 0 (p0 on the checkbox).
    addEventHandler(new TemplateEventHandler(getWidget("use").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The toggle completes before the refresh is queued, so the redrawn block reads the
        // updated links.
        toggle((Entity) (HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
        // Adds a refresh of this component to the response, which reruns renderTemplate for the
        // element id set there.
        Widget.addCommandResponseSafe(ProjectWorkItemTypesList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectWorkItemTypesList_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An "id" parameter overrides the default id built from the "pwitl" label. The same value
    // serves as the refresh target and, below, as the div id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pwitl"));
    // Set before the hidden check, so the refresh target is recorded even when nothing visible is
    // written.
    setRefreshElementId(id);
    // When the component renders hidden, nothing below runs and the settings are not read.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    Entity settings = getSettings();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pwitl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same base name used for the refresh id. Its result is escaped because it
    // goes inside an attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pwitl"))));
    builderContext.append("\" class=\"ttrack-admin__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Every WorkItemType is listed, not only the project's, sorted ascending by name. The
    // project's own set decides only which boxes are checked.
    for (Entity type : QueryOperations.query(QueryOperations.queryGetAll("WorkItemType"), "WorkItemType", new SortByProperty(null, "name", true))) {
      builderContext.appendIndent();
      builderContext.append("<tr><td>");
      // A type with no stored name shows WorkItemTypeImpl.getEmptyValue(). The text is escaped
      // before output.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue())));
      builderContext.append("</td><td class=\"align-center\"><input");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("use"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The click handler reads this value back as parameter 0, so the conversion here and the
      // Entity lookup there must agree.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(type)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id combines the "use" label with the type, so each row's checkbox gets its own id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("use"), (Object) type)));
      builderContext.append("\" class=\"jt-input\" type=\"checkbox\"");
      // Membership is queried once per row; for example, 5 types run 5 contains checks against the
      // same settings.
      if (QueryOperations.contains(AssociationSemantics.getToMany(settings, "workItemTypes"), type)) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/></td></tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private Entity getSettings() {
    return (Entity) getTemplateParameters().get("settings");
  }

  /**
   * Attaches the type to the project's settings, or detaches it when attached.
   */
  private void toggle(Entity type) {
    Entity settings = getSettings();
    // A missing type or missing settings makes the click a no-op, though the handler still
    // refreshes.
    if (EntityOperations.equals(type, null) || EntityOperations.equals(settings, null)) {
      return;
    }
    // Both branches name the reverse link "usages", so the type's side changes together with the
    // settings' side.
    if (QueryOperations.contains(AssociationSemantics.getToMany(settings, "workItemTypes"), type)) {
      UndirectedAssociationSemantics.removeManyToMany(settings, "workItemTypes", "usages", type);
    } else {
      UndirectedAssociationSemantics.createManyToMany(settings, "workItemTypes", "usages", type);
    }
    // Flushes the session so the link change is written before the refresh reads workItemTypes
    // again.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
