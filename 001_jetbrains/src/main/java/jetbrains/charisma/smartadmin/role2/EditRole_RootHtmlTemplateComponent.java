/*
 * Drives the admin page that creates a role or edits an existing one, and writes the role's name,
 * description and permission set back to the entity store. onEnter finds the role entity from the
 * "name" or "r" template parameter. It turns the page away when there is no role and the current
 * user may not create one, and fills the rp list with the role's stored permissions.
 * renderTemplate and doBuildComponentTree lay out one breadcrumb child and forty-seven Permission
 * children in the same order, and each Permission child gets the shared rp list. The save handler
 * replaces the role's permissions with rp's contents and flushes; the clear handler empties rp and
 * refreshes.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import webr.framework.url.UrlUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

// Role-editing template component: constructors, event handler wiring,
// layout parameters, access check and page setup.
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Working copy of the role's permission set for this page. onEnter replaces it with a new list
   * that holds the role's stored permissions, or an empty list for a new role. Every Permission
   * child gets this same list object under "rp", clearAll empties it, and the save handler writes
   * its contents to the role. The field is null until onEnter first runs, so any child built
   * before that would get null under "rp".
   */
  private List<Permission> rp;

  
  /**
   * Nested form: there is no action controller, and the caller's parent component, template name
   * and parameters go straight to TemplateComponent. Here the template name comes from the caller
   * and is not fixed to "EditRole".
   */
  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
    
  }

  
  /**
   * Nested form without a parameter map. onEnter will find "name" and "r" only if the superclass
   * or a later setTemplateParameters call supplies them.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
    
  }

  
  /**
   * Top-level action form: the controller is kept and the parent is null. Because the controller
   * is non-null, initTemplateParameters builds "name" and "r" from the controller's action
   * parameters and does not defer to the superclass.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
    
  }

  
  /**
   * Full form that takes both an action controller and a parent. Either may be null, and a
   * non-null controller is what makes initTemplateParameters read action parameters.
   */
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    
  }

  
  /**
   * Standalone form with the template name fixed to "EditRole" and no controller or parent.
   * doBuildComponentTree uses the one-argument constructors of its own child classes in the same
   * detached way when there is no current component.
   */
  public EditRole_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditRole", templateParameters);
    
  }

  
  /**
   * Standalone form with the fixed "EditRole" name and no parameter map, so "name" and "r" come
   * from whatever parameters the superclass starts with.
   */
  public EditRole_RootHtmlTemplateComponent() {
    super(null, null, "EditRole");
    
  }

  /**
   * Registers one click handler for each button in the south bar. The widget names "saveRole",
   * "cancelRole" and "clearRole" are the same names renderTemplate passes to getRefPath and
   * getFullLabeledInputName for those buttons, so renaming a button on one side means renaming it
   * on the other.
   */
  protected void initEventHandlers() {
    
    // Save creates the role if the page has none, copies the name and description inputs into it,
    // and replaces its permissions with the contents of rp. It then flushes the transient session,
    // shows a confirmation and navigates back. All of these steps run in this one click callback,
    // in this order.
    addEventHandler(new TemplateEventHandler(this.getWidget("saveRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The role is kept in a Wrappers holder because the permission visitor below is an
        // anonymous class, which can capture only final locals, while the role reference must be
        // reassigned when a new role is created.
        final Wrappers._T<Entity> role = new Wrappers._T<Entity>(((Entity) EditRole_RootHtmlTemplateComponent.this.getTemplateParameters().get("r")));
        // No role on the page means create mode. onEnter lets this state through only when the
        // current user holds CREATE_ROLE.
        if (EntityOperations.equals((Entity) role.value, null)) {
          // The new role is built from the typed name. The roleName widget is looked up through
          // ParameterUtil.getParameterString, the same lookup the name and description reads below
          // use.
          role.value = jetbrains.charisma.persistence.security.RoleImpl.constructor((String) ControllerOperations.getLabeledInputValue(EditRole_RootHtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("roleName", new Object[0])).getWidgetId(), String.class));
        }
        // The name is written even for a role that was just built from it, so both the create and
        // the edit path end with the name property equal to the current input text. An empty input
        // is written as it is, because nothing in this handler checks it.
        PrimitiveAssociationSemantics.set((Entity) role.value, "name", (Comparable) ControllerOperations.getLabeledInputValue(EditRole_RootHtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("roleName", new Object[0])).getWidgetId(), String.class), String.class);
        // The description is stored as a blob property, which matches the getBlobAsString read
        // that renderTemplate uses to prefill the textarea.
        PrimitiveAssociationSemantics.setBlob((Entity) role.value, "description", (String) ControllerOperations.getLabeledInputValue(EditRole_RootHtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("roleDescr", new Object[0])).getWidgetId(), String.class));
        // Clearing first makes the stored association equal to rp afterwards, not a union with the
        // old links. An empty rp leaves the role with no permissions. Example: stored {READ_ISSUE,
        // CREATE_ISSUE} with rp = [CREATE_ISSUE, LINK_ISSUE] ends as {CREATE_ISSUE, LINK_ISSUE}.
        DirectedAssociationSemantics.clearToMany((Entity) role.value, "permissions");
        // Each Permission in rp is turned into an entity through RoleImpl.toDeprecated and then
        // linked to the role in list order. This is the opposite direction of the fromDeprecated
        // call onEnter uses to fill rp.
        ListSequence.fromList(EditRole_RootHtmlTemplateComponent.this.rp).select(new ISelector<Permission, Entity>() {
          @Override
          public Entity select(Permission it) {
            return jetbrains.charisma.persistence.security.RoleImpl.toDeprecated(it);
          }
        }).visitAll(new IVisitor<Entity>() {
          @Override
          public void visit(Entity permissionEntity) {
            // One link is added per list element. If rp held the same permission twice,
            // createToMany would be called twice with that entity.
            DirectedAssociationSemantics.createToMany((Entity) role.value, "permissions", permissionEntity);
          }
        });
        // The flush comes after every property and link write. If any earlier step throws, the
        // exception leaves the callback before the flush and before the success message is added.
        DnqUtils.getCurrentTransientSession().flush();
        // The info message and the history-back command go into the same command response, message
        // first.
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditRole_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole_RootTemplateController.Changes_have_been_saved", new Object[0])));
        // The handler ends by going back in history. It queues no refresh, so this panel is not
        // rendered again after a save.
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    
    // Cancel only goes back. It writes nothing to the role and leaves rp alone, so nothing held in
    // rp or typed into the inputs is saved.
    addEventHandler(new TemplateEventHandler(this.getWidget("cancelRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    
    // Clear resets only the permission selection: clearAll empties rp, and the refresh renders the
    // panel again so every Permission child is rebuilt against the empty list. This handler does
    // not reset the name and description inputs, and nothing reaches the role until Save runs.
    addEventHandler(new TemplateEventHandler(this.getWidget("clearRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        EditRole_RootHtmlTemplateComponent.this.clearAll();
        // The refresh is queued after clearAll has already emptied rp.
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Sets the page's "title" layout parameter from the current component's "name" parameter.
   * Example: a name of "QA Lead" gives the EditRole.Role_{0} message with the HTML-escaped name as
   * its argument, while a null name or "" gives the plain EditRole.Role message. Both messages
   * also get builderContext as their first argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", (isNotEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) ?
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.Role_{0}", new Object[]{builderContext, HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))}) :
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.Role", new Object[]{builderContext})
    ));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access rule: an existing role needs UPDATE_ROLE and a new role needs CREATE_ROLE. Because &&
    // binds tighter than ||, this reads as (r != null && canUpdate) || (r == null && canCreate),
    // and short-circuiting means only one hasPermission call runs. Example: a user holding only
    // CREATE_ROLE passes on the new-role page but fails once "r" is set.
    return !EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ROLE, CurrentUserResidence.getResident()) || EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ROLE, CurrentUserResidence.getResident());
  }

  /**
   * Runs before the page is rendered and settles its state: the role entity, the not-found check
   * and the working permission list. The order of these steps matters because both the check and
   * the filling of rp depend on the final value of "r".
   */
  protected void onEnter() {
    // A non-null "name" parameter overrides any "r" parameter. The first Role whose name property
    // equals it is stored as "r", replacing what initTemplateParameters put there. An empty string
    // still runs the query, because only null skips it.
    if ((String) getTemplateParameters().get("name") != null) {
      getTemplateParameters().put("r", QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", (String) getTemplateParameters().get("name")))));
    }
    // When no role was found, only users holding CREATE_ROLE may go on into create mode, and
    // everyone else gets PageNotFoundException with the localized role-not-found text. An existing
    // role is not checked here; its UPDATE_ROLE rule is in doHasAccess.
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("r")), null) && !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ROLE, CurrentUserResidence.getResident())) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole_RootTemplateController.Role_not_found", new Object[0]));
    }
    // A new list is made on each entry, so selections from an earlier visit to this component do
    // not carry over. Children built after this point get the new list object.
    rp = ListSequence.fromList(new ArrayList<Permission>());
    // For an existing role the list starts with the stored permissions, each converted through
    // RoleImpl.fromDeprecated, so the starting selection matches the stored association. For a new
    // role the list stays empty.
    if (!EntityOperations.equals(((Entity) getTemplateParameters().get("r")), null)) {
      ListSequence.fromList(rp).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("r")), "permissions")).select(new ISelector<Entity, Permission>() {
        @Override
        public Permission select(Entity it) {
          return jetbrains.charisma.persistence.security.RoleImpl.fromDeprecated(it);
        }
      }));
    }
  }



  // Renders the role editing panel: its header, the role name and description fields,
  // the permission groups and the action buttons.
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's DOM id is built from the labeled input name "editRolePanel", the same name
    // checkId uses when the id attribute is written below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel")});
    // The computed id is passed to setRefreshElementId before any markup is written, and the same
    // value goes to tryRenderHidden.
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method returns before writing any markup, so none of
    // the children below are built or attached on that pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the component ref path of "editRolePanel". addTemplateParamAttributes
    // then appends whatever extra attributes the builder context adds for the current template.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editRolePanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id attribute is HTML-escaped, and checkId gets the same labeled name as the id computed
    // at the top of the method.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      // Title bar that holds only the AdminBreadcrumb child.
      builderContext.append("<div class=\"jt-panel-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // Each new child gets its own new StringHashMap of parameters, so no two children share a
        // parameter map, even where they share values inside it.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // "nav" is a list of String arrays, one per crumb. The first crumb pairs the localized
        // Roles label with the URI of the "Roles" template. The second crumb has only a label:
        // "New Role" when no role is set, otherwise the role's name, with "<no role>" passed as
        // the default value for the read.
        childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<>(), new String[][]{{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.Roles", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Roles", "", new QueryParameter[0])}, {(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.New_Role", new Object[]{builderContext}) : (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>"))}}));
        // Child lookup pattern used by every child in this method. If a current component exists,
        // an old child with the same template name is reused with the new parameters, or a new one
        // is created under the current component. If there is none, a detached child is created
        // with a null controller, parent and name.
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdminBreadcrumb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            // A reused breadcrumb keeps its identity but takes the new "nav" list, so the second
            // crumb follows the current role state on every render.
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Detached fallback: the four-argument constructor with null controller, parent and
          // name. doBuildComponentTree uses the one-argument form here.
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name is set on reused and new children alike, before the child is attached and
        // built.
        childTemplateComponent.setRefName("AdminBreadcrumb");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is attached under its template name, and only when a current component
          // exists, which matches the detached construction in the other branch.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Builds the child's markup into the same builder context, so its output lands inside the
        // title div at the current indent.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // North area: the role name field, marked required, and the description field, which is not.
      builderContext.append("<div class=\"jt-bl-north\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        // Only the name pair has the jt-fieldset-required class; the description pair below does
        // not.
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          // Label ref path "roleNameLabel" is separate from the input's "roleName", so the label
          // and the field are distinct addressable elements.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleNameLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleNameLabel")})));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          // The label's for attribute uses the id that the input below gets from its labeled name
          // "roleName", which ties the two together. Unlike the id attributes, this value is
          // written without HTML escaping.
          builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName")}));
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Name", builderContext, new Object[0]);
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          // The form field name comes from getParameterStringWithPostDirect on the labeled name
          // and is escaped for use in the attribute.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName"), new Object[0])));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleName"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input ");
          // An extra class from InlineClassIdMap is appended after jt-input, and the key is passed
          // through as it is.
          builderContext.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b1a0b0a0a0a0b0a0"));
          builderContext.append("\"");
          builderContext.append(" type=\"text\" value=\"");
          // The value goes through registerInputValue. Its default is the stored role name, or ""
          // for a new role, and its second argument is getParameterStringWithPost for the labeled
          // name. The result is HTML-escaped. The save handler reads this same "roleName" input
          // back through getLabeledInputValue.
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null) ? "" : (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName"), true, new Object[0]), false)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          // The description label and textarea follow the same pattern as the name pair, keyed by
          // "roleDescrLabel" and "roleDescr".
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleDescrLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescrLabel")})));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          // As with the name label, the for attribute points at the id the textarea gets from
          // "roleDescr" and is written without escaping.
          builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr")}));
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Description", builderContext, new Object[0]);
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<textarea");
          builderContext.append(" name=\"");
          // The textarea's name uses the same scheme as the input, keyed by "roleDescr", which is
          // the widget name the save handler reads the description from.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"), new Object[0])));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleDescr"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input ");
          builderContext.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b1a0a0b0a0b0a0b0a0"));
          builderContext.append("\"");
          builderContext.append(">");
          // The textarea body is the escaped result of registerInputValue, with the stored
          // description blob as the default, or "" in create mode. Unlike the name input, the text
          // goes between the tags and not into a value attribute.
          builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null) ? "" : PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"), true, new Object[0]), false)));
          builderContext.append("</textarea>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Body wrapper with two columns: the west column holds the Reporter and Advanced groups, and
      // the center column holds the Administrative group.
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-west ");
        builderContext.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0a0b1a0a"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-wrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // Reporter group heading. Its fieldset holds ten Permission children, from READ_ISSUE
            // to UPDATE_PROFILE.
            builderContext.append("<h5 class=\"jt-fieldset-title\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Reporter_Permissions", builderContext, new Object[0]);
            builderContext.append("</h5>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<fieldset class=\"jt-fieldset\"");
            // The inline style removes the fieldset's border and background, and the same style
            // string is repeated for all three groups.
            builderContext.append(" style=\"border: 0;background-color: transparent\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              // First Reporter child, READ_ISSUE. Its map holds the permission to show under "p"
              // and the shared rp list under "rp". Each Permission child gets its own new map, but
              // the "rp" value is the same list object every time, so all 47 children see one
              // selection list.
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("p", Permission.READ_ISSUE);
              childTemplateParameters.put("rp", rp);
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "Permission";
                // Reuse is looked up by the template name "Permission", which all 47 permission
                // children share. Which old child getOldChildTemplateComponent returns for a
                // repeated name is up to the builder context, not this code.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  // A reused child keeps its identity but gets the new map, so its "p" and "rp"
                  // are replaced on every render.
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                // Without a current component the child is created detached, with a null
                // controller, parent and template name.
                childTemplateComponent = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              }
              // All permission children get the same ref name, "Permission".
              childTemplateComponent.setRefName("Permission");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                // Attachment is skipped when there is no current component, which matches the
                // detached construction above.
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              // The child renders in place at this point, so the order of these blocks is the
              // order of the permissions on the page.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              // Second Reporter child, CREATE_ISSUE. The numbered locals
              // (childTemplateParameters1, currentTemplateComponent2 and 3) only keep names unique
              // inside the shared fieldset scope; the steps are the same as for READ_ISSUE.
              Map<String, Object> childTemplateParameters1 = new StringHashMap();
              childTemplateParameters1.put("p", Permission.CREATE_ISSUE);
              childTemplateParameters1.put("rp", rp);
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent2 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                  childTemplateComponent1 = new Permission_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                } else {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
              } else {
                childTemplateComponent1 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
              }
              childTemplateComponent1.setRefName("Permission");
              TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
              // Third Reporter child, LINK_ISSUE, built right after CREATE_ISSUE. Moving a block
              // moves that permission's place on the page, and the matching block in
              // doBuildComponentTree sits at the same position in its own sequence.
              Map<String, Object> childTemplateParameters2 = new StringHashMap();
              childTemplateParameters2.put("p", Permission.LINK_ISSUE);
              childTemplateParameters2.put("rp", rp);
              TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent2;
              if (currentTemplateComponent4 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent2 == null) {
                  childTemplateComponent2 = new Permission_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
                } else {
                  childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
              } else {
                childTemplateComponent2 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
              }
              childTemplateComponent2.setRefName("Permission");
              TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent5 != null) {
                currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
              // Fourth Reporter child, CREATE_ATTACHMENT_ISSUE. As in every block, the current
              // component is read twice: once to choose between reuse and detached construction,
              // and once to decide whether to attach.
              Map<String, Object> childTemplateParameters3 = new StringHashMap();
              childTemplateParameters3.put("p", Permission.CREATE_ATTACHMENT_ISSUE);
              childTemplateParameters3.put("rp", rp);
              TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent3;
              if (currentTemplateComponent6 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent3 == null) {
                  childTemplateComponent3 = new Permission_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
                } else {
                  childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
                }
              } else {
                childTemplateComponent3 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
              }
              childTemplateComponent3.setRefName("Permission");
              TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent7 != null) {
                currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
              // Fifth of ten, CREATE_COMMENT. It opens the four comment permissions, which run
              // through DELETE_COMMENT in create, read, update, delete order.
              Map<String, Object> childTemplateParameters4 = new StringHashMap();
              childTemplateParameters4.put("p", Permission.CREATE_COMMENT);
              childTemplateParameters4.put("rp", rp);
              TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent4;
              if (currentTemplateComponent8 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent4 == null) {
                  childTemplateComponent4 = new Permission_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
                } else {
                  childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
                }
              } else {
                childTemplateComponent4 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
              }
              childTemplateComponent4.setRefName("Permission");
              TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent9 != null) {
                currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
              // Sixth, READ_COMMENT. Its map holds only "p" and "rp", and no other parameter
              // reaches a Permission child from this component.
              Map<String, Object> childTemplateParameters5 = new StringHashMap();
              childTemplateParameters5.put("p", Permission.READ_COMMENT);
              childTemplateParameters5.put("rp", rp);
              TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent5;
              if (currentTemplateComponent10 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent5 == null) {
                  childTemplateComponent5 = new Permission_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
                } else {
                  childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
                }
              } else {
                childTemplateComponent5 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
              }
              childTemplateComponent5.setRefName("Permission");
              TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent11 != null) {
                currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
              // Seventh, UPDATE_COMMENT. Like the others it gets rp by reference, so any change
              // made to that list through any child would be seen by all of them and by the save
              // handler.
              Map<String, Object> childTemplateParameters6 = new StringHashMap();
              childTemplateParameters6.put("p", Permission.UPDATE_COMMENT);
              childTemplateParameters6.put("rp", rp);
              TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent6;
              if (currentTemplateComponent12 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent6 == null) {
                  childTemplateComponent6 = new Permission_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
                } else {
                  childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
                }
              } else {
                childTemplateComponent6 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
              }
              childTemplateComponent6.setRefName("Permission");
              TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent13 != null) {
                currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
              // Eighth, DELETE_COMMENT, the last of the four comment permissions in this group.
              // Its not-own counterpart is in the Administrative group.
              Map<String, Object> childTemplateParameters7 = new StringHashMap();
              childTemplateParameters7.put("p", Permission.DELETE_COMMENT);
              childTemplateParameters7.put("rp", rp);
              TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent7;
              if (currentTemplateComponent14 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent7 == null) {
                  childTemplateComponent7 = new Permission_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
                } else {
                  childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
                }
              } else {
                childTemplateComponent7 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters7);
              }
              childTemplateComponent7.setRefName("Permission");
              TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent15 != null) {
                currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
              // Ninth, READ_PROFILE, the first of the two profile entries in the Reporter group.
              // The not-own profile variants are listed in the Administrative group.
              Map<String, Object> childTemplateParameters8 = new StringHashMap();
              childTemplateParameters8.put("p", Permission.READ_PROFILE);
              childTemplateParameters8.put("rp", rp);
              TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent8;
              if (currentTemplateComponent16 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent8 == null) {
                  childTemplateComponent8 = new Permission_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
                } else {
                  childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
                }
              } else {
                childTemplateComponent8 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters8);
              }
              childTemplateComponent8.setRefName("Permission");
              TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent17 != null) {
                currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
              // Tenth and last Reporter child, UPDATE_PROFILE. After it the fieldset and its
              // wrapper div are closed and the Advanced group starts.
              Map<String, Object> childTemplateParameters9 = new StringHashMap();
              childTemplateParameters9.put("p", Permission.UPDATE_PROFILE);
              childTemplateParameters9.put("rp", rp);
              TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent9;
              if (currentTemplateComponent18 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent9 == null) {
                  childTemplateComponent9 = new Permission_HtmlTemplateComponent(currentTemplateComponent18, childTemplateName, childTemplateParameters9);
                } else {
                  childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
                }
              } else {
                childTemplateComponent9 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters9);
              }
              childTemplateComponent9.setRefName("Permission");
              TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent19 != null) {
                currentTemplateComponent19.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</fieldset>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Second west group, Advanced, with fifteen Permission children. It sits in the same
          // west column directly below the Reporter group.
          builderContext.append("<div class=\"jt-fieldset-wrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<h5 class=\"jt-fieldset-title\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Advanced_Permissions", builderContext, new Object[0]);
            builderContext.append("</h5>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<fieldset class=\"jt-fieldset\"");
            builderContext.append(" style=\"border: 0;background-color: transparent\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              // First Advanced child, PRIVATE_READ_ISSUE. This fieldset opens a new block, so the
              // local names start again without a number.
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("p", Permission.PRIVATE_READ_ISSUE);
              childTemplateParameters.put("rp", rp);
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "Permission";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              }
              childTemplateComponent.setRefName("Permission");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              // Second of fifteen, UPDATE_ISSUE, placed between the two private issue permissions.
              Map<String, Object> childTemplateParameters1 = new StringHashMap();
              childTemplateParameters1.put("p", Permission.UPDATE_ISSUE);
              childTemplateParameters1.put("rp", rp);
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent2 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                  childTemplateComponent1 = new Permission_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                } else {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
              } else {
                childTemplateComponent1 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
              }
              childTemplateComponent1.setRefName("Permission");
              TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
              // Third, PRIVATE_UPDATE_ISSUE, shown right after UPDATE_ISSUE, just as
              // PRIVATE_READ_ISSUE comes first in the group.
              Map<String, Object> childTemplateParameters2 = new StringHashMap();
              childTemplateParameters2.put("p", Permission.PRIVATE_UPDATE_ISSUE);
              childTemplateParameters2.put("rp", rp);
              TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent2;
              if (currentTemplateComponent4 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent2 == null) {
                  childTemplateComponent2 = new Permission_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
                } else {
                  childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
              } else {
                childTemplateComponent2 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
              }
              childTemplateComponent2.setRefName("Permission");
              TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent5 != null) {
                currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
              // Fourth, DELETE_ISSUE. Only its "p" value differs from the blocks around it; the rp
              // reference and every lookup step are the same.
              Map<String, Object> childTemplateParameters3 = new StringHashMap();
              childTemplateParameters3.put("p", Permission.DELETE_ISSUE);
              childTemplateParameters3.put("rp", rp);
              TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent3;
              if (currentTemplateComponent6 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent3 == null) {
                  childTemplateComponent3 = new Permission_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
                } else {
                  childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
                }
              } else {
                childTemplateComponent3 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
              }
              childTemplateComponent3.setRefName("Permission");
              TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent7 != null) {
                currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
              // Fifth, VIEW_VOTERS. The choice between reuse and a new child is made separately in
              // each block, so one block reusing an old child says nothing about the next.
              Map<String, Object> childTemplateParameters4 = new StringHashMap();
              childTemplateParameters4.put("p", Permission.VIEW_VOTERS);
              childTemplateParameters4.put("rp", rp);
              TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent4;
              if (currentTemplateComponent8 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent4 == null) {
                  childTemplateComponent4 = new Permission_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
                } else {
                  childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
                }
              } else {
                childTemplateComponent4 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
              }
              childTemplateComponent4.setRefName("Permission");
              TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent9 != null) {
                currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
              // Sixth, VIEW_WATCHERS, followed directly by its update counterpart.
              Map<String, Object> childTemplateParameters5 = new StringHashMap();
              childTemplateParameters5.put("p", Permission.VIEW_WATCHERS);
              childTemplateParameters5.put("rp", rp);
              TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent5;
              if (currentTemplateComponent10 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent5 == null) {
                  childTemplateComponent5 = new Permission_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
                } else {
                  childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
                }
              } else {
                childTemplateComponent5 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
              }
              childTemplateComponent5.setRefName("Permission");
              TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent11 != null) {
                currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
              // Seventh, UPDATE_WATCHERS. The ref name is set after construction and so applies to
              // reused children too, which means each pass sets "Permission" again.
              Map<String, Object> childTemplateParameters6 = new StringHashMap();
              childTemplateParameters6.put("p", Permission.UPDATE_WATCHERS);
              childTemplateParameters6.put("rp", rp);
              TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent6;
              if (currentTemplateComponent12 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent6 == null) {
                  childTemplateComponent6 = new Permission_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
                } else {
                  childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
                }
              } else {
                childTemplateComponent6 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
              }
              childTemplateComponent6.setRefName("Permission");
              TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent13 != null) {
                currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
              // Eighth, UPDATE_ATTACHMENT_ISSUE. The create variant of the attachment permission
              // is in the Reporter group, while this one and the delete variant are here.
              Map<String, Object> childTemplateParameters7 = new StringHashMap();
              childTemplateParameters7.put("p", Permission.UPDATE_ATTACHMENT_ISSUE);
              childTemplateParameters7.put("rp", rp);
              TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent7;
              if (currentTemplateComponent14 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent7 == null) {
                  childTemplateComponent7 = new Permission_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
                } else {
                  childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
                }
              } else {
                childTemplateComponent7 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters7);
              }
              childTemplateComponent7.setRefName("Permission");
              TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent15 != null) {
                currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
              // Ninth, DELETE_ATTACHMENT_ISSUE, the last attachment entry before the four watch
              // folder permissions.
              Map<String, Object> childTemplateParameters8 = new StringHashMap();
              childTemplateParameters8.put("p", Permission.DELETE_ATTACHMENT_ISSUE);
              childTemplateParameters8.put("rp", rp);
              TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent8;
              if (currentTemplateComponent16 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent8 == null) {
                  childTemplateComponent8 = new Permission_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
                } else {
                  childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
                }
              } else {
                childTemplateComponent8 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters8);
              }
              childTemplateComponent8.setRefName("Permission");
              TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent17 != null) {
                currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
              // Tenth, CREATE_WATCH_FOLDER, the first of four watch folder permissions, listed in
              // the order create, delete, share, update.
              Map<String, Object> childTemplateParameters9 = new StringHashMap();
              childTemplateParameters9.put("p", Permission.CREATE_WATCH_FOLDER);
              childTemplateParameters9.put("rp", rp);
              TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent9;
              if (currentTemplateComponent18 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent9 == null) {
                  childTemplateComponent9 = new Permission_HtmlTemplateComponent(currentTemplateComponent18, childTemplateName, childTemplateParameters9);
                } else {
                  childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
                }
              } else {
                childTemplateComponent9 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters9);
              }
              childTemplateComponent9.setRefName("Permission");
              TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent19 != null) {
                currentTemplateComponent19.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
              // Eleventh, DELETE_WATCH_FOLDER. By this block the numbered locals have reached
              // currentTemplateComponent20 and 21, since each block uses two.
              Map<String, Object> childTemplateParameters10 = new StringHashMap();
              childTemplateParameters10.put("p", Permission.DELETE_WATCH_FOLDER);
              childTemplateParameters10.put("rp", rp);
              TemplateComponent currentTemplateComponent20 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent10;
              if (currentTemplateComponent20 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent10 == null) {
                  childTemplateComponent10 = new Permission_HtmlTemplateComponent(currentTemplateComponent20, childTemplateName, childTemplateParameters10);
                } else {
                  childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
                }
              } else {
                childTemplateComponent10 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters10);
              }
              childTemplateComponent10.setRefName("Permission");
              TemplateComponent currentTemplateComponent21 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent21 != null) {
                currentTemplateComponent21.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
              // Twelfth, SHARE_WATCH_FOLDER. The child is attached before it is built, so it stays
              // registered under this component even if its own build throws.
              Map<String, Object> childTemplateParameters11 = new StringHashMap();
              childTemplateParameters11.put("p", Permission.SHARE_WATCH_FOLDER);
              childTemplateParameters11.put("rp", rp);
              TemplateComponent currentTemplateComponent22 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent11;
              if (currentTemplateComponent22 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent11 == null) {
                  childTemplateComponent11 = new Permission_HtmlTemplateComponent(currentTemplateComponent22, childTemplateName, childTemplateParameters11);
                } else {
                  childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
                }
              } else {
                childTemplateComponent11 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters11);
              }
              childTemplateComponent11.setRefName("Permission");
              TemplateComponent currentTemplateComponent23 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent23 != null) {
                currentTemplateComponent23.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
              // Thirteenth, UPDATE_WATCH_FOLDER, closing the watch folder entries.
              Map<String, Object> childTemplateParameters12 = new StringHashMap();
              childTemplateParameters12.put("p", Permission.UPDATE_WATCH_FOLDER);
              childTemplateParameters12.put("rp", rp);
              TemplateComponent currentTemplateComponent24 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent12;
              if (currentTemplateComponent24 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent12 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent12 == null) {
                  childTemplateComponent12 = new Permission_HtmlTemplateComponent(currentTemplateComponent24, childTemplateName, childTemplateParameters12);
                } else {
                  childTemplateComponent12.setTemplateParameters(childTemplateParameters12);
                }
              } else {
                childTemplateComponent12 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters12);
              }
              childTemplateComponent12.setRefName("Permission");
              TemplateComponent currentTemplateComponent25 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent25 != null) {
                currentTemplateComponent25.addChildTemplateComponent(childTemplateComponent12.getTemplateName(), childTemplateComponent12);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent12, builderContext);
              // Fourteenth, READ_WORK_ITEM. UPDATE_NOT_OWN_WORK_ITEM is kept separately in the
              // Administrative group.
              Map<String, Object> childTemplateParameters13 = new StringHashMap();
              childTemplateParameters13.put("p", Permission.READ_WORK_ITEM);
              childTemplateParameters13.put("rp", rp);
              TemplateComponent currentTemplateComponent26 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent13;
              if (currentTemplateComponent26 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent13 == null) {
                  childTemplateComponent13 = new Permission_HtmlTemplateComponent(currentTemplateComponent26, childTemplateName, childTemplateParameters13);
                } else {
                  childTemplateComponent13.setTemplateParameters(childTemplateParameters13);
                }
              } else {
                childTemplateComponent13 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters13);
              }
              childTemplateComponent13.setRefName("Permission");
              TemplateComponent currentTemplateComponent27 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent27 != null) {
                currentTemplateComponent27.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent13, builderContext);
              // Fifteenth and last Advanced child, UPDATE_WORK_ITEM. After it the fieldset, the
              // group wrapper and the whole west column are closed.
              Map<String, Object> childTemplateParameters14 = new StringHashMap();
              childTemplateParameters14.put("p", Permission.UPDATE_WORK_ITEM);
              childTemplateParameters14.put("rp", rp);
              TemplateComponent currentTemplateComponent28 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent14;
              if (currentTemplateComponent28 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent14 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent14 == null) {
                  childTemplateComponent14 = new Permission_HtmlTemplateComponent(currentTemplateComponent28, childTemplateName, childTemplateParameters14);
                } else {
                  childTemplateComponent14.setTemplateParameters(childTemplateParameters14);
                }
              } else {
                childTemplateComponent14 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters14);
              }
              childTemplateComponent14.setRefName("Permission");
              TemplateComponent currentTemplateComponent29 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent29 != null) {
                currentTemplateComponent29.addChildTemplateComponent(childTemplateComponent14.getTemplateName(), childTemplateComponent14);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent14, builderContext);
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</fieldset>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Center column. It holds only the Administrative group and gets its own inline class key.
        builderContext.append("<div class=\"jt-bl-center ");
        builderContext.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0b0b1a0a"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-wrapper\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // Administrative group heading. With twenty-two Permission children it is the largest
            // group, and it includes CREATE_ROLE and UPDATE_ROLE, the same constants that
            // doHasAccess and onEnter check for the current user.
            builderContext.append("<h5 class=\"jt-fieldset-title\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Administrative_Permissions", builderContext, new Object[0]);
            builderContext.append("</h5>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<fieldset class=\"jt-fieldset\"");
            builderContext.append(" style=\"border: 0;background-color: transparent\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              // First Administrative child, CREATE_PROJECT, at the top of the center column. The
              // four project permissions follow in create, read, update, delete order.
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("p", Permission.CREATE_PROJECT);
              childTemplateParameters.put("rp", rp);
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "Permission";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              }
              childTemplateComponent.setRefName("Permission");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              // Second of twenty-two, READ_PROJECT. Like every child it is built with the builder
              // context this method received, so its markup is nested at the fieldset's indent.
              Map<String, Object> childTemplateParameters1 = new StringHashMap();
              childTemplateParameters1.put("p", Permission.READ_PROJECT);
              childTemplateParameters1.put("rp", rp);
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              if (currentTemplateComponent2 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent1 == null) {
                  childTemplateComponent1 = new Permission_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
                } else {
                  childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
                }
              } else {
                childTemplateComponent1 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
              }
              childTemplateComponent1.setRefName("Permission");
              TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
              // Third, UPDATE_PROJECT. The locals numbered 2 to 5 are the only difference from the
              // first block of this group.
              Map<String, Object> childTemplateParameters2 = new StringHashMap();
              childTemplateParameters2.put("p", Permission.UPDATE_PROJECT);
              childTemplateParameters2.put("rp", rp);
              TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent2;
              if (currentTemplateComponent4 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent2 == null) {
                  childTemplateComponent2 = new Permission_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
                } else {
                  childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
                }
              } else {
                childTemplateComponent2 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
              }
              childTemplateComponent2.setRefName("Permission");
              TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent5 != null) {
                currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
              // Fourth, DELETE_PROJECT, the last project entry before the not-own permissions.
              Map<String, Object> childTemplateParameters3 = new StringHashMap();
              childTemplateParameters3.put("p", Permission.DELETE_PROJECT);
              childTemplateParameters3.put("rp", rp);
              TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent3;
              if (currentTemplateComponent6 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent3 == null) {
                  childTemplateComponent3 = new Permission_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
                } else {
                  childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
                }
              } else {
                childTemplateComponent3 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
              }
              childTemplateComponent3.setRefName("Permission");
              TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent7 != null) {
                currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
              // Fifth, UPDATE_NOT_OWN_COMMENT, the first of the not-own variants. UPDATE_COMMENT
              // itself is shown in the Reporter group.
              Map<String, Object> childTemplateParameters4 = new StringHashMap();
              childTemplateParameters4.put("p", Permission.UPDATE_NOT_OWN_COMMENT);
              childTemplateParameters4.put("rp", rp);
              TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent4;
              if (currentTemplateComponent8 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent4 == null) {
                  childTemplateComponent4 = new Permission_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
                } else {
                  childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
                }
              } else {
                childTemplateComponent4 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
              }
              childTemplateComponent4.setRefName("Permission");
              TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent9 != null) {
                currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
              // Sixth, DELETE_NOT_OWN_COMMENT. DELETE_COMMENT is shown separately in the Reporter
              // group, so the two constants get separate children.
              Map<String, Object> childTemplateParameters5 = new StringHashMap();
              childTemplateParameters5.put("p", Permission.DELETE_NOT_OWN_COMMENT);
              childTemplateParameters5.put("rp", rp);
              TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent5;
              if (currentTemplateComponent10 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent5 == null) {
                  childTemplateComponent5 = new Permission_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
                } else {
                  childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
                }
              } else {
                childTemplateComponent5 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters5);
              }
              childTemplateComponent5.setRefName("Permission");
              TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent11 != null) {
                currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
              // Seventh, UPDATE_NOT_OWN_WORK_ITEM, separate from UPDATE_WORK_ITEM in the Advanced
              // group.
              Map<String, Object> childTemplateParameters6 = new StringHashMap();
              childTemplateParameters6.put("p", Permission.UPDATE_NOT_OWN_WORK_ITEM);
              childTemplateParameters6.put("rp", rp);
              TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent6;
              if (currentTemplateComponent12 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent6 == null) {
                  childTemplateComponent6 = new Permission_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
                } else {
                  childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
                }
              } else {
                childTemplateComponent6 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters6);
              }
              childTemplateComponent6.setRefName("Permission");
              TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent13 != null) {
                currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
              // Eighth, READ_NOT_OWN_PROFILE, listed before the user permissions. Its update
              // counterpart comes later, after UPDATE_USER.
              Map<String, Object> childTemplateParameters7 = new StringHashMap();
              childTemplateParameters7.put("p", Permission.READ_NOT_OWN_PROFILE);
              childTemplateParameters7.put("rp", rp);
              TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent7;
              if (currentTemplateComponent14 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent7 == null) {
                  childTemplateComponent7 = new Permission_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
                } else {
                  childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
                }
              } else {
                childTemplateComponent7 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters7);
              }
              childTemplateComponent7.setRefName("Permission");
              TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent15 != null) {
                currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
              // Ninth, CREATE_USER, the first user entry. The user entries run create, read,
              // update, then UPDATE_NOT_OWN_PROFILE, then delete.
              Map<String, Object> childTemplateParameters8 = new StringHashMap();
              childTemplateParameters8.put("p", Permission.CREATE_USER);
              childTemplateParameters8.put("rp", rp);
              TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent8;
              if (currentTemplateComponent16 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent8 == null) {
                  childTemplateComponent8 = new Permission_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
                } else {
                  childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
                }
              } else {
                childTemplateComponent8 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters8);
              }
              childTemplateComponent8.setRefName("Permission");
              TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent17 != null) {
                currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
              // Tenth, READ_USER. Its map is built exactly like its neighbours', with the shared
              // rp under "rp".
              Map<String, Object> childTemplateParameters9 = new StringHashMap();
              childTemplateParameters9.put("p", Permission.READ_USER);
              childTemplateParameters9.put("rp", rp);
              TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent9;
              if (currentTemplateComponent18 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent9 == null) {
                  childTemplateComponent9 = new Permission_HtmlTemplateComponent(currentTemplateComponent18, childTemplateName, childTemplateParameters9);
                } else {
                  childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
                }
              } else {
                childTemplateComponent9 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters9);
              }
              childTemplateComponent9.setRefName("Permission");
              TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent19 != null) {
                currentTemplateComponent19.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
              // Eleventh, UPDATE_USER, directly before UPDATE_NOT_OWN_PROFILE.
              Map<String, Object> childTemplateParameters10 = new StringHashMap();
              childTemplateParameters10.put("p", Permission.UPDATE_USER);
              childTemplateParameters10.put("rp", rp);
              TemplateComponent currentTemplateComponent20 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent10;
              if (currentTemplateComponent20 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent10 == null) {
                  childTemplateComponent10 = new Permission_HtmlTemplateComponent(currentTemplateComponent20, childTemplateName, childTemplateParameters10);
                } else {
                  childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
                }
              } else {
                childTemplateComponent10 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters10);
              }
              childTemplateComponent10.setRefName("Permission");
              TemplateComponent currentTemplateComponent21 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent21 != null) {
                currentTemplateComponent21.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
              // Twelfth, UPDATE_NOT_OWN_PROFILE, placed between UPDATE_USER and DELETE_USER and
              // not next to READ_NOT_OWN_PROFILE. doBuildComponentTree keeps the same placement.
              Map<String, Object> childTemplateParameters11 = new StringHashMap();
              childTemplateParameters11.put("p", Permission.UPDATE_NOT_OWN_PROFILE);
              childTemplateParameters11.put("rp", rp);
              TemplateComponent currentTemplateComponent22 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent11;
              if (currentTemplateComponent22 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent11 == null) {
                  childTemplateComponent11 = new Permission_HtmlTemplateComponent(currentTemplateComponent22, childTemplateName, childTemplateParameters11);
                } else {
                  childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
                }
              } else {
                childTemplateComponent11 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters11);
              }
              childTemplateComponent11.setRefName("Permission");
              TemplateComponent currentTemplateComponent23 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent23 != null) {
                currentTemplateComponent23.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
              // Thirteenth, DELETE_USER, the last user entry.
              Map<String, Object> childTemplateParameters12 = new StringHashMap();
              childTemplateParameters12.put("p", Permission.DELETE_USER);
              childTemplateParameters12.put("rp", rp);
              TemplateComponent currentTemplateComponent24 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent12;
              if (currentTemplateComponent24 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent12 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent12 == null) {
                  childTemplateComponent12 = new Permission_HtmlTemplateComponent(currentTemplateComponent24, childTemplateName, childTemplateParameters12);
                } else {
                  childTemplateComponent12.setTemplateParameters(childTemplateParameters12);
                }
              } else {
                childTemplateComponent12 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters12);
              }
              childTemplateComponent12.setRefName("Permission");
              TemplateComponent currentTemplateComponent25 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent25 != null) {
                currentTemplateComponent25.addChildTemplateComponent(childTemplateComponent12.getTemplateName(), childTemplateComponent12);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent12, builderContext);
              // Fourteenth, CREATE_USERGROUP, the first of four group entries in create, read,
              // update, delete order.
              Map<String, Object> childTemplateParameters13 = new StringHashMap();
              childTemplateParameters13.put("p", Permission.CREATE_USERGROUP);
              childTemplateParameters13.put("rp", rp);
              TemplateComponent currentTemplateComponent26 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent13;
              if (currentTemplateComponent26 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent13 == null) {
                  childTemplateComponent13 = new Permission_HtmlTemplateComponent(currentTemplateComponent26, childTemplateName, childTemplateParameters13);
                } else {
                  childTemplateComponent13.setTemplateParameters(childTemplateParameters13);
                }
              } else {
                childTemplateComponent13 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters13);
              }
              childTemplateComponent13.setRefName("Permission");
              TemplateComponent currentTemplateComponent27 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent27 != null) {
                currentTemplateComponent27.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent13, builderContext);
              // Fifteenth, READ_USERGROUP. Like every permission child, it is looked up under the
              // shared template name "Permission".
              Map<String, Object> childTemplateParameters14 = new StringHashMap();
              childTemplateParameters14.put("p", Permission.READ_USERGROUP);
              childTemplateParameters14.put("rp", rp);
              TemplateComponent currentTemplateComponent28 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent14;
              if (currentTemplateComponent28 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent14 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent14 == null) {
                  childTemplateComponent14 = new Permission_HtmlTemplateComponent(currentTemplateComponent28, childTemplateName, childTemplateParameters14);
                } else {
                  childTemplateComponent14.setTemplateParameters(childTemplateParameters14);
                }
              } else {
                childTemplateComponent14 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters14);
              }
              childTemplateComponent14.setRefName("Permission");
              TemplateComponent currentTemplateComponent29 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent29 != null) {
                currentTemplateComponent29.addChildTemplateComponent(childTemplateComponent14.getTemplateName(), childTemplateComponent14);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent14, builderContext);
              // Sixteenth, UPDATE_USERGROUP.
              Map<String, Object> childTemplateParameters15 = new StringHashMap();
              childTemplateParameters15.put("p", Permission.UPDATE_USERGROUP);
              childTemplateParameters15.put("rp", rp);
              TemplateComponent currentTemplateComponent30 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent15;
              if (currentTemplateComponent30 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent15 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent15 == null) {
                  childTemplateComponent15 = new Permission_HtmlTemplateComponent(currentTemplateComponent30, childTemplateName, childTemplateParameters15);
                } else {
                  childTemplateComponent15.setTemplateParameters(childTemplateParameters15);
                }
              } else {
                childTemplateComponent15 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters15);
              }
              childTemplateComponent15.setRefName("Permission");
              TemplateComponent currentTemplateComponent31 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent31 != null) {
                currentTemplateComponent31.addChildTemplateComponent(childTemplateComponent15.getTemplateName(), childTemplateComponent15);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent15, builderContext);
              // Seventeenth, DELETE_USERGROUP, the last group entry before the four role
              // permissions.
              Map<String, Object> childTemplateParameters16 = new StringHashMap();
              childTemplateParameters16.put("p", Permission.DELETE_USERGROUP);
              childTemplateParameters16.put("rp", rp);
              TemplateComponent currentTemplateComponent32 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent16;
              if (currentTemplateComponent32 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent16 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent16 == null) {
                  childTemplateComponent16 = new Permission_HtmlTemplateComponent(currentTemplateComponent32, childTemplateName, childTemplateParameters16);
                } else {
                  childTemplateComponent16.setTemplateParameters(childTemplateParameters16);
                }
              } else {
                childTemplateComponent16 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters16);
              }
              childTemplateComponent16.setRefName("Permission");
              TemplateComponent currentTemplateComponent33 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent33 != null) {
                currentTemplateComponent33.addChildTemplateComponent(childTemplateComponent16.getTemplateName(), childTemplateComponent16);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent16, builderContext);
              // Eighteenth, CREATE_ROLE. It is the same constant that onEnter and doHasAccess
              // require of the current user before a new role can be made on this page.
              Map<String, Object> childTemplateParameters17 = new StringHashMap();
              childTemplateParameters17.put("p", Permission.CREATE_ROLE);
              childTemplateParameters17.put("rp", rp);
              TemplateComponent currentTemplateComponent34 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent17;
              if (currentTemplateComponent34 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent17 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent17 == null) {
                  childTemplateComponent17 = new Permission_HtmlTemplateComponent(currentTemplateComponent34, childTemplateName, childTemplateParameters17);
                } else {
                  childTemplateComponent17.setTemplateParameters(childTemplateParameters17);
                }
              } else {
                childTemplateComponent17 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters17);
              }
              childTemplateComponent17.setRefName("Permission");
              TemplateComponent currentTemplateComponent35 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent35 != null) {
                currentTemplateComponent35.addChildTemplateComponent(childTemplateComponent17.getTemplateName(), childTemplateComponent17);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent17, builderContext);
              // Nineteenth, READ_ROLE, second of the role entries, which follow create, read,
              // update, delete order.
              Map<String, Object> childTemplateParameters18 = new StringHashMap();
              childTemplateParameters18.put("p", Permission.READ_ROLE);
              childTemplateParameters18.put("rp", rp);
              TemplateComponent currentTemplateComponent36 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent18;
              if (currentTemplateComponent36 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent18 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent18 == null) {
                  childTemplateComponent18 = new Permission_HtmlTemplateComponent(currentTemplateComponent36, childTemplateName, childTemplateParameters18);
                } else {
                  childTemplateComponent18.setTemplateParameters(childTemplateParameters18);
                }
              } else {
                childTemplateComponent18 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters18);
              }
              childTemplateComponent18.setRefName("Permission");
              TemplateComponent currentTemplateComponent37 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent37 != null) {
                currentTemplateComponent37.addChildTemplateComponent(childTemplateComponent18.getTemplateName(), childTemplateComponent18);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent18, builderContext);
              // Twentieth, UPDATE_ROLE, the same constant doHasAccess requires of the current user
              // when an existing role is on the page.
              Map<String, Object> childTemplateParameters19 = new StringHashMap();
              childTemplateParameters19.put("p", Permission.UPDATE_ROLE);
              childTemplateParameters19.put("rp", rp);
              TemplateComponent currentTemplateComponent38 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent19;
              if (currentTemplateComponent38 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent19 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent19 == null) {
                  childTemplateComponent19 = new Permission_HtmlTemplateComponent(currentTemplateComponent38, childTemplateName, childTemplateParameters19);
                } else {
                  childTemplateComponent19.setTemplateParameters(childTemplateParameters19);
                }
              } else {
                childTemplateComponent19 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters19);
              }
              childTemplateComponent19.setRefName("Permission");
              TemplateComponent currentTemplateComponent39 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent39 != null) {
                currentTemplateComponent39.addChildTemplateComponent(childTemplateComponent19.getTemplateName(), childTemplateComponent19);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent19, builderContext);
              // Twenty-first, DELETE_ROLE, the last role entry.
              Map<String, Object> childTemplateParameters20 = new StringHashMap();
              childTemplateParameters20.put("p", Permission.DELETE_ROLE);
              childTemplateParameters20.put("rp", rp);
              TemplateComponent currentTemplateComponent40 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent20;
              if (currentTemplateComponent40 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent20 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent20 == null) {
                  childTemplateComponent20 = new Permission_HtmlTemplateComponent(currentTemplateComponent40, childTemplateName, childTemplateParameters20);
                } else {
                  childTemplateComponent20.setTemplateParameters(childTemplateParameters20);
                }
              } else {
                childTemplateComponent20 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters20);
              }
              childTemplateComponent20.setRefName("Permission");
              TemplateComponent currentTemplateComponent41 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent41 != null) {
                currentTemplateComponent41.addChildTemplateComponent(childTemplateComponent20.getTemplateName(), childTemplateComponent20);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent20, builderContext);
              // Twenty-second and last permission child on the page, ADMIN_APP. It is also the
              // last child doBuildComponentTree builds, so both methods end their sequences with
              // it.
              Map<String, Object> childTemplateParameters21 = new StringHashMap();
              childTemplateParameters21.put("p", Permission.ADMIN_APP);
              childTemplateParameters21.put("rp", rp);
              TemplateComponent currentTemplateComponent42 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent21;
              if (currentTemplateComponent42 != null) {
                String childTemplateName = "Permission";
                childTemplateComponent21 = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent21 == null) {
                  childTemplateComponent21 = new Permission_HtmlTemplateComponent(currentTemplateComponent42, childTemplateName, childTemplateParameters21);
                } else {
                  childTemplateComponent21.setTemplateParameters(childTemplateParameters21);
                }
              } else {
                childTemplateComponent21 = new Permission_HtmlTemplateComponent(null, null, null, childTemplateParameters21);
              }
              childTemplateComponent21.setRefName("Permission");
              TemplateComponent currentTemplateComponent43 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent43 != null) {
                currentTemplateComponent43.addChildTemplateComponent(childTemplateComponent21.getTemplateName(), childTemplateComponent21);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent21, builderContext);
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</fieldset>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // South action bar with the three buttons whose widget names initEventHandlers binds to
      // click handlers.
      builderContext.append("<div class=\"jt-bl-south ");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditRole_aqn8qr_b0c1a0a"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        // The Save button's ref path "saveRole" is the name initEventHandlers looks up to attach
        // the save handler.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveRole"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveRole")})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button submit-btn\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The button label follows the mode: EditRole.Create for a new role and General.Save for
        // an existing one. The first is written through localizedMsgForTemplateContent; the second
        // is localized and then HTML-escaped explicitly.
        if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null)) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Create", builderContext, new Object[0]);
        } else {
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        // The Clear button's ref path "clearRole" ties it to the handler that empties rp and
        // refreshes.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearRole"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearRole")})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button btn\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditRole.Clear", builderContext, new Object[0]);
        builderContext.append("</button>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        // The Cancel button's ref path "cancelRole" ties it to the handler that only goes back in
        // history.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelRole"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelRole")})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button btn\"");
        builderContext.append(">");
        // The Cancel label uses the shared General.Cancel message and is escaped the same way as
        // Save's label.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
        builderContext.append("</button>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Builds the same child tree as renderTemplate but writes no markup: the breadcrumb first, then
   * the 47 Permission children in the same order with the same "p" and "rp" parameters. Unlike
   * renderTemplate, it calls buildComponentTree instead of buildTemplateComponent, sets no ref
   * names, and uses each child's one-argument constructor when there is no current component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The breadcrumb's "nav" list is built the same way as in renderTemplate: Roles plus its
      // template URI first, then the new-role label or the role's name.
      childTemplateParameters.put("nav", ListSequence.<String[]>fromListAndArray(new ArrayList<String[]>(), new String[][]{
        new String[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.Roles", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Roles", "", new QueryParameter[0])}, 
        new String[]{(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), null) ?
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.New_Role", new Object[]{builderContext}) :
          (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")
          )}
      }));
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "AdminBreadcrumb";
          // Reuse check: an old child is reused when one exists, otherwise a new one is created.
          // This is renderTemplate's check written with the condition the other way round.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is attached inside the branch that has already found a non-null current
          // component, so the component is not read a second time.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Detached fallback through the one-argument constructor, unlike the four-argument null
          // form renderTemplate uses.
          childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child's own tree building and does not render it.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Second child of the tree and first permission, READ_ISSUE, matching the first Reporter
      // entry on the page. Each block here has its own scope, so unlike renderTemplate no locals
      // need numbers.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Third child, CREATE_ISSUE. The parentheses around the constant have no effect on the
      // value.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Fourth child, LINK_ISSUE, at the same position as its Reporter entry in renderTemplate.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.LINK_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Fifth child, CREATE_ATTACHMENT_ISSUE. Its map gets the field rp as it is at this moment,
      // which is null if onEnter has not run yet.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_ATTACHMENT_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Sixth child, CREATE_COMMENT, the first of the four comment permissions in the tree.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_COMMENT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Seventh child, READ_COMMENT. A reused old child gets this new map in place of its previous
      // parameters.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_COMMENT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Eighth child, UPDATE_COMMENT.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_COMMENT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Ninth child, DELETE_COMMENT, closing the comment entries.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_COMMENT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Tenth child, READ_PROFILE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_PROFILE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Eleventh child, UPDATE_PROFILE, the last entry of the Reporter group's order.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_PROFILE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twelfth child, PRIVATE_READ_ISSUE, the first entry of the Advanced group's order. This
      // method has no group boundaries, and the blocks just follow one another.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.PRIVATE_READ_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirteenth child, UPDATE_ISSUE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Fourteenth child, PRIVATE_UPDATE_ISSUE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.PRIVATE_UPDATE_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Fifteenth child, DELETE_ISSUE. As everywhere in this method, it is attached to the current
      // component before its tree is built.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Sixteenth child, VIEW_VOTERS.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.VIEW_VOTERS));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Seventeenth child, VIEW_WATCHERS.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.VIEW_WATCHERS));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Eighteenth child, UPDATE_WATCHERS.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_WATCHERS));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Nineteenth child, UPDATE_ATTACHMENT_ISSUE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_ATTACHMENT_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twentieth child, DELETE_ATTACHMENT_ISSUE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_ATTACHMENT_ISSUE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-first child, CREATE_WATCH_FOLDER, the first of the four watch folder entries.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_WATCH_FOLDER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-second child, DELETE_WATCH_FOLDER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_WATCH_FOLDER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-third child, SHARE_WATCH_FOLDER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.SHARE_WATCH_FOLDER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-fourth child, UPDATE_WATCH_FOLDER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_WATCH_FOLDER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-fifth child, READ_WORK_ITEM.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_WORK_ITEM));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-sixth child, UPDATE_WORK_ITEM, the last entry of the Advanced group's order.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_WORK_ITEM));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-seventh child, CREATE_PROJECT, the first entry of the Administrative group's order.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_PROJECT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-eighth child, READ_PROJECT.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_PROJECT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Twenty-ninth child, UPDATE_PROJECT.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_PROJECT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirtieth child, DELETE_PROJECT.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_PROJECT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-first child, UPDATE_NOT_OWN_COMMENT.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_NOT_OWN_COMMENT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-second child, DELETE_NOT_OWN_COMMENT.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_NOT_OWN_COMMENT));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-third child, UPDATE_NOT_OWN_WORK_ITEM.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_NOT_OWN_WORK_ITEM));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-fourth child, READ_NOT_OWN_PROFILE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_NOT_OWN_PROFILE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-fifth child, CREATE_USER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_USER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-sixth child, READ_USER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_USER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-seventh child, UPDATE_USER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_USER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-eighth child, UPDATE_NOT_OWN_PROFILE, between UPDATE_USER and DELETE_USER as on the
      // page.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_NOT_OWN_PROFILE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Thirty-ninth child, DELETE_USER.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_USER));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Fortieth child, CREATE_USERGROUP.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_USERGROUP));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-first child, READ_USERGROUP.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_USERGROUP));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-second child, UPDATE_USERGROUP.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_USERGROUP));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-third child, DELETE_USERGROUP.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_USERGROUP));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-fourth child, CREATE_ROLE, the constant onEnter and doHasAccess check for the
      // current user on a new-role page.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.CREATE_ROLE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-fifth child, READ_ROLE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.READ_ROLE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-sixth child, UPDATE_ROLE, the constant doHasAccess checks when an existing role is
      // on the page.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.UPDATE_ROLE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-seventh child, DELETE_ROLE.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.DELETE_ROLE));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      // Forty-eighth and last child, ADMIN_APP. Counting the breadcrumb, the tree has 48 direct
      // children, the same children renderTemplate builds.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Permission.ADMIN_APP));
      childTemplateParameters.put("rp", rp);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "Permission";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Empties the shared permission list. Only the clear handler calls it in this code, and it calls
   * it just before queuing a refresh.
   */
  public void clearAll() {
    // The list object is emptied, not replaced, so every Permission child that was given it still
    // holds the same, now empty, list.
    ListSequence.<Permission>fromList(rp).clear();
  }

  /**
   * With an action controller, the page parameters come from the action's "name" and "r" strings;
   * without one, the superclass decides. onEnter then lets a non-null "name" take priority over
   * "r".
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The raw "name" action parameter is converted to a String through the typeConvertManager
      // bean and stored under "name".
      MapSequence.fromMap(rootMap).put("name", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("name"), String.class.getName()));
      // The raw "r" action parameter is converted to an Entity by the same converter. onEnter
      // later treats an entity equal to null as create mode.
      MapSequence.fromMap(rootMap).put("r", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("r"), Entity.class.getName()));
      return rootMap;
    }
    // With no controller, the superclass's initTemplateParameters result is used unchanged.
    return super.initTemplateParameters();
  }

  /**
   * Returns true only for a non-null string of length one or more, so both "" and null give false.
   * A string of spaces, such as "  ", counts as not empty. fillLayoutParameters uses this test to
   * choose between the two titles.
   */
  public static boolean isNotEmpty(String text) {
    // length() is never negative, so the <= 0 test only catches the empty string.
    if (text == null || text.length() <= 0) {
      return false;
    }
    return true;
  }
}
