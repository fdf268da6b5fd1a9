/*
 * Renders and edits the assignees of the project entity held in template parameter "p": the groups
 * and individual users of the bundle behind that project's assignee field, shown in two
 * side-by-side tables and then a combined list of every assignee. Clickable links carry widget ref
 * paths, so clicks reach the handlers registered in initEventHandlers. Those handlers either
 * remove an entry directly or open the SelectGroupsDialog or SelectUserDialog child, whose
 * callbacks come from createOnGroupsSelected and createOnUserSelected. Each change is flushed by
 * an intermediate commit and followed by a refresh of this component. The template variable "odd",
 * reset per render and flipped by isOdd, stripes the table rows.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "EditProjectAssignees" template. It reads two template parameters:
 * "p", the project entity that every query and handler starts from, and "isNew", a Boolean that
 * onEnter defaults to false. It owns two child dialogs that are looked up by template name from
 * the click handlers.
 */
public class EditProjectAssignees_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructors pass a null action controller and take the template name from the
   * caller, which is the name the parent registers this child under.
   */
  public EditProjectAssignees_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectAssignees_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditProjectAssignees_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProjectAssignees_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level constructors use the fixed template name "EditProjectAssignees" and have neither a
   * parent nor an action controller.
   */
  public EditProjectAssignees_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProjectAssignees", templateParameters);
  }

  public EditProjectAssignees_HtmlTemplateComponent() {
    super(null, null, "EditProjectAssignees");
  }

  /**
   * Each clickable link that renderTemplate can emit gets a handler keyed by its widget's click
   * event name. Three add-group links and three add-user links exist because each empty or
   * non-empty state renders its own link; every variant needs a handler even though handlers of
   * the same kind behave identically.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("removeAssigneeGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Walks from the project's assignee field to its "bundle" and removes from the "groups"
        // association the entity sent as parameter 0, which is the value written into the link's
        // p0 attribute at render time by typeConvertManager.toString.
        DirectedAssociationSemantics.<Entity, Entity>removeToMany(AssociationSemantics.<Entity>getToOne(IssueAssigneeService.getAssigneeField((Entity) getTemplateParameters().get("p")), "bundle"), "groups", HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // Flushes the removal in the current transient session before the refresh is queued, so
        // that re-rendering the tables queries the updated bundle.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Queues a command that re-renders this whole component in the client, keyed by the
        // refresh element id set in renderTemplate.
        Widget.addCommandResponseSafe(EditProjectAssignees_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectAssignees_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("removeAssignee2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same path as the group removal, but it targets the bundle's "individuals" association
        // and uses the user entity carried in the row's p0 attribute.
        DirectedAssociationSemantics.<Entity, Entity>removeToMany(AssociationSemantics.<Entity>getToOne(IssueAssigneeService.getAssigneeField((Entity) getTemplateParameters().get("p")), "bundle"), "individuals", HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(EditProjectAssignees_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectAssignees_HtmlTemplateComponent.this));
      }
    }));
    // Opens the group picker with the project's current assignee groups as the preselected set.
    // The child must already be registered as "SelectGroupsDialog" by doBuildComponentTree or
    // renderTemplate, otherwise the map lookup yields null and the call fails.
    addEventHandler(new TemplateEventHandler(getWidget("addAssigneeGroup1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectGroupsDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditProjectAssignees_HtmlTemplateComponent.this).get("SelectGroupsDialog")).showDlg(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) getTemplateParameters().get("p"))));
      }
    }));
    // Identical to the addAssigneeGroup1 handler; this link appears in the left column when the
    // project has individual assignees but no groups.
    addEventHandler(new TemplateEventHandler(getWidget("addAssigneeGroup2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectGroupsDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditProjectAssignees_HtmlTemplateComponent.this).get("SelectGroupsDialog")).showDlg(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) getTemplateParameters().get("p"))));
      }
    }));
    // Identical again; this link sits above the groups table when at least one group exists.
    addEventHandler(new TemplateEventHandler(getWidget("addAssigneeGroup3").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectGroupsDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditProjectAssignees_HtmlTemplateComponent.this).get("SelectGroupsDialog")).showDlg(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) getTemplateParameters().get("p"))));
      }
    }));
    // Opens the user picker with no arguments; the chosen user reaches createOnUserSelected's
    // callback, which was handed to the dialog as "onUserSelected" during rendering.
    addEventHandler(new TemplateEventHandler(getWidget("addAssignee1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectUserDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditProjectAssignees_HtmlTemplateComponent.this).get("SelectUserDialog")).showDlg();
      }
    }));
    // Same as addAssignee1; rendered in the right column when there are groups but no individual
    // assignees.
    addEventHandler(new TemplateEventHandler(getWidget("addAssignee2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectUserDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditProjectAssignees_HtmlTemplateComponent.this).get("SelectUserDialog")).showDlg();
      }
    }));
    // Same as addAssignee1; rendered above the individual assignees table when it has rows.
    addEventHandler(new TemplateEventHandler(getWidget("addAssignee3").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectUserDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditProjectAssignees_HtmlTemplateComponent.this).get("SelectUserDialog")).showDlg();
      }
    }));
    // Exposes createOnUserSelected as a method-call event. The returned callback is discarded
    // here, so the call only builds a new closure inside the executor's transaction.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnUserSelected")) {
      public void handle() {
        createOnUserSelected();
      }
    });
    // Method-call event for createOnGroupsSelected; as above, the closure it builds is not kept.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnGroupsSelected")) {
      public void handle() {
        createOnGroupsSelected();
      }
    });
    // Method-call event for isOdd. Calling it flips the shared "odd" variable, which shifts the
    // stripe parity of any rows rendered afterwards in the same pass.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      public void handle() {
        isOdd();
      }
    });
  }

  /**
   * createOnUserSelected, createOnGroupsSelected and isOdd all read this executor to decide
   * whether they join the thread's session or open their own transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Resets the stripe flag to true before each render. Because isOdd flips before returning, the
   * first row of a render gets false and carries no "odd" class.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  /**
   * Defaults "isNew" to false so that the Boolean cast and unboxing in renderTemplate never meets
   * null, which would throw a NullPointerException.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("isNew") == null) {
      this.getTemplateParameters().put("isNew", false);
    }
  }

  /**
   * Writes the panel as indented HTML through builderContext and then builds the two dialog
   * children inside it. Assignee groups, individual assignees and sorted assignees are queried
   * afresh from "p" at every use rather than cached, so counts and rows reflect the store at the
   * moment each fragment is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from ParameterUtil given the labeled input name; storing it as the
    // refresh id lets HtmlTemplate.refresh in the handlers target this panel.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssignees")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before any markup or child dialog is
    // produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute holds this component's ref path for the named widget. The same pattern
    // marks every clickable link below, which is how a click is matched to the handler for that
    // widget name in initEventHandlers.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectAssignees"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it is placed in the quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectAssignees"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Chooses the fully empty state only when both the groups and the individual assignees are
    // empty. For example, 0 groups and 2 users take the else branch, where the left column shows
    // "No groups of assignees." and the right column lists the 2 users.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) && QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", IssueAssigneeService.getIndividualAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Project has no assignees. You may ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAssigneeGroup1"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAssigneeGroup1"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">add group</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("or ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAssignee1"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAssignee1"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">add individual user</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" as project assignees.");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      // The "new project" note is shown only in the fully empty state; once any assignee exists it
      // disappears even when isNew is true.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isNew")) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"iNote\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<p>New project has been created. It is necessary to define assignees and other options.</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Two floated columns of 49% each, the second with a 2% left margin, fill exactly 100% of
      // the width; the full list below clears the floats.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"width: 49%;float: left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The left column either shows an empty message with the addAssigneeGroup2 link or the
      // addAssigneeGroup3 link followed by the groups table. Both links open the same dialog.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))))) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"info\">No groups of assignees.</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAssigneeGroup2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAssigneeGroup2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add/remove groups</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAssigneeGroup3"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAssigneeGroup3"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add/remove groups</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Column widths 60/20/20 match the three header cells: group name, user count and the
        // remove link.
        builderContext.append("<col width=\"60%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"20%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"20%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Assignees Group ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The total is a fresh size query over the same groups the loop below iterates; the number
        // is escaped before it is written.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
        builderContext.append(" total)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th class=\"align-center\">Users in Group</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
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
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // One row per assignee group. Each row calls isOdd once, so rows alternate between no
        // class and "odd", starting with no class on the first row of the render.
        for (Entity g : new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"");
          // isOdd is called on the current template component, not on this, so the toggle lands on
          // whichever component the builder is rendering.
          if (((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" class=\"jt-action\"");
          builderContext.append(" href=\"");
          // Links to the EditGroup template with the group's name as the "name" query parameter,
          // converted via the typeConvertManager bean; the whole URL is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"align-center\">");
          // Counts the group's members through the persistent UserGroup class instance for g.
          builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).getUsers(g))));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"align-center\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeAssigneeGroup"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 carries g serialized by typeConvertManager; the removeAssigneeGroup handler reads
          // it back as parameter 0 typed Entity, so the two conversions must stay symmetric.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(g)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The row entity is passed to checkId with the widget name because every row emits a
          // link for the same removeAssigneeGroup widget.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeAssigneeGroup"), g)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
          builderContext.appendNewLine();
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
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"width: 49%;float: left;margin-left: 2%\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The right column mirrors the left: an empty message with addAssignee2, or addAssignee3 and
      // a two-column table of users.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", IssueAssigneeService.getIndividualAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))))) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"info\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("No individual assignees. ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAssignee2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAssignee2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add assignee</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAssignee3"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAssignee3"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add individual assignee</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col width=\"80%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"20%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("User name");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(IssueAssigneeService.getIndividualAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
        builderContext.append(" total)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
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
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // One row per individual assignee. The stripe toggle continues from the groups table, so
        // parity depends on how many group rows came before.
        for (Entity u : new StaticTypedIterableDecorator("User", IssueAssigneeService.getIndividualAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"");
          if (((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // Shows the user's visible name from the persistent User class instance, escaped for
          // HTML.
          builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeAssignee2"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 holds the user serialized by typeConvertManager; removeAssignee2 decodes it as
          // parameter 0 and removes that user from the bundle's "individuals".
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeAssignee2"), u)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
          builderContext.appendNewLine();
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
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // This table lists the users of the assignee field's bundle
      // (the individual assignees and the members of the assignee groups).
      if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("User", IssueAssigneeService.getSortedAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))))) {
        builderContext.appendIndent();
        // clear: left places this table below both floated columns instead of beside them.
        builderContext.append("<table style=\"clear: left\" class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<caption>Full assignees list</caption>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<thead>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Project Assignees");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The header total is its own size query over getSortedAssignees, separate from the loop
        // below.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(IssueAssigneeService.getSortedAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))));
        builderContext.append(" total)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Assigned by</th>");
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
        builderContext.append("<tbody>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // u is final because the anonymous filters below capture it. Stripes continue the same
        // sequence: starting at true, 3 group rows and 2 individual rows use five toggles, so the
        // first row here gets the sixth value, true, and is marked "odd".
        for (final Entity u : IssueAssigneeService.getSortedAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))) {
          builderContext.appendIndent();
          builderContext.append("<tr class=\"");
          if (((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Filters the project's assignee groups to those whose users contain u and writes each
          // as an EditGroup link, so the cell names every group through which u is assigned.
          for (final Entity sGroup : Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it), u);
            }
          }))
          {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(sGroup, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(sGroup, "name", String.class, "All Users")));
            builderContext.append("</a>");
            // Writes a comma after every matching group except the last, comparing with
            // EntityOperations.equals against the last element of the same filter, re-run for each
            // group. For a user in groups A and B the cell reads "A, B".
            if (!(EntityOperations.equals(sGroup, QueryOperations.getLast(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it), u);
              }
            }))))) {
              builderContext.appendIndent();
              builderContext.append(", ");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
          // Adds the individual marker when u is also among the individual assignees.
          if (QueryOperations.contains(new StaticTypedIterableDecorator("User", IssueAssigneeService.getIndividualAssignees((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), u)) {
            // The marker gets a leading comma only if at least one group was listed. A user in
            // group A who is also individual reads "A, Individual assignee"; a user with no group
            // reads just "Individual assignee".
            if (!(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it), u);
              }
            })))) {
              builderContext.appendIndent();
              builderContext.append(", ");
              builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            builderContext.append("<em>Individual assignee</em>");
            builderContext.appendNewLine();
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
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
      }
    }
    // The group dialog receives the selection callback and the current groups as "selected", so it
    // opens with the stored groups already chosen.
    final Map<String, Object> groupDialogParameters = new StringHashMap<Object>();
    groupDialogParameters.put("onGroupSelected", ((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnGroupsSelected());
    groupDialogParameters.put("selected", new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))));
    final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent groupDialog;
    if (parentComponent != null) {
      String childTemplateName = "SelectGroupsDialog";
      // Reuses the child of the same name from the previous tree and only replaces its parameters,
      // so dialog state kept on the component survives re-renders; a new one is created only when
      // none exists.
      groupDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (groupDialog == null) {
        groupDialog = new SelectGroupsDialog_HtmlTemplateComponent(parentComponent, childTemplateName, groupDialogParameters);
      } else {
        groupDialog.setTemplateParameters(groupDialogParameters);
      }
    } else {
      // Without a current component the dialog is built standalone with the default constructor
      // and given the same parameters.
      groupDialog = new SelectGroupsDialog_HtmlTemplateComponent();
      groupDialog.setTemplateParameters(groupDialogParameters);
    }
    groupDialog.setRefName("SelectGroupsDialog");
    TemplateComponent currentGroupDialogParent = builderContext.getCurrentTemplateComponent();
    if (currentGroupDialogParent != null) {
      // Registers the dialog under its template name, which in the parent branch is
      // "SelectGroupsDialog", the key the add-group click handlers look up.
      currentGroupDialogParent.addChildTemplateComponent(groupDialog.getTemplateName(), groupDialog);
    }
    new AbstractWrapper(groupDialog) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // Renders the dialog's markup inside the open jt-panel-content div, so it must run before the
    // closing tags at the end of the method.
    buildTemplateComponent(groupDialog, builderContext);
    final Map<String, Object> userDialogParameters = new StringHashMap<Object>();
    // The user dialog gets only the "onUserSelected" callback and no preselection.
    userDialogParameters.put("onUserSelected", ((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnUserSelected());
    final TemplateComponent userParentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent userDialog;
    if (userParentComponent != null) {
      String childTemplateName = "SelectUserDialog";
      // Same reuse rule as the group dialog: an existing "SelectUserDialog" child keeps its
      // instance and receives new parameters.
      userDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (userDialog == null) {
        userDialog = new SelectUserDialog_HtmlTemplateComponent(userParentComponent, childTemplateName, userDialogParameters);
      } else {
        userDialog.setTemplateParameters(userDialogParameters);
      }
    } else {
      userDialog = new SelectUserDialog_HtmlTemplateComponent();
      userDialog.setTemplateParameters(userDialogParameters);
    }
    userDialog.setRefName("SelectUserDialog");
    TemplateComponent currentUserDialogParent = builderContext.getCurrentTemplateComponent();
    if (currentUserDialogParent != null) {
      // Registration under "SelectUserDialog" is what the addAssignee handlers rely on for their
      // lookup.
      currentUserDialogParent.addChildTemplateComponent(userDialog.getTemplateName(), userDialog);
    }
    new AbstractWrapper(userDialog) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    buildTemplateComponent(userDialog, builderContext);
    // The two decreaseIndent calls undo the increases made after opening the jt-panel div and the
    // jt-panel-content div, and the two closing tags close them in reverse order.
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
   * Creates or reuses the same two dialog children with the same parameters as renderTemplate,
   * registers them on the current component and builds their component trees, writing no markup.
   * Unlike renderTemplate, with no current component it constructs the dialogs directly from the
   * parameter maps and registers nothing.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> groupDialogParameters = new StringHashMap<Object>();
    groupDialogParameters.put("onGroupSelected", ((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnGroupsSelected());
    groupDialogParameters.put("selected", new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))));
    final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent groupDialog;
    if (parentComponent != null) {
      String childTemplateName = "SelectGroupsDialog";
      groupDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (groupDialog != null) {
        groupDialog.setTemplateParameters(groupDialogParameters);
      } else {
        groupDialog = new SelectGroupsDialog_HtmlTemplateComponent(parentComponent, childTemplateName, groupDialogParameters);
      }
      parentComponent.addChildTemplateComponent(groupDialog.getTemplateName(), groupDialog);
    } else {
      groupDialog = new SelectGroupsDialog_HtmlTemplateComponent(groupDialogParameters);
    }
    // Recurses into the group dialog so its own children and handlers are set up before any click
    // on this panel is processed.
    buildComponentTree(groupDialog, builderContext);
    final Map<String, Object> userDialogParameters = new StringHashMap<Object>();
    userDialogParameters.put("onUserSelected", ((EditProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnUserSelected());
    final TemplateComponent userParentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent userDialog;
    if (userParentComponent != null) {
      String childTemplateName = "SelectUserDialog";
      userDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (userDialog != null) {
        userDialog.setTemplateParameters(userDialogParameters);
      } else {
        userDialog = new SelectUserDialog_HtmlTemplateComponent(userParentComponent, childTemplateName, userDialogParameters);
      }
      userParentComponent.addChildTemplateComponent(userDialog.getTemplateName(), userDialog);
    } else {
      userDialog = new SelectUserDialog_HtmlTemplateComponent(userDialogParameters);
    }
    // Builds the user dialog's subtree the same way.
    buildComponentTree(userDialog, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the callback passed to the user dialog as "onUserSelected". If the thread already has
   * the executor's session, the body runs inline; otherwise prolog opens a session, start begins
   * work and epilog closes it in the finally block. That wrapping covers only building the
   * closure; the closure itself runs later, in whatever session is current when the dialog invokes
   * it.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnUserSelected() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Joining is decided by identity: the thread session must be the very session the executor
    // owns, not merely non-null.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity u) {
          // Adds the chosen user to the project's individual assignees through
          // IssueAssigneeService, then commits and refreshes like the remove handlers.
          IssueAssigneeService.addIndividualAssignee((Entity) getTemplateParameters().get("p"), u);
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditProjectAssignees_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectAssignees_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only when prolog was called here, so a joined session is never closed by this
      // method.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the callback passed to the group dialog as "onGroupSelected", wrapped in the same
   * join-or-open transaction logic as createOnUserSelected.
   */
  public _FunctionTypes._void_P1_E0<? super Iterable<Entity>> createOnGroupsSelected() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Iterable<Entity>>() {
        public void invoke(Iterable<Entity> ug) {
          // Rewrites the groups only when the two disjunctions of the selection and the current
          // groups are not both empty, which holds exactly when the two differ as sets. Current
          // {A, B} with selection {B, C} triggers a rewrite; a selection equal to {A, B} skips it.
          if (!(QueryOperations.isEmpty(Sequence.fromIterable(ug).disjunction(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) getTemplateParameters().get("p"))))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", IssueAssigneeService.getAssigneeGroups((Entity) getTemplateParameters().get("p")))).disjunction(Sequence.fromIterable(ug))))) {
            // Clears the bundle's "groups" association, then passes each selected group to
            // IssueAssigneeService.addAssigneeGroup, so the stored groups are rebuilt from the
            // selection rather than patched. An empty selection that differs from the stored
            // groups leaves the association cleared.
            DirectedAssociationSemantics.clearToMany(AssociationSemantics.<Entity>getToOne(IssueAssigneeService.getAssigneeField((Entity) getTemplateParameters().get("p")), "bundle"), "groups");
            Sequence.fromIterable(ug).visitAll(new IVisitor<Entity>() {
              public void visit(Entity group) {
                IssueAssigneeService.addAssigneeGroup((Entity) getTemplateParameters().get("p"), group);
              }
            });
          }
          // The commit and the refresh run even when the selection matched and nothing was
          // rewritten, so the dialog's confirmation always re-renders the panel.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditProjectAssignees_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectAssignees_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips the "odd" template variable and returns its new value; the markup marks a row "odd" when
   * it gets true. It depends on initTemplateVariables having stored a Boolean, because a missing
   * value makes the cast-and-negate throw a NullPointerException, which then goes through the
   * exception handling below.
   */
  public Boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Reading, negating and storing in one step keeps a single shared flag across all three
      // tables of a render instead of per-table counters.
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Static factory a parent template uses to obtain this component. With a current component it
   * reuses the old child registered under templateName or creates one with that parent; otherwise
   * it creates a root instance named "EditProjectAssignees". In every branch the given parameters
   * replace any previous ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditProjectAssignees_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditProjectAssignees_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
