/*
 * Renders the admin panel for TeamCity server entities as HTML and handles its add, edit, enable
 * and delete actions. The output is an "add" link, then a table with one row per stored server
 * (checkbox, URL, login, edit and delete links), then an embedded edit-dialog child registered
 * under "ets". The add and edit handlers look that child up and open it with a callback that
 * queues a refresh of the parent component. The delete handler checks admin permission, removes
 * the entity, flushes the session and refreshes the same way. onEnter defaults
 * "allowRegularUiUpdate" to false, and both renderTemplate and doBuildComponentTree pass it on to
 * the dialog.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityServers_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity flag: reset to true by the before-render handler and flipped by isOdd on each call.
   */
  private Boolean odd;

  public TeamcityServers_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityServers_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the default template name "TeamcityServers", with no parent component and no action
   * controller.
   */
  public TeamcityServers_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "TeamcityServers", templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent() {
    super(null, null, "TeamcityServers");
  }

  /**
   * Handlers are keyed by the event names of widgets from this template, so the widget names used
   * here must match the cn/ref paths emitted in renderTemplate.
   */
  protected void initEventHandlers() {
    // Resetting parity before each render makes the row alternation restart at the same state
    // every time the template is built.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        TeamcityServers_HtmlTemplateComponent.this.odd = true;
      }
    };
    this.addEventHandler(new TemplateEventHandler(getWidget("enableServer").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }));

    // The dialog is fetched from this component's children by the name "ets", so it must already
    // have been registered by renderTemplate or doBuildComponentTree; otherwise the map lookup
    // yields null and the call fails. Null is passed in place of an entity.
    this.addEventHandler(new TemplateEventHandler(getWidget("addServer").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditTeamcityServerDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityServers_HtmlTemplateComponent.this).get("ets")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ts) {
            Widget.addCommandResponseSafe(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }));

    // Parameter 0 comes from the p0 attribute written on the row's edit link, which holds the
    // server converted to a string by the typeConvertManager bean, so the dialog opens for that
    // row's entity.
    this.addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditTeamcityServerDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityServers_HtmlTemplateComponent.this).get("ets")).showDlg((Entity) (HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ts) {
            Widget.addCommandResponseSafe(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }));


    // Bound to a method-call event path rather than a widget click; the entity argument is read
    // from the event parameter "__param__ts".
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        TeamcityServers_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__ts", Entity.class));
      }
    });
  }

  /**
   * Only fills in a default when the parameter is absent, so a value supplied by the caller, true
   * or false, is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Writes the whole panel into builderContext; indentation is tracked manually, so every
   * increaseIndent below has a matching decreaseIndent before the closing tag.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"));
    // Registering this id makes later refreshes target the outer div rendered below.
    setRefreshElementId(id);

    // When the component is rendered hidden the helper has already produced its output, so nothing
    // else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("servers"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addServer"))));
    builderContext.append("\"");

    builderContext.append(" class=\"table__action-before\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    ((Localizer) ServiceLocator.getBean("localizer"))
      .localizedMsgForTemplateContent("TeamcityServers.Add_TeamCity_Server", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The table is emitted only if at least one TeamcityServer exists; with none, the panel holds
    // only the add link and the dialog. The query runs again for the loop below.
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("TeamcityServer"))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table-light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Column widths are 50%, 35% and 12%, matching the URL, login and actions cells of each row.
      builderContext.append("<col width=\"50%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"35%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"12%\"/>");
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
      ((Localizer) ServiceLocator.getBean("localizer"))
        .localizedMsgForTemplateContent("TeamcityServers.TeamCity_Server_URL", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer"))
                                                  .localizedMsg("Connection.Login")));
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

      // One table row per stored server, in the order the query returns them.
      for (final Entity server : QueryOperations.queryGetAll("TeamcityServer")) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The server is folded into the input name, and below into the id, so each row's checkbox
        // is distinct even though all share the "enableServer" widget.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableServer"),
          (Object) server)));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableServer"));
        builderContext.append("\"");

        // p0 carries the server entity as a string so the event handlers can recover it through
        // parameter 0.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableServer"), (Object) server)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip is derived from the current enabled flag: "Disable" text for an enabled
        // server, "Enable" text otherwise.
        builderContext.append(HtmlStringUtil.html(((TeamcityServers_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).enableServerTitle(server)));
        builderContext.append("\"");

        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");

        // registerInputValue binds the current "enabled" value to this input; on submit the
        // populator writes the posted boolean back into the entity. The checkbox gets
        // checked="checked" only when the resulting value converts to true, with false as the
        // fallback. For example, a server whose enabled field is true renders as a checked box.
        if (InputUtil.toBoolean(
          builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(server, "enabled", Boolean.class, null), new ValuePopulator() {
            public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
              BoundValue<Boolean> typedBoundValue = boundValue;
              // The cast to Comparable is required by PrimitiveAssociationSemantics.set; the field
              // binding records which entity field this input updates.
              PrimitiveAssociationSemantics.set(server, "enabled", (Comparable) (typedBoundValue.<Boolean>getParameterValue(boolean.class)), Boolean.class);
              typedBoundValue.addFieldBinding(EntityFieldHandler.create(server.getId(), "enabled"));
            }
          }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableServer"), (Boolean) true, (Object) server), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        // URL and login are HTML-escaped before output since they are stored user data.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(server, "url", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(server, "login", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");

        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), (Object) server)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Edit")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");

        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        // The remove link carries both the server (p0) and its URL (p1), and both go into its id,
        // so the id stays unique per row.
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(server, "url", String.class, null))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), (Object) server, (Object) PrimitiveAssociationSemantics.get(server, "url", String.class, null))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
        builderContext.append("</a>");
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

    // The dialog receives this component's "allowRegularUiUpdate" value, which onEnter has
    // defaulted to false when it was missing.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      // An instance left from the previous build is reused with fresh parameters instead of
      // creating a new dialog; only when none exists is a new one created with this component as
      // parent.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the dialog is built detached, with no controller, parent or
      // name.
      childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("ets");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration under the template name "ets" is what lets the add and edit handlers find the
      // dialog through getChildrenTemplateComponents.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog is rendered before the closing div, so its markup lies inside the refreshable
    // element.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    // Balances the increaseIndent made right after the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child tree without producing HTML, repeating the dialog setup from renderTemplate
   * so the "ets" child exists for the event handlers. Here the child is attached inside the branch
   * where a current component exists; otherwise a dialog is built from the parameters alone.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Flips before returning, so after the render reset to true the calls yield false, true, false,
   * and so on.
   */
  public Boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Removal runs only after checkAccess has evaluated the permission check, which requires the
   * current user to hold ADMIN_APP, with a localized access-violation message. The flush writes
   * the removal to the session before the parent refresh is queued.
   */
  public void delete(Entity ts) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        UserImpl currentUser = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
        return currentUser.hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityServers_TemplateController.Access_rights_violation"));

    EntityOperations.remove(ts);
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * The enabled flag is unboxed by the conditional, so a server whose "enabled" value is null
   * cannot be given a title here.
   */
  private String enableServerTitle(Entity server) {
    return PrimitiveAssociationSemantics.<Boolean>get(server, "enabled", Boolean.class, null) ?
           ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityServers_TemplateController.Disable_server") :
           ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityServers_TemplateController.Enable_server");
  }
}
