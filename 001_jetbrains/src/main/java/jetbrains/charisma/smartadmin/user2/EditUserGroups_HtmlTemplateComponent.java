/*
 * Renders an administration panel showing the groups that the user entity in template parameter
 * "u" belongs to, with controls for adding the user to groups and unassigning them, and hosts a
 * group-picking dialog as a child component. Before each render, a handler loads the user's
 * "groups" association into a field. renderTemplate reads that field to choose between a short
 * note and a table, and getUserGroups sorts it by name for the table rows. The add click opens the
 * dialog pre-filled with the user's current groups, and the dialog reports its selection back
 * through the callback from onGroupsSelected, which applies the difference. Rendering, both click
 * handlers and doBuildComponentTree are all gated on the user being accessible for
 * Operation.UPDATE.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.project2.SelectGroupsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose default template name is "EditUserGroups"; the constructors differ only
 * in whether an action controller, a parent component, a custom name or parameters are supplied,
 * and pass null for the ones left out.
 */
public class EditUserGroups_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Raw "groups" association of the user, assigned by the before-render handler; renderTemplate's
   * emptiness test and getUserGroups both read it, so they depend on that handler having run first
   * in the same render.
   */
  private Iterable<Entity> userGroups;

  public EditUserGroups_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditUserGroups_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with no controller and no parent; doBuildComponentTree uses the same form
   * of the dialog constructor when there is no current component.
   */
  public EditUserGroups_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserGroups", templateParameters);
  }

  public EditUserGroups_HtmlTemplateComponent() {
    super(null, null, "EditUserGroups");
  }

  /**
   * Registers the before-render hook and two click handlers; each click handler takes an action
   * closure plus a Boolean closure that decides whether the action may run, and both closures
   * re-check UPDATE access on the user.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Takes the user from parameter "u" and reads its to-many "groups" link; this excludes the
        // all-users group, which the table adds as a fixed first row.
        EditUserGroups_HtmlTemplateComponent.this.userGroups = AssociationSemantics.getToMany(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "groups");
        // Resets the row-parity flag so each render starts the same way: with odd set to true, the
        // first isOdd call flips it and returns false.
        odd = true;
      }
    };
    // The "addUserToGroup" widget's click event; its link is emitted with the id and ref path
    // derived from the same name in renderTemplate, so the names must stay in sync.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addUserToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectGroupsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditUserGroups_HtmlTemplateComponent.this).get("SelectGroupsDialog")).showDlg(((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).getUserGroupsExcludingAllUsersGroup(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"))));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The guard: the action runs only when the user entity is accessible for UPDATE, which is
      // the same test renderTemplate uses before it emits any controls.
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).isAccessible(Operation.UPDATE, (Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));
      }
    }));
    // Unassign click; the group comes from event parameter 0, which the row link carries in its p0
    // attribute written from typeConvertManager.toString(g).
    this.addEventHandler(new TemplateEventHandler(this.getWidget("removeUserFromGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).removeGroup(((Entity)HtmlComponentUtil.getParameter(0, Entity.class)), ((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")));
        // Flushing the transient session makes the removal persistent before the refresh, so the
        // re-rendered panel reads the updated association.
        DnqUtils.getCurrentTransientSession().flush();
        // Queues a command response that re-renders this component into the element whose id
        // setRefreshElementId recorded.
        Widget.addCommandResponseSafe(EditUserGroups_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserGroups_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).isAccessible(Operation.UPDATE, (Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"));
      }
    }));
  }

  /**
   * Writes the panel HTML to builderContext; every increaseIndent below is matched by a
   * decreaseIndent, so the closing tags line up with their openers.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the full labeled input name of "editUserGroupsPanel"; registering it as
    // the refresh element id is what lets HtmlTemplate.refresh replace this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserGroupsPanel")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it rendered the component in hidden form, none of the
    // markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the ref path that links the element back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserGroupsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserGroupsPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without UPDATE access only the two empty panel divs are written: no note, no table and no
    // dialog child.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(Operation.UPDATE, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
      // With no groups in the association, only a note is shown; the table appears only in the
      // else branch.
      if (QueryOperations.isEmpty(this.userGroups)) {
        builderContext.appendIndent();
        builderContext.append("<p class=\"note\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With Ring integration enabled, groups are managed in Ring, so the note links to Ring's
        // user-groups URL instead of the local dialog.
        if (RingSettingsImpl.isIntegrationEnabled()) {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Manage_users_inside_{Ring}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html(((AuthClientWrapper)ServiceLocator.getBean("ringAuthClient")).getUserGroupsURL()));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RingPlugin.Ring", new Object[0])));
              builderContext.append("</a>");
            }
          }});
        } else {
          // Without Ring, the note holds the add link, whose id is derived from "addUserToGroup"
          // to match the click handler registered above.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup")})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Add_to_groups", builderContext, new Object[0]);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {
        // Non-empty case; the message key differs from the empty case, "{Ring_app}" against
        // "{Ring}".
        if (RingSettingsImpl.isIntegrationEnabled()) {
          builderContext.appendIndent();
          builderContext.append("<p class=\"note\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Manage_users_inside_{Ring_app}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html(((AuthClientWrapper)ServiceLocator.getBean("ringAuthClient")).getUserGroupsURL()));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("RingPlugin.Ring", new Object[0])));
              builderContext.append("</a>");
            }
          }});
          builderContext.append("</p>");
          builderContext.appendNewLine();
        } else {
          // Same add link as the empty case, but labelled for both adding and removing, since the
          // table below has groups in it.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup")})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Add_to_groups_/_remove_from_groups", builderContext, new Object[0]);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        // Three columns sized 45%, 45% and 10%: group name, description, and a narrow cell for the
        // unassign link.
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col width=\"45%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"45%\"/>");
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
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Group_name_{count_total}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"table__count\">");
            // the all-users group is listed too, so it is counted on top of the user's own groups
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups._{0}_total", builderContext, new Object[]{AssociationSemantics.getToManySize(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "groups") + 1L});
            builderContext.append("</span>");
          }
        }});
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Group_description", builderContext, new Object[0]);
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
        builderContext.appendIndent();
        // Fixed first row for the group held in the "allUsersGroup" bean, written whether or not
        // the association lists it; its last cell stays empty, so it can never be unassigned here.
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.{all_users_group_name}{all_users}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // Links to the EditGroup template by the group name;
            // UserGroupImpl.getAllUsersGroupNameInLocale() is passed as the fallback value of the
            // name lookup.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("allUsersGroup")), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("allUsersGroup")), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
            builderContext.append("</a>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"lightText\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups._all_users", builderContext, new Object[0]);
            builderContext.append("</span>");
          }
        }});
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The description is read with a null fallback and escaped; the cell uses the same layout
        // as the per-group rows below.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("allUsersGroup")), "description", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td></td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        // Iterates the field loaded before render, sorted by name through getUserGroups; each row
        // captures g as final for the closures that render its cells.
        for (final Entity g : ((EditUserGroups_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserGroups(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.{group_name}{total_users}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" href=\"");
              // Each group name links to its EditGroup page; the localized all-users name is again
              // passed as the fallback for the name lookup.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P0_E0<String>() {
                public String invoke() {
                  return (String)PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
                }
              }.invoke()));
              builderContext.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"table__count\">");
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups._{0}_users", builderContext, new Object[]{QueryOperations.getSize(((UserGroupImpl)DnqUtils.getPersistentClassInstance(g, "UserGroup")).getUsers(g))});
              builderContext.append("</span>");
            }
          }});
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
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
          // The unassign link is written only when the user is not a guest and Ring integration is
          // off; otherwise the cell stays empty.
          if (!(((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isGuest(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) && !(RingSettingsImpl.isIntegrationEnabled())) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeUserFromGroup"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // Serializes the row's group into p0; the remove handler reads it back with
            // HtmlComponentUtil.getParameter(0, Entity.class).
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(g)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // Adding g to the id inputs gives each row's link its own id while every row shares
            // the "removeUserFromGroup" event.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeUserFromGroup"), g})));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUserGroups.Unassign", builderContext, new Object[0]);
            builderContext.append("</a>");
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
      // Builds the dialog child inline after the panel content; its only parameter is the
      // selection callback, stored under the key "onGroupSelected".
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onGroupsSelected());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectGroupsDialog";
        // If the builder context holds a child of the same name from an earlier pass, it is reused
        // with the new parameters rather than created again.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the dialog is made with no controller, parent or name, and is
        // registered nowhere.
        childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "SelectGroupsDialog" matches the key the add handler uses to look the child
      // up.
      childTemplateComponent.setRefName("SelectGroupsDialog");
      TemplateComponent currentTemplateComponent_0 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_0 != null) {
        currentTemplateComponent_0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Wraps the child in an AbstractWrapper whose shouldRenderUnWrapped answers false; the
      // wrapper is not kept in a local variable.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Renders the dialog's markup into the same builderContext, so it ends up inside the
      // panel-content div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes jt-panel-content and then the outer panel div, undoing the two increaseIndent calls
    // made after they were opened.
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
   * Builds the same dialog child as renderTemplate, under the same UPDATE check, but writes no
   * markup; reusing an old child keeps its component state.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(Operation.UPDATE, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("onGroupSelected", ((EditUserGroups_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).onGroupsSelected());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectGroupsDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registers the child under its template name so that later lookups by
        // "SelectGroupsDialog" can find it.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the constructor that takes only parameters is used and the
        // child is not registered.
        childTemplateComponent = new SelectGroupsDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Returns the callback handed to the dialog: it compares the chosen groups with the user's
   * current groups (all-users excluded) and changes only the difference.
   */
  public _FunctionTypes._void_P1_E0<? super Iterable<Entity>> onGroupsSelected() {
    return new _FunctionTypes._void_P1_E0<Iterable<Entity>>() {
      public void invoke(Iterable<Entity> groups) {
        // toRemove is the set of current groups not chosen; for example, with current {A, B} and
        // chosen {B, C}, toRemove is {A} and toAdd is {C}, and B is left alone.
        final Iterable<Entity> toRemove = QueryOperations.exclude(((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).getUserGroupsExcludingAllUsersGroup(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"))), groups);
        // Because the all-users group is excluded from the current set, it never lands in
        // toRemove, and the user is never detached from it here.
        final Iterable<Entity> toAdd = QueryOperations.exclude(groups, ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).getUserGroupsExcludingAllUsersGroup(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u"))));
        // Additions run before removals; both loops call UserImpl on the same user from parameter
        // "u".
        for (Entity g : Sequence.fromIterable(toAdd)) {
          ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).addGroup(g, ((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")));
        }
        for (Entity g : Sequence.fromIterable(toRemove)) {
          ((UserImpl)DnqUtils.getPersistentClassInstance(((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).removeGroup(g, ((Entity)EditUserGroups_HtmlTemplateComponent.this.getTemplateParameters().get("u")));
        }
        // As in the remove handler, the flush persists the changes and then a refresh of this
        // component is queued so the table shows the new membership.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(EditUserGroups_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditUserGroups_HtmlTemplateComponent.this));
      }
    };
  }
  /**
   * Row-parity flag, set to true by the before-render handler; isOdd flips it on every call.
   */
  private Boolean odd;

  /**
   * Flips the flag and returns the new value, so from the reset value true, successive calls
   * return false, true, false and so on.
   */
  public boolean isOdd() {
    this.odd = !(this.odd);
    return this.odd;
  }
  /**
   * Sorts the userGroups field by the "name" property with ascending set to true and returns the
   * result as a query; the rows come from that field, not from the user argument.
   */
  public Iterable<Entity> getUserGroups(final Entity user) {
    return QueryOperations.query(userGroups, "UserGroup", new SortByProperty(null, "name", true));
  }
}
