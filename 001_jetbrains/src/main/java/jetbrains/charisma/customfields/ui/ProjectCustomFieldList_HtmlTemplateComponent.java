/*
 * Renders a panel that lists a project's custom fields as a drag-sortable list, and persists the
 * order the user sets or resets. Before each render, the before-render handler loads the project's
 * sorted fields into projectFields and computes noPermissions. renderTemplate and
 * doBuildComponentTree both read that shared state, so it must run first. For every field, both
 * methods create or reuse one child entry component: a read-only entry when noPermissions is set,
 * otherwise an editable entry with detach and replace callbacks. onEnter registers a listener for
 * ProjectCustomField entity events that queues a refresh of this panel, and onDestroy unregisters
 * it.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the project custom field panel; its template parameters must hold a
 * "project" entity, and may hold "onDetachDlg" and "onReplaceDlg" callbacks that are forwarded to
 * editable entries.
 */
public class ProjectCustomFieldList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set to a fixed key in initTemplateProperties; the rendering and event code below never reads
   * it.
   */
  private String detachFieldKey;
  /**
   * Sorted fields of the project, recomputed in the before-render handler and read by
   * renderTemplate, doBuildComponentTree and resetToDefaultOrder; it holds whatever the most
   * recent before-render pass produced.
   */
  private Iterable<Entity> projectFields;
  /**
   * Kept so that onDestroy can remove exactly the listener instance that onEnter registered.
   */
  private EntityAdapter projectCFListener;
  /**
   * True only when the current user lacks both the application admin permission and update access
   * to the project; when set, each field row uses the read-only entry.
   */
  private boolean noPermissions;
  /**
   * Child constructor: no action controller is passed, so events are expected to route through the
   * parent component.
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Root constructor with an explicit action controller and no parent component.
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone constructors with neither controller nor parent; they fix the template name to
   * "ProjectCustomFieldList".
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldList", templateParameters);
  }
  public ProjectCustomFieldList_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldList");
  }
  /**
   * Wires the before-render computation, the reorder event from the sortable list, and the
   * reset-order method-call event.
   */
  protected void initEventHandlers() {
    // Runs before each render and before doBuildComponentTree uses projectFields and
    // noPermissions; both fields depend on the current user and project, so they are recomputed
    // every time rather than cached.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        projectFields = ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("project"), "Project")).getSortedFields((Entity)getTemplateParameters().get("project"));
        // Both checks must fail for noPermissions to be true; for example, a project updater
        // without the app admin permission gets false and therefore editable entries.
        noPermissions = !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) && !((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("project"), "Project")).isAccessible(Operation.UPDATE, (Entity)getTemplateParameters().get("project"));
      }
    };
    // Fires when the client reports a new order for the "customFieldsOrder" sortable list.
    this.addEventHandler(new TemplateEventHandler(getWidget("customFieldsOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Ordinals are assigned densely from zero in the posted order, so any earlier gaps or
        // duplicate ordinals disappear.
        int i = 0;
        // Marks the project as manually sorted before the new ordinals are written.
        PrimitiveAssociationSemantics.set((Entity)getTemplateParameters().get("project"), "fieldsSorted", Boolean.valueOf(true), Boolean.class);
        // Entities arrive in the order the client posted them; for example, a posted order C, A, B
        // gives C ordinal 0, A ordinal 1 and B ordinal 2.
        for (Entity f : ListSequence.fromList(ControllerOperations.getLabeledInputValues(ProjectCustomFieldList_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("customFieldsOrder")).getWidgetId(), Entity.class, true))) {
          PrimitiveAssociationSemantics.set(f, "ordinal", Integer.valueOf(i++), Integer.class);
        }
        // Persists the new ordinals at once. Unlike resetToDefaultOrder, this path queues no
        // refresh response.
        DnqUtils.getCurrentTransientSession().flush();
      }
    }));
    // Bound to the event path of the "Reset to default order" link that renderTemplate emits in
    // the non-empty branch.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_resetToDefaultOrder")) {
      public void handle() {
        resetToDefaultOrder();
      }
    });
  }
  /**
   * Assigns the fixed key string once, when template properties are initialised.
   */
  protected void initTemplateProperties() {
    this.detachFieldKey = "detach-custom-field";
  }
  /**
   * Registers the listener when the component becomes active; it must be paired with the removal
   * in onDestroy.
   */
  protected void onEnter() {
    this.projectCFListener = new EntityAdapter<Entity>() {
      // Handles removal of a ProjectCustomField. If this panel's project itself is gone, a refresh
      // is queued so the panel can show its "project is removed" note.
      public void removedAsync(Entity removed) {
        if (EntityOperations.isRemoved((Entity)getTemplateParameters().get("project"))) {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
        // If the removed field's own project is already removed, there is nothing further to
        // compare, so the method stops here.
        if (EntityOperations.isRemoved(AssociationSemantics.getToOne(removed, "project"))) {
          return;
        }
        // Refreshes only when the removed field belonged to this panel's project.
        if (EntityOperations.equals(AssociationSemantics.getToOne(removed, "project"), (Entity)getTemplateParameters().get("project"))) {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      }
      public void addedAsync(Entity added) {
        // Refreshes only for fields newly attached to this panel's project; additions to other
        // projects are ignored.
        if (EntityOperations.equals(AssociationSemantics.getToOne(added, "project"), (Entity)getTemplateParameters().get("project"))) {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      }
      public void updatedAsync(Entity old, Entity current) {
        // Any update to any ProjectCustomField refreshes this panel, whichever project owns it.
        Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("ProjectCustomField", this.projectCFListener);
  }
  protected void onDestroy() {
    // The removal sits in try so that super.onDestroy still runs in the finally block even if
    // unregistering throws.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("ProjectCustomField", this.projectCFListener);
    } finally {
      super.onDestroy();
    }
  }
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter, defaulting to the full labeled input name of
    // "projectCutomFields". The same id is registered as the refresh target and is reused for the
    // hidden-render check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method stops before writing any markup.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Opens the outer panel div; its cn attribute carries the ref path that ties the client
    // element back to this component.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectCutomFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Three exclusive states follow: the project is removed (note only), the project has no fields
    // (message plus attach link), or the project has fields (actions, header table and sortable
    // list).
    if (EntityOperations.isRemoved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Project_is_removed", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else if (QueryOperations.isEmpty(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "fields"))) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Project_has_no_custom_fields", builderContext);
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"table__action-before_row\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFirstCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFirstCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The attach link points to the ProjectCustomFieldMaster template, with the project passed
      // as a query parameter converted by the typeConvertManager bean.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Attach_Field", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Action row for the non-empty state; the reset link's handler is resolved through its cn
      // ref path, so its href does nothing on its own.
      builderContext.append("<div class=\"table__action-before_row\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetToDefaultOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetToDefaultOrder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"floatRight\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Reset_to_default_order", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Attach_Field2", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Header-only table; the rows themselves are rendered as list items below, so the list can
      // be sorted independently of the table.
      builderContext.append("<table");
      builderContext.append(" class=\"table sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The eight column widths add up to 100 percent: 1+17+11+15+13+13+17+13.
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"11%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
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
      // The header cells cover the eight columns as 2+1+1+1+1+2; Name and Empty Value each span
      // two columns.
      builderContext.append("<th colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Name", builderContext);
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"table__count\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList._drag_rows_to_reorder", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Field_Type", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Value_Bundle", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Can_be_empty", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Default_Value_s", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th colspan=\"2\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldList.Empty_Value", builderContext);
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Sortable list whose ref path "customFieldsOrder" matches the widget that the neworder
      // handler listens to.
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Hidden input named after the list's full labeled input name, so the list contributes a
      // form value under that name.
      builderContext.append("<input type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Iterates the projectFields computed by the before-render handler, read through the current
      // template component.
      for (Entity cf: ((ProjectCustomFieldList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectFields) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder_si"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The p0 attribute holds the field entity converted to a string, identifying the entity
        // behind each row.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id check includes the field, so each list item gets a distinct id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder_si"), cf)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The read-only entry uses ref name "es" and receives only the field; the editable entry
        // uses "e" and also receives the detach and replace callbacks.
        if (noPermissions) {
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("field", cf);
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name is derived from the ref name and the field, so the entry rendered
            // last time for the same field is found and reused.
            final String childTemplateName = ParameterUtil.getParameterString("es", cf);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              // A reused child keeps its state and only gets its parameters replaced with a fresh
              // map for this field.
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }

          } else {
            // Without a current component, a standalone entry is created with no controller,
            // parent or name.
            childTemplateComponent = new ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("es");
          // The call parameter records which field this child was built for.
          childTemplateComponent.setCallParam(cf);
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child under its template name so later lookups and events reach it.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Renders the child's markup inside the current list item.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        } else {
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("field", cf);
          // The callbacks are cast to three-argument and two-argument function types; a stored
          // value of any other type fails here with a ClassCastException.
          childTemplateParameters.put("onDetach", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDetachDlg"));
          childTemplateParameters.put("onReplace", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onReplaceDlg"));
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = ParameterUtil.getParameterString("e", cf);
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ProjectCustomFieldEntry_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }

          } else {
            // Standalone editable entry used when there is no current component, mirroring the
            // read-only case.
            childTemplateComponent = new ProjectCustomFieldEntry_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("e");
          childTemplateComponent.setCallParam(cf);
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        }
        // Closes the list item, undoing the indentation opened for it.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // Closes the inner content div and then the outer panel div; these run in all three states.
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
   * Builds the child component tree without writing markup, repeating the same conditions as
   * renderTemplate. Its removed and empty checks must stay in step with renderTemplate, or
   * children would be built for rows that are never rendered, or the reverse.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(EntityOperations.isRemoved((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")))) {
      if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "fields")))) {
        for (Entity cf: ((ProjectCustomFieldList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).projectFields) {
          // Chooses read-only or editable entries by the same noPermissions value that rendering
          // uses, so child types and names match between the tree and the markup.
          if (noPermissions) {
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("field", cf);
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              final String childTemplateName = ParameterUtil.getParameterString("es", cf);
              // Reuses the previous child for this field when one exists, refreshing its
              // parameters; otherwise it creates a new one.
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }

              // The child is registered with the current component, which is known to be non-null
              // on this branch.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // With no current component, the one-argument constructor creates a standalone
              // read-only entry.
              childTemplateComponent = new ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(childTemplateParameters);
            }
            // Recurses into the child so that its own subtree is built as well.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

          } else {
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            childTemplateParameters.put("field", cf);
            childTemplateParameters.put("onDetach", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDetachDlg"));
            childTemplateParameters.put("onReplace", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onReplaceDlg"));
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              final String childTemplateName = ParameterUtil.getParameterString("e", cf);
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new ProjectCustomFieldEntry_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }

              // Registers the editable child exactly as in the read-only branch.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new ProjectCustomFieldEntry_HtmlTemplateComponent(childTemplateParameters);
            }
            // Recurses into the editable child's own subtree.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

          }
        }
      }
    }

  }
  /**
   * Restores each field's ordinal from the ordinal of its "prototype" entity. It iterates the
   * projectFields from the most recent before-render pass and leaves the project's "fieldsSorted"
   * flag unchanged.
   */
  public void resetToDefaultOrder() {
    Sequence.fromIterable(projectFields).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Reads the prototype's ordinal with a null default and writes it to the field. For
        // example, if a field's prototype has ordinal 4, the field gets ordinal 4 whatever its
        // current position.
        PrimitiveAssociationSemantics.set(it, "ordinal", PrimitiveAssociationSemantics.<Integer>get(AssociationSemantics.getToOne(it, "prototype"), "ordinal", Integer.class, null), Integer.class);
      }
    });
    // Flushes before queuing the refresh, so the re-render sees the restored ordinals.
    DnqUtils.getCurrentTransientSession().flush();
    // Queues a refresh of this component so the client redraws the list in its restored order.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
