/*
 * Renders an administration panel that lists user groups as HTML through a TBuilderContext and
 * handles the panel's widget events. With no groups it writes a short notice, plus a create link
 * when the current user holds CREATE_USERGROUP. Otherwise it writes the create link under the same
 * check, then a five-column table with one row per group, then an embedded SelectUserDialog child
 * component. Row striping reads the "odd" template variable, which initTemplateVariables seeds and
 * isOdd flips once per row. The "addUserToGroup" click opens that dialog with the callback from
 * onUserSelected, which adds the chosen user to the group and refreshes the panel.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Groups_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor only forwards to TemplateComponent. A null first or second argument stands
   * for an absent action controller or parent component.
   */
  public Groups_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Groups_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Groups_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Groups_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two forms take no template name and fix it to "Groups", with neither controller nor
   * parent.
   */
  public Groups_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Groups", templateParameters);
  }

  public Groups_RootHtmlTemplateComponent() {
    super(null, null, "Groups");
  }

  /**
   * Registers four handlers. Two answer clicks on named widgets, and two expose onUserSelected and
   * isOdd as method-call events.
   */
  protected void initEventHandlers() {
    // Each rendered "Add User" link carries its group in a p0 attribute, and this handler reads
    // the group back as parameter 0.
    addEventHandler(new TemplateEventHandler(getWidget("addUserToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The child is looked up under "SelectUserDialog", so it must already have been registered
        // by renderTemplate or doBuildComponentTree. Both do this only when at least one group
        // exists, which is also the only case in which an Add User link is written.
        SelectUserDialog_HtmlTemplateComponent selectUserDialog = (SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectUserDialog");
        Entity ug = HtmlComponentUtil.getParameter(0, Entity.class);
        // onUserSelected runs now and returns a callback. The dialog is given that callback, and
        // it is called later with the user that was picked.
        selectUserDialog.showDlg(Groups_RootHtmlTemplateComponent.this.onUserSelected(ug));
      }
    }));
    // Clicking an autoJoin widget only shows a confirmation, with 1000 passed to showInfoMessage.
    // The handler writes nothing itself; each checkbox's addNewUser value goes through the
    // populator registered with its BoundValue.
    addEventHandler(new TemplateEventHandler(getWidget("autoJoin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Groups_RootHtmlTemplateComponent.this, "Changes have been saved.", 1000));
      }
    }));
    // The group arrives as the event parameter "__param__ug". The returned callback is discarded,
    // so this path only runs the transactional setup and cannot apply a selection.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUserSelected")) {
      public void handle() {
        Groups_RootHtmlTemplateComponent.this.onUserSelected(ControllerOperations.<Entity>getEventParameter("__param__ug", Entity.class));
      }
    });
    // The returned Boolean is discarded, but the call still flips the shared "odd" variable as a
    // side effect.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        Groups_RootHtmlTemplateComponent.this.isOdd();
      }
    });
  }

  /**
   * The executor created here is the one that onUserSelected and isOdd use to open and close their
   * own transactions.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {

  }

  /**
   * The variable is seeded true because isOdd flips it before returning. Row 1 therefore sees
   * false, row 2 sees true, row 3 sees false, and so on, so the second, fourth and later even rows
   * get class "odd".
   */
  protected void initTemplateVariables(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer div's id comes from the labeled input name "groupsPanel" and is recorded as this
    // component's refresh element. tryRenderHidden can end rendering here before any markup is
    // written.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsPanel")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the widget's reference path, and the id passes through checkId and
    // HTML escaping, the same as every other widget below.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">User Groups</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This query over all UserGroup entities decides which branch runs. The same query runs again
    // for the total in the header, and again in doBuildComponentTree, which must reach the same
    // verdict so that the dialog child exists exactly when it is rendered.
    if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll()))) {
      builderContext.appendIndent();
      builderContext.append("No groups. ");
      builderContext.appendNewLine();
      // The permission check passes the current resident user both as the receiver and as the
      // argument.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USERGROUP, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // This link uses the widget name "createNewGroup1", distinct from "createNewGroup2" in the
        // other branch, so the two links never share a ref path or id.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewGroup1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewGroup1"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // Both create links point at the "CreateGroup" template URI with an empty parameter
        // string.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateGroup", "")));
        builderContext.append("\">create new group</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("And you have no rights to create new one.");
        builderContext.appendNewLine();
      }
    } else {
      // The permission check is repeated in this branch; without the permission the link is left
      // out, but the table is still shown.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USERGROUP, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewGroup2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewGroup2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CreateGroup", "")));
        builderContext.append("\">Create new group</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // There are five col elements, one for each column: name, auto join (11%), description, user
      // count (10%) and actions (10%).
      builderContext.append("<col/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"11%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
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
      builderContext.append("Name <span class=\"light\">(");
      // The total is computed by a separate size query rather than by counting the loop's rows.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll()))));
      builderContext.append(" total)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header's "autoJoin" div has no extra key, while each row checkbox below passes the
      // group name to checkId, so the same widget name still yields distinct ids.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Auto Join<sup class=\"light\" style=\"font-size: 70%\">?</sup>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoinToolTip"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoinToolTip"))));
      builderContext.append("\"");
      // The tooltip div starts hidden, and its bid attribute holds the HTML component id of the
      // autoJoin header, which ties the tooltip to that header.
      builderContext.append(" class=\"tooltip\" bid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"))));
      builderContext.append("\" style=\"display: none\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"tooltip-text\">Newly registered users will be automatically added to the group</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"gr-description\">Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Users</th>");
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
      // Groups are sorted by a comparator over their name, with "name" and true also passed to
      // SortOperations.sort. A group without a name compares as "All Users", the default used
      // wherever this file reads a name.
      for (Entity ug : SortOperations.sort("UserGroup", "name", null, SortOperations.<Entity>toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }), true)) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // Each row calls isOdd on the current component, so the striping depends on calls being
        // made strictly once per row in loop order.
        if (((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The icon is written only when the to-one "icon" link is set. Its URL comes from
        // getPersistentFileUrl, with two null arguments and true.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(ug, "icon"), null))) {
          builderContext.appendIndent();
          builderContext.append("<img");
          builderContext.append(" class=\"group-icon\"");
          builderContext.append(" src=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(ug, "icon"), null, null, true)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
        }
        // Whether the name is a link depends on UPDATE access to each group. Without it the name
        // is plain text, and the last cell holds only &nbsp;.
        if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).isAccessible(OperationImpl.UPDATE, ug)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // editGroup links carry the group in p0 and pass it to checkId, so each row gets its own
          // id. The href opens the "EditGroup" template with the group's name as the "name" query
          // parameter.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGroup"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroup"), ug)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The allUsersGroup flag is read with a null default, and its value picks which of the two
        // checkbox forms the row gets.
        if (PrimitiveAssociationSemantics.get(ug, "allUsersGroup", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("all"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"))));
          builderContext.append("\"");
          // The all-users group gets a disabled checkbox registered with the constant InputValue
          // true. No populator is attached, so nothing is written back for it.
          builderContext.append(" disabled=\"true\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"checkbox\"");
          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(new InputValue<Boolean>(true), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all")), false))) {
            builderContext.append(" checked=\"checked\"");
          }
          builderContext.append("/>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          // The field name is the autoJoin labeled name, parameterised by the group's name. The
          // same string is the registration key at the end of registerInputValue, which keeps each
          // row's submitted value separate.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), new Object[]{PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")})));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoin"));
          builderContext.append("\"");
          // p0 holds the group name converted by typeConvertManager, and checkId is keyed by the
          // same name, so two groups with equal names would share an id.
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"checkbox\"");
          // The checkbox starts from the group's current addNewUser value. When bindings are
          // populated, the populator parses the submitted parameter as a boolean, stores it in
          // addNewUser and records a field binding on the group's id and that field.
          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().<Boolean>registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(ug, "addNewUser", Boolean.class, null), new ValuePopulator() {
            // The populator's builderContext parameter is an ITemplateComponentProvider that hides
            // the outer TBuilderContext inside this method and is not used.
            public void populate(final BoundValue bv, final ITemplateComponentProvider builderContext) {
              BoundValue<Boolean> boundValue = (BoundValue<Boolean>) bv;
              PrimitiveAssociationSemantics.set(ug, "addNewUser", boundValue.<Boolean>getParameterValue(boolean.class), Boolean.class);
              boundValue.addFieldBinding(EntityFieldHandler.create(ug.getId(), "addNewUser"));
            }
          }), ParameterUtil.<String>getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), new Object[]{PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")}), false))) {
            builderContext.append(" checked=\"checked\"");
          }
          builderContext.append("/>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"gr-description\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div>");
        // The description is read with a null default and escaped inside its own div.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "description", String.class, null)));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The user count links to the "Users" template. The all-users group passes a null
        // groupName, and every other group passes its name.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("groupName", (PrimitiveAssociationSemantics.get(ug, "allUsersGroup", Boolean.class, null) ? null : PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // The count shown is whatever getUsersCount returns for this group, escaped like the other
        // values.
        builderContext.append(HtmlStringUtil.html(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).getUsersCount(ug)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Only groups the user may UPDATE get an Add User link. It carries the group in p0 for the
        // click handler, and its href is javascript:void(0), so the registered click event does
        // the work.
        if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug, "UserGroup")).isAccessible(OperationImpl.UPDATE, ug)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"), ug)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Add User</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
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
      // The dialog child is built inline after the table. A previous child with the same name is
      // reused and given fresh, empty parameters; otherwise a new child is created under the
      // current component.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, a standalone dialog is created through its no-argument
        // constructor and gets the empty parameters directly.
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name must be "SelectUserDialog", because the click handler looks the child up
      // under that key.
      childTemplateComponent.setRefName("SelectUserDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered on the current component before it is built, which lets
        // buildTemplateComponent render it as a child of this panel.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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
   * Mirrors the child handling of renderTemplate under the same non-empty check, so the dialog is
   * registered even when the tree is built without rendering. Unlike renderTemplate, it sets no
   * ref name and uses the map constructor when there is no current component.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll())))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {

  }

  /**
   * The transaction here covers only building the callback, not its later invoke. The callback
   * captures the group and runs addGroup whenever the dialog calls it, under whatever session is
   * active at that time.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onUserSelected(final Entity ug) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the session already open on this thread, otherwise run in a new transaction
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // When no session is open on this thread, or the open one is not the executor's, prolog
      // opens one. useExec then records that this call owns it.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      // start is called only for a transaction this call opened itself.
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity u) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).addGroup(ug, u);
          // The message combines the user's visible name with the group's name, falling back to
          // "All Users" when the name is unset.
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Groups_RootHtmlTemplateComponent.this, "User " + ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u) + " has been added to group " + ((String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"))));
          // A refresh of this component is queued after the message, so the table is rendered
          // again with the new member counted.
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      // When this call owns the transaction, the failure goes to the executor's handleException
      // and is replaced by DoNothingException. Otherwise runtime exceptions propagate unchanged
      // and checked ones are wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only a transaction that this call opened, and it runs on success and on
      // failure alike.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips the shared "odd" template variable and returns the new value, wrapped in the same
   * transaction ownership pattern as onUserSelected. Each call changes the state that later rows
   * read.
   */
  public Boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the session already open on this thread, otherwise run in a new transaction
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
      // "odd" must already be present, because the cast result is negated and a missing value
      // would unbox null. initTemplateVariables seeds it for this reason.
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return ((Boolean) getTemplateVariables().get("odd"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * With an action controller present, parameters start from a new empty map; without one, the
   * superclass supplies them.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * A static factory that reuses the previous child with the given name when there is a current
   * component, and otherwise creates a new one. The supplied parameters are set on every path.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Groups_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Groups_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
