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

// Role-editing template component: constructors, event handler wiring,
// layout parameters, access check and page setup.
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Permissions shown on the page for the current role; filled in onEnter and written back to the
   * role on save.
   */
  private List<Permission> rp;

  
  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
    
  }

  
  public EditRole_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
    
  }

  
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
    
  }

  
  public EditRole_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    
  }

  
  public EditRole_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditRole", templateParameters);
    
  }

  
  public EditRole_RootHtmlTemplateComponent() {
    super(null, null, "EditRole");
    
  }

  protected void initEventHandlers() {
    
    addEventHandler(new TemplateEventHandler(this.getWidget("saveRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The holder lets the inner visitor below read the role after it may be reassigned to a
        // newly created one.
        final Wrappers._T<Entity> role = new Wrappers._T<Entity>(((Entity) EditRole_RootHtmlTemplateComponent.this.getTemplateParameters().get("r")));
        if (EntityOperations.equals((Entity) role.value, null)) {
          // A new role is created only when the page was opened without one, using the entered
          // name.
          role.value = jetbrains.charisma.persistence.security.RoleImpl.constructor((String) ControllerOperations.getLabeledInputValue(EditRole_RootHtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("roleName", new Object[0])).getWidgetId(), String.class));
        }
        PrimitiveAssociationSemantics.set((Entity) role.value, "name", (Comparable) ControllerOperations.getLabeledInputValue(EditRole_RootHtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("roleName", new Object[0])).getWidgetId(), String.class), String.class);
        PrimitiveAssociationSemantics.setBlob((Entity) role.value, "description", (String) ControllerOperations.getLabeledInputValue(EditRole_RootHtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("roleDescr", new Object[0])).getWidgetId(), String.class));
        // Replaces the role's permissions wholesale with the contents of rp, so anything dropped
        // from rp is removed on save; an empty rp leaves the role with no permissions.
        DirectedAssociationSemantics.clearToMany((Entity) role.value, "permissions");
        ListSequence.fromList(EditRole_RootHtmlTemplateComponent.this.rp).select(new ISelector<Permission, Entity>() {
          @Override
          public Entity select(Permission it) {
            return jetbrains.charisma.persistence.security.RoleImpl.toDeprecated(it);
          }
        }).visitAll(new IVisitor<Entity>() {
          @Override
          public void visit(Entity permissionEntity) {
            DirectedAssociationSemantics.createToMany((Entity) role.value, "permissions", permissionEntity);
          }
        });
        // Flushes before the success message and navigation, so the message is shown only after
        // the changes are written.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditRole_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole_RootTemplateController.Changes_have_been_saved", new Object[0])));
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    
    addEventHandler(new TemplateEventHandler(this.getWidget("cancelRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, BaseHtmlTemplate.historyBack(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
    
    addEventHandler(new TemplateEventHandler(this.getWidget("clearRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Refreshes after clearing so the page shows the cleared state.
        EditRole_RootHtmlTemplateComponent.this.clearAll();
        Widget.addCommandResponseSafe(EditRole_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditRole_RootHtmlTemplateComponent.this));
      }
    }));
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title includes the role name only when it is non-empty, HTML-escaped before it goes into
    // the message.
    MapSequence.fromMap(templateParameters).put("title", (isNotEmpty((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) ?
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.Role_{0}", new Object[]{builderContext, HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))}) :
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole.Role", new Object[]{builderContext})
    ));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // && binds tighter than ||: an existing role needs UPDATE_ROLE, and creating one (no "r"
    // parameter) needs CREATE_ROLE.
    return !EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ROLE, CurrentUserResidence.getResident()) || EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), null) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ROLE, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    if ((String) getTemplateParameters().get("name") != null) {
      // A "name" parameter takes precedence: the role looked up by that name replaces any "r"
      // passed in.
      getTemplateParameters().put("r", QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", (String) getTemplateParameters().get("name")))));
    }
    // With no role resolved, only a user allowed to create roles may stay, and the page then
    // creates a new role; everyone else gets "not found".
    if (EntityOperations.equals(((Entity) getTemplateParameters().get("r")), null) && !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ROLE, CurrentUserResidence.getResident())) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditRole_RootTemplateController.Role_not_found", new Object[0]));
    }
    // rp is rebuilt on every entry, so edits to it last only for this page visit; for a new role
    // it starts empty.
    rp = ListSequence.fromList(new ArrayList<Permission>());
    if (!EntityOperations.equals(((Entity) getTemplateParameters().get("r")), null)) {
      // Stored permission entities are converted to Permission values here and back with
      // toDeprecated on save, so both directions must stay in step.
      ListSequence.fromList(rp).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("r")), "permissions")).select(new ISelector<Entity, Permission>() {
        @Override
        public Permission select(Entity it) {
          return jetbrains.charisma.persistence.security.RoleImpl.fromDeprecated(it);
        }
      }));
    }
  }

}
