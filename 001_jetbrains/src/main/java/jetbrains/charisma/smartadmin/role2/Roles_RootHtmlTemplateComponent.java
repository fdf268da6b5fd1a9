/*
 * Renders the role administration panel as HTML and handles deleting a role from it.
 * renderTemplate writes a titled panel. When no Role entity exists, it shows a message, with a
 * link to the EditRole page only for users holding CREATE_ROLE. Otherwise it shows a table of all
 * roles sorted by name, whose edit and delete links depend on UPDATE_ROLE and DELETE_ROLE.
 * doHasAccess gates the page on READ_ROLE, and fillLayoutParameters supplies the layout title. The
 * delete event handler registered in initEventHandlers passes a posted entity to delete, which
 * removes it and queues a refresh of the panel.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Roles_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Toggle state for isOdd; the before-render handler resets it to true on every render, so the
   * toggle sequence restarts with each render.
   */
  private Boolean odd;

  public Roles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when a controller action owns the component and there is no parent; a non-null controller
   * also makes initTemplateParameters return a new empty map.
   */
  public Roles_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors take no name and fix the template name to "Roles", the same name the
   * controller passes when it builds this component.
   */
  public Roles_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Roles", templateParameters);
  }

  public Roles_RootHtmlTemplateComponent() {
    super(null, null, "Roles");
  }

  /**
   * Installs two hooks: the before-render reset of odd, and an event handler bound to the event
   * path built from "methodCall_delete".
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
      }
    };
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        // The event parameter "__param__r" is converted to an Entity and handed to delete, which
        // runs its own permission check before removing anything.
        Roles_RootHtmlTemplateComponent.this.delete((Entity) ControllerOperations.getEventParameter("__param__r", Entity.class));
      }
    });
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The title is the localized message keyed Roles.Roles_|_{0}, with {0} filled by the
    // application name, HTML-escaped because it ends up in markup.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Roles.Roles_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access needs READ_ROLE; the current resident user is both the receiver, through its
    // persistent User class, and the argument of hasPermission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id is read through ParameterUtil for the "id" key, with the component's full
    // labeled name for "rolesPanel" passed alongside; the result is registered as this component's
    // refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rolesPanel"));
    setRefreshElementId(id);
    // If tryRenderHidden reports it has handled the panel, nothing else is written; the refresh id
    // has already been set, so it stays registered either way.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rolesPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same "id" key and "rolesPanel" labeled name used for the refresh id
    // above, and its result is escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent below is paired with a decreaseIndent before the matching closing tag;
    // markup added here must keep those pairs balanced, or every following line is mis-indented.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.Roles", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emptiness is tested on the whole Role set, so the table branch runs only when at least one
    // role exists; the header count later runs its own size query.
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("Role"))) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ROLE, CurrentUserResidence.getResident())) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.No_roles_{create_new_role}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Callback that fills the {create_new_role} placeholder of the surrounding message, so
          // the link is written inline inside the translated sentence.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject1"))));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            // EditRole is linked with no query parameters and so with no role name, unlike the
            // per-row edit links below that pass the role's name.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter[]{})));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.create_new_role", builderContext);
            builderContext.append("</a>");
          }
        });
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.No_roles_And_you_have_no_rights_to_create_new_one", builderContext);
      }
    } else {
      // Same CREATE_ROLE check as the empty branch, but here it writes a stand-alone link styled
      // table__action-before ahead of the table.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ROLE, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRole2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRole2"))));
        builderContext.append("\"");
        builderContext.append(" class=\"table__action-before\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter[]{})));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.Create_new_role", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.Name_{count_total}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Fills {count_total} in the Name header with a span holding the total number of roles;
        // with 3 roles, for example, the Roles._{0}_total message is given 3.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"table__count\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles._{0}_total", builderContext, QueryOperations.getSize(QueryOperations.queryGetAll("Role")));
          builderContext.append("</span>");
        }
      });
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.Description", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.Permissions", builderContext);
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
      // One row per role, sorted by the name property; the UPDATE_ROLE and DELETE_ROLE checks
      // inside are evaluated again for every row against the current user.
      for (final Entity r : QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", new SortByProperty(null, "name", true))) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With UPDATE_ROLE the name becomes a link to EditRole carrying the role's name as the
        // "name" query parameter; otherwise it is plain escaped text. A role without a name both
        // shows and links with the default "<no role>".
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ROLE, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editRole"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 carries the row entity converted to a string by the typeConvertManager bean, then
          // HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Unlike the panel-level ids, checkId here also receives the row entity.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRole"), r)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The description is stored as a blob and read as a string before escaping.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(r, "description")));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The permissions text comes from the role's persistent Role class, given the row entity.
        builderContext.append(((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).getPermissionsAsString(r));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td align=\"right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With DELETE_ROLE this writes a javascript:void(0) link whose p0 and p1 attributes carry
        // the entity and its name. Without it, the cell holds only a non-breaking space.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.DELETE_ROLE, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteRole"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The id is derived from the "deleteRole" labeled name plus both the row entity and its
          // name.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteRole"), r, PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Roles.Delete", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.append("&nbsp;");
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
    // Closes the content div and then the panel div, undoing the two indent levels opened after
    // their start tags.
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
   * The DELETE_ROLE check is handed to UserImpl.checkAccess together with a localized refusal
   * message. The render-time check only decides whether the link appears, so the permission is
   * evaluated again here at call time.
   */
  public void delete(final Entity r) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.DELETE_ROLE, CurrentUserResidence.getResident());
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Roles_RootTemplateController.You_can_t_delete_this_role"));
    EntityOperations.remove(r);
    // The transient session is flushed right after removal, before the refresh is queued, so the
    // re-rendered panel is built after the removal has been flushed.
    DnqUtils.getCurrentTransientSession().flush();
    // Adds a refresh of this component as a command response, so the client redraws the panel.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Flips odd and returns the new value; after the before-render reset to true, successive calls
   * yield false, true, false and so on.
   */
  public Boolean isOdd() {
    odd = !odd;
    return odd;
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When a controller action owns the component, a new empty StringHashMap is returned in place
    // of the superclass's parameters; without an action the superclass decides.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
