/*
 * Renders a panel that lists the group memberships of the user entity passed as template parameter
 * "u". It also offers, to callers with UPDATE access on that user, a link that opens a child
 * group-selection dialog, plus an "Unassign" link on each removable row. initEventHandlers wires
 * the click events to opening the dialog and removing a single group; both are guarded by the same
 * UPDATE check. The dialog receives the callback built by onGroupsSelected, which compares the
 * chosen groups with the current ones, applies the difference, commits and refreshes this panel.
 * doBuildComponentTree and renderTemplate test the same conditions, so the dialog child is
 * registered under "SelectGroupsDialog" in both passes. Row striping depends on the "odd" template
 * variable, which initTemplateVariables seeds and each isOdd call flips.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.project2.SelectGroupsDialog_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The user entity is never cached; every handler, guard and render step reads it again from
 * template parameter "u" and wraps it with DnqUtils.getPersistentClassInstance as a "User".
 */
public class EditUserGroups_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent they pass on; the two
   * that take no name fix the template name to "EditUserGroups".
   */
  public EditUserGroups_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditUserGroups_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent(final TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserGroups", templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent() {
    super(null, null, "EditUserGroups");
  }

  /**
   * Each click handler pairs an action with a guard function; the guard checks UPDATE access on
   * "u", the same test renderTemplate uses to decide whether the links are written at all.
   */
  protected void initEventHandlers() {
    // Looks up the child registered as "SelectGroupsDialog" and opens it with the user's groups
    // excluding the all-users group. That child exists only when renderTemplate or
    // doBuildComponentTree created it, and both do so only under the same UPDATE check as the
    // guard.
    addEventHandler(new TemplateEventHandler(this.getWidget("addUserToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectGroupsDialog_HtmlTemplateComponent) (TemplateComponent.getChildrenTemplateComponents(EditUserGroups_HtmlTemplateComponent.this)).get("SelectGroupsDialog")).showDlg(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).getUserGroupsExcludingAllUsersGroup((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")));


      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));

      }
    }));

    // The group to remove arrives as positional parameter 0, decoded as an Entity from the p0
    // attribute that renderTemplate writes on each "Unassign" link.
    addEventHandler(new TemplateEventHandler(this.getWidget("removeUserFromGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).removeGroup(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), (Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));
        // The removal is committed in the current session before the refresh command is queued, so
        // the re-rendered table reads the changed membership.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(EditUserGroups_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserGroups_HtmlTemplateComponent.this));

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));

      }
    }));

    // These two handlers expose onGroupsSelected and isOdd as callable event paths under the
    // "methodCall_" names.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onGroupsSelected")) {
      public void handle() {
        onGroupsSelected();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        isOdd();
      }
    });
  }

  /**
   * onGroupsSelected and isOdd route through this executor; each of them skips its own prolog and
   * epilog when the thread's session already is the executor's session.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * isOdd flips the value before returning it, so starting from true the rows get false, true,
   * false and so on: the first row has no class, the second gets class="odd", the third none.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The id comes from the labeled name "editUserGroupsPanel" and is stored as the refresh
    // target, so HtmlTemplate.refresh re-renders this outer div. If tryRenderHidden returns true,
    // nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserGroupsPanel")});

    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserGroupsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserGroupsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Three cases are handled. With no stored groups and UPDATE access, an info paragraph shows
    // "Add to groups." plus the dialog. With groups and UPDATE access, the else-if branch shows
    // the combined add/remove link plus the dialog. Without UPDATE access, neither a link nor a
    // dialog is rendered, but the table below is still shown.
    if ((QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "groups")))) && (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      builderContext.appendIndent();

      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();


      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"actionUnderTable\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");


      builderContext.append("Add to groups");


      builderContext.append("</a>");
      builderContext.append(".");

      {
        // The dialog gets the callback from onGroupsSelected under the key "onGroupSelected"; a
        // fresh callback is built on every render.
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onGroupsSelected());


        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectGroupsDialog";
          // A child built under this name in the previous pass is reused and only gets the new
          // parameters; otherwise a new one is created with this component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {


            childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {


          // Without a current component the dialog is created parentless, and the step below does
          // not register it anywhere.
          childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("SelectGroupsDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // In the branch with a current component, the child was fetched or created as
          // "SelectGroupsDialog". Registering it here is what lets the add-click handler find it
          // by that name.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }


        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
      builderContext.appendIndent();


      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"actionUnderTable\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");


      builderContext.append("Add to groups / remove from groups");


      builderContext.append("</a>");
      builderContext.appendNewLine();
      {
        // Same dialog setup as in the empty-groups branch, so either branch leaves exactly one
        // registered "SelectGroupsDialog" child.
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onGroupsSelected());


        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectGroupsDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {


            childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {


          childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("SelectGroupsDialog");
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
      }
    }
    builderContext.appendIndent();



    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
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

    builderContext.append("Group name ");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<span class=\"light\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("(");


    // The total is the size of the stored "groups" association plus one; for example 2 stored
    // groups shows "(3 total)". The rows below come from getUserGroups rather than that
    // association, and they can include the all-users group.
    builderContext.append(HtmlStringUtil.html(AssociationSemantics.getToManySize(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "groups") + 1L));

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

    builderContext.append("<th>Group description</th>");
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

    {
      // Each row calls isOdd, which changes the "odd" template variable; rendering the rows out of
      // order or twice would shift the striping.
      for (Entity g : ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).getUserGroups((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
        builderContext.appendIndent();

        builderContext.append("<tr");
        if (((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {

          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link targets the "EditGroup" template with the group name as the "name" query
        // parameter. The parameter is converted by the "typeConvertManager" bean, and the whole
        // URI is HTML-escaped as an attribute value.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();

        builderContext.append("<span class=\"light\"> (");
        // The count shows every user that UserGroupImpl.getUsers returns for this group, not only
        // the user being edited.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).getUsers(g))));
        builderContext.append(" users)</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();

        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();

        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        // The description is escaped like the name; a group may have none, since no fallback value
        // is passed.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(g, "description", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();

        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();

        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();


        {
          // Groups flagged allUsersGroup get a blank cell instead of an "Unassign" link, so that
          // membership can't be removed from this panel.
          if (!(PrimitiveAssociationSemantics.get(g, "allUsersGroup", Boolean.class, null))) {
            builderContext.appendIndent();


            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeUserFromGroup"));
            builderContext.append("\"");

            // p0 carries the group as the type converter's string form; the remove handler turns
            // it back into an Entity through HtmlComponentUtil.getParameter(0, Entity.class).
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(g)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeUserFromGroup"), g)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\"");
            builderContext.append(">");


            builderContext.append("Unassign");


            builderContext.append("</a>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();


            builderContext.append("&nbsp;");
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
      }
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();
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
   * Builds the component tree ahead of rendering under the same conditions as renderTemplate, so
   * the dialog child exists for the add-click handler. It differs from the render pass in two
   * ways: the parentless case uses the constructor that takes parameters, and it recurses with
   * buildComponentTree rather than buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if ((QueryOperations.isEmpty(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "groups")))) && (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onGroupsSelected());


        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectGroupsDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {


            childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {


          childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onGroupsSelected());


        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectGroupsDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {


            childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {


          childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Nothing is populated here; every change goes through the click handlers or the dialog
   * callback.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Only the creation of the callback runs inside this transaction wrapper; the callback's body
   * runs later and commits through DnqUtils.getCurrentTransientSession. When the thread already
   * holds the executor's session, no prolog, start or epilog happens. Otherwise prolog opens a
   * session that epilog closes in finally, and any failure goes to handleException and is replaced
   * by DoNothingException.
   */
  public _FunctionTypes._void_P1_E0<? super Iterable<Entity>> onGroupsSelected() {
    ITransactionExecutor $exec$8 = executor;

    TransientStoreSession $tran$8 = $exec$8.getThreadSession();
    boolean $useExec$8 = true;
    if ($tran$8 != null && $tran$8 == $exec$8.getSession()) {
      $useExec$8 = false;
    } else {
      $tran$8 = $exec$8.prolog();
    }

    try {
      if ($useExec$8) {
        $exec$8.start();
      }
      return new _FunctionTypes._void_P1_E0<Iterable<Entity>>() {
        public void invoke(final Iterable<Entity> groups) {
          // toRemove is current minus chosen and toAdd is chosen minus current, both ignoring the
          // all-users group. For example, current {A, B} and chosen {B, C} adds C, removes A and
          // leaves B alone; choosing nothing removes every group except the all-users group.
          Iterable<Entity> toRemove = QueryOperations.exclude(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).getUserGroupsExcludingAllUsersGroup((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), groups);
          Iterable<Entity> toAdd = QueryOperations.exclude(groups, ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).getUserGroupsExcludingAllUsersGroup((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")));
          // Additions are applied before removals; a group in both the current and the chosen set
          // is in neither list and is left untouched.
          for (Entity g : Sequence.fromIterable(toAdd)) {
            ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).addGroup(g, (Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));
          }
          for (Entity g : Sequence.fromIterable(toRemove)) {
            ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).removeGroup(g, (Entity) EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));
          }
          // Commits within the current session before refreshing, as the single-removal handler
          // does, so the refreshed table and counts show the new memberships.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditUserGroups_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserGroups_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if ($useExec$8) {
        $exec$8.handleException(ex);
        throw new DoNothingException();
      } else {
        // Inside an outer transaction the exception propagates to its owner; checked exceptions
        // are wrapped in a RuntimeException because this method declares none.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if ($useExec$8) {
        $exec$8.epilog($tran$8);
      }
    }
  }

  /**
   * Flips the "odd" template variable and returns its new value, so every call, including the one
   * through the "methodCall_isOdd" event, advances the striping. It requires initTemplateVariables
   * to have stored a Boolean under "odd" first.
   */
  public boolean isOdd() {
    ITransactionExecutor $exec$9 = executor;

    TransientStoreSession $tran$9 = $exec$9.getThreadSession();
    boolean $useExec$9 = true;
    if ($tran$9 != null && $tran$9 == $exec$9.getSession()) {
      $useExec$9 = false;
    } else {
      $tran$9 = $exec$9.prolog();
    }

    try {
      if ($useExec$9) {
        $exec$9.start();
      }
      {
        getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));

        return ((Boolean) getTemplateVariables().get("odd"));
      }
    } catch (Throwable ex) {
      if ($useExec$9) {
        $exec$9.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if ($useExec$9) {
        $exec$9.epilog($tran$9);
      }
    }
  }

  /**
   * Reuses a child already built under templateName by the current component, or creates a new one
   * with that component as parent. With no current component it creates a default-named one. The
   * given parameters replace the component's parameters in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditUserGroups_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditUserGroups_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
