/*
 * Renders the user-group administration page as an HTML table and handles the row actions that
 * change or compare group membership. renderTemplate writes the panel markup straight into the
 * TBuilderContext: one row for the all-users group, then the other groups sorted by name. Only
 * when at least one group exists does it also build the SelectUserDialog, SelectGroupDialog and
 * InfoDlg child components, and doBuildComponentTree registers the same three children under the
 * same condition. The click handlers in initEventHandlers find those children by name and read the
 * clicked group from parameter 0, which each action link carries in its p0 attribute. onEnter
 * subscribes a UserGroup listener that queues a refresh of this component, and onDestroy removes
 * it.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.admin2.InfoDlg_HtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component whose fixed template name is "Groups" when built without a parent; the other
 * constructors take a caller-supplied name so the same page can be attached under a parent
 * component or driven by an action controller.
 */
public class Groups_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Row-parity toggle. beforeRenderHandler sets it to true before each render and isOdd negates it
   * on every call, so within one render the calls return false, true, false, and so on.
   */
  private Boolean odd;
  /**
   * Listener created in onEnter and passed again to removeListener in onDestroy; it is kept in a
   * field because removal needs the same instance that was added.
   */
  private IEntityListener<Entity> listener;

  /**
   * Child form: no action controller, attached under the given parent with the given parameter
   * map.
   */
  public Groups_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without a parameter map; the two-argument base constructor is used.
   */
  public Groups_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-driven form with no parent. A non-null controller makes initTemplateParameters
   * return a fresh empty map instead of the base result.
   */
  public Groups_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Form taking both an action controller and a parent; both are passed to the base class
   * unchanged.
   */
  public Groups_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone page under the fixed name "Groups" with no controller and no parent.
   */
  public Groups_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Groups", templateParameters);
  }

  /**
   * Standalone page under the fixed name "Groups" with neither parameters nor controller.
   */
  public Groups_RootHtmlTemplateComponent() {
    super(null, null, "Groups");
  }

  @Override
  protected void initEventHandlers() {
    // Resets parity before every render so row striping through isOdd does not depend on how many
    // rows a previous render produced.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      
      public void invoke(TBuilderContext builderContext) {
        // Boxed to Boolean.TRUE; isOdd relies on this value having been set before it is first
        // called.
        Groups_RootHtmlTemplateComponent.this.odd = true;
      }
    };
    // Add User: opens the user picker with a callback from onUserSelected, bound to the group of
    // the clicked row, which runs once a user is chosen.
    addEventHandler(new TemplateEventHandler(getWidget("addUserToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectUserDialog")).showDlg(Groups_RootHtmlTemplateComponent.this.onUserSelected(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
      }
    }));
    // Copy Users: opens the group picker with a prompt, a confirmation-text builder and a button
    // label, all fetched from the localizer bean.
    addEventHandler(new TemplateEventHandler(getWidget("copyUsers").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Group of the clicked row, read from request parameter 0 (written as p0 on the link); it
        // is final so the dialog callbacks below can capture it.
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((SelectGroupDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          // Runs with the group picked in the dialog and copies that group's users into the
          // clicked group through UserGroupImpl.copyUsersFrom. It returns true; the Diff handler
          // below returns false when it rejects the choice.
          public Boolean invoke(Entity ug2) {
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).copyUsersFrom(ug2, _ug);
            return true;
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Copy_all_users_from_selected_group", new Object[]{

        }), new _FunctionTypes._return_P1_E0<String, Entity>() {
          // Confirmation text with the picked group as {0} and the clicked group as {1}. If a
          // group's name property is null, the localized all-users group name is used instead.
          public String invoke(Entity ug2) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Copy_all_users_from_{0}_to_{1}", new Object[]{PrimitiveAssociationSemantics.get(ug2, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get(_ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())});
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Copy", new Object[]{

        }));
      }
    }));
    // Subtract: same dialog pattern as Copy Users, but the confirm callback calls subtract instead
    // of copyUsersFrom.
    addEventHandler(new TemplateEventHandler(getWidget("subtractGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clicked group from parameter 0, captured by the callbacks below.
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((SelectGroupDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          // Passes the picked group first and the clicked group second, the same argument order as
          // copyUsersFrom and merge.
          public Boolean invoke(Entity ug2) {
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).subtract(ug2, _ug);
            return true;
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Remove_users_that_exists_in_selected_group", new Object[]{

        }), new _FunctionTypes._return_P1_E0<String, Entity>() {
          // {0} is the picked group and {1} the clicked group, matching the prompt's wording that
          // users found in the picked group are removed from the clicked one.
          public String invoke(Entity ug2) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Remove_users_that_exists_in_{0}_from_{1}", new Object[]{PrimitiveAssociationSemantics.get(ug2, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get(_ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())});
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Substract", new Object[]{

        }));
      }
    }));
    // Merge: same dialog pattern, and the prompt text warns the user that the picked group will be
    // removed.
    addEventHandler(new TemplateEventHandler(getWidget("mergeGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clicked group from parameter 0, captured by the callbacks below.
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((SelectGroupDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          // Delegates the whole merge to UserGroupImpl.merge with the picked group first and the
          // clicked group second; this handler does nothing else.
          public Boolean invoke(Entity ug2) {
            ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).merge(ug2, _ug);
            return true;
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Merge_with_selected_group_Selected_group_will_be_removed", new Object[]{

        }), new _FunctionTypes._return_P1_E0<String, Entity>() {
          // The picked group's name fills both {0} and {2}, because it is both the source of the
          // copied users and the group named for removal.
          public String invoke(Entity ug2) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Copy_all_users_from_{0}_to_{1}_and_remove_{2}", new Object[]{PrimitiveAssociationSemantics.get(ug2, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get(_ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get(ug2, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())});
          }
        }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Merge", new Object[]{

        }));
      }
    }));
    // Diff: reuses the group picker only to choose a second group. It passes null for the prompt
    // and confirmation-text arguments, so only the Compare button label is supplied, and nothing
    // is modified.
    addEventHandler(new TemplateEventHandler(getWidget("diffGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Clicked group from parameter 0; the callback compares its members with those of the
        // picked group.
        final Entity _ug = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        ((SelectGroupDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).showDlg(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          // Builds two one-sided membership lists and shows them in InfoDlg. It returns false only
          // when both groups are the same.
          public Boolean invoke(Entity ug2) {
            // Picking the row's own group would yield two empty lists, so an error message is
            // queued and false returned without hiding the picker.
            if (EntityOperations.equals(_ug, ug2)) {
              // The error is queued against this page component, not against the dialog.
              Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Groups_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Can_t_show_diff_for_the_same_group", new Object[]{

              })));
              // Unlike the success path, this path leaves the picker open because the hide command
              // on the next step is never queued.
              return false;
            }

            // Queues a command that hides the selectGroupDlg widget inside the SelectGroupDialog
            // child, so the picker closes before InfoDlg opens.
            Widget.addCommandResponseSafe(((SelectGroupDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).getWidget(ParameterUtil.getParameterString("selectGroupDlg", new Object[]{

            })), HtmlDialog.setVisible(((SelectGroupDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("SelectGroupDialog")).getWidget(ParameterUtil.getParameterString("selectGroupDlg", new Object[]{

            })).getWidgetId(), false));
            // Collects users of the clicked group that are absent from the picked one, one
            // "visible name with login and email" line each, each ending in a newline.
            final StringBuilder onlyUg = new StringBuilder("");
            // QueryOperations.exclude gives the set difference first minus second. Example:
            // clicked {a, b, c} and picked {b, d} give the lines "a", "c" here and "d" in the
            // second list below.
            Sequence.fromIterable(QueryOperations.exclude(((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).getUsers(_ug), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug2, "UserGroup")).getUsers(ug2))).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                // Each user line ends with "\n", so the text shown by InfoDlg has one user per
                // line.
                onlyUg.append(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLoginAndEmail(it)).append("\n");
              }
            });
            // Reverse difference: users only in the picked group.
            final StringBuilder onlyUg2 = new StringBuilder("");
            // Same exclude call with the arguments swapped, so users common to both groups appear
            // in neither list.
            Sequence.fromIterable(QueryOperations.exclude(((UserGroupImpl) DnqUtils.getPersistentClassInstance(ug2, "UserGroup")).getUsers(ug2), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(_ug, "UserGroup")).getUsers(_ug))).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                // Same per-user line format as the first list, so both lists read alike.
                onlyUg2.append(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLoginAndEmail(it)).append("\n");
              }
            });
            ((InfoDlg_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Groups_RootHtmlTemplateComponent.this).get("InfoDlg")).show(getUserExistsMessage(((String) PrimitiveAssociationSemantics.get(_ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))) + "\n" + onlyUg.toString() + "\n\n" + getUserExistsMessage(((String) PrimitiveAssociationSemantics.get(ug2, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))) + "\n" + onlyUg2.toString());
            // The dialog text is a header naming the clicked group, its list, a blank line, then a
            // header naming the picked group and its list.
            return true;
          }
        }, null, null, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Compare", new Object[]{

        }));
      }
    }));
    // Auto-join header click: only queues a "Changes have been saved" info message; this handler
    // itself writes no data.
    addEventHandler(new TemplateEventHandler(getWidget("autoJoin").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // showInfoMessageDefault is queued against this page component.
        Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Groups_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Changes_have_been_saved", new Object[]{

        })));
      }
    }));

  }

  /**
   * Puts the page title into the layout parameters. builderContext is passed as the first format
   * argument, followed by the HTML-escaped application name from the centralManager bean.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The application name is escaped with HtmlStringUtil.html before it is formatted into the
    // title.
    MapSequence.fromMap(templateParameters).<String, Object>put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups.Groups_|_{YouTrack}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  /**
   * The page is reachable only if the current user holds Permission.READ_USERGROUP. The current
   * resident is passed both to look up the User instance and as the entity argument.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    // EntityAdapter is subclassed so that only the three async callbacks below need overriding.
    listener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        // Calls the base callback first, then queues a full refresh of this component through
        // addCommandResponseSafe.
        super.addedAsync(added);
        // Refreshing the whole component redraws every row, including group counts and the per-row
        // action links.
        Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
      }
      @Override
      public void removedAsync(Entity removed) {
        // Same handling for removal: base callback first, then a full refresh.
        super.removedAsync(removed);
        // A removed group disappears from the table on this refresh.
        Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
      }
      @Override
      public void updatedAsync(Entity old, Entity current) {
        // Updates (for example a rename or a change to addNewUser) trigger the same full refresh.
        super.updatedAsync(old, current);
        // The refresh is queued against this component; the changed entities themselves are not
        // used.
        Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("UserGroup", listener);
  }
  
  
  @Override
  protected void onDestroy() {
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("UserGroup", listener);
    } finally {
      // Runs after removal in both the normal and the exceptional path.
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Id of the outer panel, computed from the labeled input name "groupsPanel"; it is also set as
    // the refresh element, so a refresh re-renders this div.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled output for this id, the rest of the panel is
    // skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer panel div, identified by its cn ref path and the checked id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn is the component reference path for "groupsPanel"; the same attribute pattern on the
    // links below lets clicks be routed back to widgets.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the id for the current build before it is escaped and written.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Panel title from the localizer, written straight into the builder.
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.User_Groups", builderContext, new Object[]{

    });
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Content area; its increaseIndent is undone by the decreaseIndent near the end of the method.
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // No-groups branch: neither the table nor the child dialogs are built, which matches
    // doBuildComponentTree adding the children only when groups exist. In this state the handlers
    // would find no dialog child.
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("UserGroup"))) {
      // can(null, CREATE) checks the current user's type-level create permission, since there is
      // no specific group yet.
      if (((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).can(null, Operation.CREATE)) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.No_groups_{create new group}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          
          // Renders the link that fills the "create new group" placeholder in the localized
          // sentence.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // "createNewGroup1" separates this link from the one in the non-empty branch, so each
            // has its own id.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewGroup1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewGroup1")})));
            builderContext.append("\"");
            builderContext.append(" href=\"");
            // getCreateGroupUri points to Ring when integration is enabled and to the local
            // CreateGroup page otherwise.
            builderContext.append(HtmlStringUtil.html(((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateGroupUri()));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.create_new_group", builderContext, new Object[]{

            });
            builderContext.append("</a>");
          }
        }
        });
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.No_groups_And_you_have_no_rights_to_create_new_one", builderContext, new Object[]{

        });
      }

      // Writes an indented empty line to close the message line before the shared closing tags.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    } else {
      // Non-empty branch: the create link above the table appears only with type-level CREATE
      // permission.
      if (((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).can(null, Operation.CREATE)) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewGroup2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewGroup2")})));
        builderContext.append("\"");
        // table__action-before styles the link that sits before the table.
        builderContext.append(" class=\"table__action-before\"");
        builderContext.append(" href=\"");
        // Same target as in the empty branch, from getCreateGroupUri.
        builderContext.append(HtmlStringUtil.html(((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateGroupUri()));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Create_new_group", builderContext, new Object[]{

        });
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      // Group table with the columns name, auto-join, description, user count and actions.
      builderContext.append("<table class=\"table-light\">");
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Name_{count_total}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        
        // Writes the span that fills the count_total placeholder.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"table__count\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups._{0}_total", builderContext, new Object[]{QueryOperations.getSize(QueryOperations.queryGetAll("UserGroup"))});
          builderContext.append("</span>");
        }
      }
      });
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
      // Auto-join header cell with a hover-help marker and a tooltip bound to it.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // "autoJoinDiv" is the element the tooltip below refers to through its bid attribute.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoinDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoinDiv")})));
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Auto_Join{help}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<sup class=\"table__count table__count_sup\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.question_mark", builderContext, new Object[]{

          });
          builderContext.append("</sup>");
        }
      }
      });
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Tooltip element, hidden initially by display:none.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoinDivToolTip"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoinDivToolTip")})));
      builderContext.append("\"");
      // bid is set to the html component id of "autoJoinDiv", the same name used for that div's
      // id.
      builderContext.append(" class=\"tooltip\" bid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoinDiv"), new Object[]{

      })));
      builderContext.append("\" style=\"display: none\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Tooltip text explaining that newly registered users are added to the group automatically.
      builderContext.append("<span class=\"tooltip-text\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Newly_registered_users_will_be_automatically_added_to_the_group", builderContext, new Object[]{

      });
      builderContext.append("</span>");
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
      // Description header, right before the Users count header.
      builderContext.append("<th class=\"gr-description align-center\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Description", builderContext, new Object[]{

      });
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Users", builderContext, new Object[]{

      });
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The last header is blank; its column holds the per-row action links.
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
      // One row per group follows.
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Row order: the all-users group first as a singleton, then every group whose allUsersGroup
      // property is not true, sorted by name. Excluding allUsersGroup here keeps the all-users
      // group from being listed twice.
      for (Entity ug : QueryOperations.concat(QueryOperations.singleton(UserGroupImpl.getAllUsersGroup()), QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), "UserGroup", new SortByProperty(null, "name", true)))) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // An icon is written only if the group has an "icon" association.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(ug, "icon"), null))) {
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          // The icon's URL comes from UrlUtil.getPersistentFileUrl for the associated file entity.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(ug, "icon"), null, null, true)));
          builderContext.append("\"");
          builderContext.append(" width=\"");
          // Icons are drawn at a fixed 16 by 16 size.
          builderContext.append(HtmlStringUtil.html(16));
          builderContext.append("\"");
          builderContext.append(" height=\"");
          builderContext.append(HtmlStringUtil.html(16));
          builderContext.append("\"");
          builderContext.append(" class=\"group-icon\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
        }
        // With UPDATE permission on this group the name links to EditGroup; otherwise it is
        // written as escaped plain text.
        if (((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).can(ug, Operation.UPDATE)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // "editGroup" is the cn ref name; no click handler is bound to it in initEventHandlers,
          // so the link follows its href.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGroup"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 carries the group converted to a string by typeConvertManager, the same encoding
          // the action links below use.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The id includes the group entity so each row's link gets a distinct id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroup"), ug})));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // EditGroup is addressed by group name, with the localized all-users name used when the
          // name property is null.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Name text, HTML-escaped.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          // Read-only name, escaped and written without indentation or a newline.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
        }
        // Ring link only when the group has a non-empty ringGroupId and Ring integration is
        // enabled; null and "" both fail the first test.
        if (isNotEmpty_twmdet_a0a0a2a3a3a0a0a0a01a4a0a0a0a8a5a2a5(PrimitiveAssociationSemantics.get(ug, "ringGroupId", String.class, null)) && RingSettingsImpl.isIntegrationEnabled()) {
          builderContext.append("(<a");
          builderContext.append(" href=\"");
          // The URL comes from the ringAuthClient bean for this group's ringGroupId.
          builderContext.append(HtmlStringUtil.html(((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserGroupURL(PrimitiveAssociationSemantics.get(ug, "ringGroupId", String.class, null))));
          builderContext.append("\">Ring</a>)");
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The all-users group gets its own checkbox, named "all", registered with a constant true
        // value.
        if (PrimitiveAssociationSemantics.get(ug, "allUsersGroup", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          // The name carries no per-row argument because only one all-users row exists.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), new Object[]{

          })));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("all"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all")})));
          builderContext.append("\"");
          // Both checkbox variants are disabled.
          builderContext.append(" disabled=\"true\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"checkbox\"");
          // registerInputValue records the value under the post parameter name;
          // InputUtil.toBoolean of the result decides whether checked is written.
          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("all"), true, new Object[]{

          }), false))) {
            builderContext.append(" checked=\"checked\"");
          }
          builderContext.append("/>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<input");
          builderContext.append(" name=\"");
          // Each other row's auto-join checkbox name includes the group name, so rows map to
          // distinct inputs; two groups with the same name would share one.
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), new Object[]{PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())})));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoJoin"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 here holds the group name, not the entity, unlike the action links.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The id is keyed by group name as well.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())})));
          builderContext.append("\"");
          builderContext.append(" disabled=\"true\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append(" type=\"checkbox\"");
          // The checked state comes from the group's addNewUser property.
          if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get(ug, "addNewUser", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoJoin"), true, new Object[]{PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())}), false))) {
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
        builderContext.append("<td>");
        // Description cell, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(ug, "description", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // Member count links to the Users page filtered by group name; the all-users group passes
        // a null groupName instead of its name.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[]{new QueryParameter("groupName", PrimitiveAssociationSemantics.get(ug, "allUsersGroup", Boolean.class, null)
          ? null
          : PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\">");
        // Count from UserGroupImpl.getUsersCount, escaped like other output.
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
        // The actions cell is filled only with UPDATE permission on this group; otherwise it holds
        // &nbsp;.
        if (((Groups_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).can(ug, Operation.UPDATE)) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.{conditional__Add_User_Copy_Users_Merge_Subtract}{Diff}", builderContext, new Object[]{!PrimitiveAssociationSemantics.get(ug, "allUsersGroup", Boolean.class, null) && !RingSettingsImpl.isIntegrationEnabled(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            
            // Fills the first placeholder. The boolean passed before it is true only for
            // non-all-users groups with Ring integration off, and it is the condition for that
            // conditional part of the message.
            public void invoke(TBuilderContext builderContext) {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.{Add_User}_|_{Copy_Users}_|_{Merge}_|_{Subtract}_|", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                
                // Add User link. cn "addUserToGroup" matches the widget name in initEventHandlers,
                // p0 carries the group, and javascript:void(0) keeps the click from navigating.
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addUserToGroup"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                  // Parameter 0 read by the handler through HtmlComponentUtil.getParameter(0,
                  // Entity.class).
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addUserToGroup"), ug})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"block\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Add_User", builderContext, new Object[]{

                  });
                  builderContext.append("</a>");
                }
              }
              , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                
                // Copy Users link, bound to the "copyUsers" handler, with the group in p0.
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyUsers"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyUsers"), ug})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"block\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Copy_Users", builderContext, new Object[]{

                  });
                  builderContext.append("</a>");
                }
              }
              , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                
                // Merge link, bound to the "mergeGroup" handler, with the group in p0.
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mergeGroup"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mergeGroup"), ug})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"block\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Merge", builderContext, new Object[]{

                  });
                  builderContext.append("</a>");
                }
              }
              , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                
                // Subtract link, bound to the "subtractGroup" handler, with the group in p0.
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subtractGroup"));
                  builderContext.append("\"");
                  builderContext.append(" p0=\"");
                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subtractGroup"), ug})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"block\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Subtract", builderContext, new Object[]{

                  });
                  builderContext.append("</a>");
                }
              }
              });
            }
          }
          , new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            
            // Diff link fills its own placeholder outside the conditional block, so every
            // updatable row shows it, including the all-users row.
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              // "diffGroup" matches the Diff click handler.
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("diffGroup"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ug)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("diffGroup"), ug})));
              builderContext.append("\"");
              builderContext.append(" class=\"block\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Groups.Diff", builderContext, new Object[]{

              });
              builderContext.append("</a>");
            }
          }
          });
        } else {
          // Placeholder content so a row without permission still has a non-empty actions cell.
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
      // Closes tbody and table, undoing their two increaseIndent calls.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      // Builds the SelectUserDialog child. It reuses the child left from the previous build if one
      // exists and only replaces its parameters; otherwise it creates a new child under the
      // current component. Reuse keeps a dialog's state across refreshes.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectUserDialog";
        // getOldChildTemplateComponent returns the child of that name from an earlier build, or
        // null.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, a detached instance is created with no controller, parent
        // or name.
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is the key the click handlers pass to
      // getChildrenTemplateComponents(...).get(...), so it must match "SelectUserDialog".
      childTemplateComponent.setRefName("SelectUserDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name so later lookups by name find it.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      }
      ;
      // Renders the child's markup into the same builder at this point in the page.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // Same reuse-or-create pattern for SelectGroupDialog, which Copy Users, Subtract, Merge and
      // Diff all share.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "SelectGroupDialog";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new SelectGroupDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new SelectGroupDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      // Must match the "SelectGroupDialog" key used by four handlers.
      childTemplateComponent1.setRefName("SelectGroupDialog");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      // Renders the group picker's markup.
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      // Same pattern for InfoDlg, the dialog Diff uses to show its result.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "InfoDlg";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new InfoDlg_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new InfoDlg_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      // Must match the "InfoDlg" key used by the Diff handler.
      childTemplateComponent2.setRefName("InfoDlg");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      // Renders InfoDlg's markup last, after the two pickers.
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);

    }

    // Closes the content and panel divs. It is reached from both branches, so each branch leaves
    // the indent level where it found it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same emptiness test as the render branch; the two must stay in step.
    if (!QueryOperations.isEmpty(QueryOperations.queryGetAll("UserGroup"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectUserDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // An existing child is reused with a new empty parameter map, preserving its instance
        // across builds.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, the child is added in this branch only, and no ref name is set
        // here.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, a detached child is created from parameters alone.
        childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child's own component tree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "SelectGroupDialog";
        // Same reuse-or-create logic for the group picker.
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new SelectGroupDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new SelectGroupDialog_HtmlTemplateComponent(childTemplateParameters1);
      }
      // Recurses into the group picker's own tree.
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "InfoDlg";
        // Same reuse-or-create logic for InfoDlg.
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new InfoDlg_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new InfoDlg_HtmlTemplateComponent(childTemplateParameters2);
      }
      // Recurses into InfoDlg's own tree.
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }

  /**
   * Header line for one side of the Diff result, with the group name filled into {0}.
   */
  public String getUserExistsMessage(String groupName) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.Users_exists_only_in_{0}", new Object[]{groupName});
  }

  /**
   * Returns the callback SelectUserDialog runs with the chosen user. If the user is already in the
   * group it only reports that; otherwise it adds the group, reports success and queues a refresh
   * so the member count updates. No refresh is queued when nothing changed.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> onUserSelected(final Entity ug) {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      
      public void invoke(Entity u) {
        // Membership is tested on the user's "groups" association rather than on the group's user
        // list.
        if (Sequence.fromIterable(AssociationSemantics.getToMany(u, "groups")).contains(ug)) {
          String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.User_{0}_is_already_in_group_{1}", new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u), PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())});
          // The message is HTML-escaped before display because it contains user and group names.
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Groups_RootHtmlTemplateComponent.this, BaseHtmlStringUtil.html(message)));
        } else {
          ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).addGroup(ug, u);
          String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Groups_RootTemplateController.User_{0}_has_been_added_to_group_{1}", new Object[]{((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u), PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())});
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Groups_RootHtmlTemplateComponent.this, BaseHtmlStringUtil.html(message)));
          // Refresh is queued after the message so the table shows the new member count.
          Widget.addCommandResponseSafe(Groups_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Groups_RootHtmlTemplateComponent.this));
        }
      }
    };
  }

  /**
   * Flips odd and returns the new value; it changes state, so every call advances the parity by
   * one.
   */
  public Boolean isOdd() {
    odd = !(odd);
    return odd;
  }

  /**
   * Permission check used while rendering. A null group means a type-level check of the current
   * user's permission on "UserGroup"; otherwise the group's own isAccessible decides.
   */
  public boolean can(Entity group, Operation operation) {
    // EntityOperations.equals is used for the null test, which is how entities are compared
    // throughout this code.
    if (EntityOperations.equals(group, null)) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("UserGroup", operation, CurrentUserResidence.getResident());
    }
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).isAccessible(operation, group);
  }

  /**
   * Returns the Ring user-groups page when Ring integration is enabled, otherwise the local
   * CreateGroup page with no query parameters.
   */
  public String getCreateGroupUri() {
    if (RingSettingsImpl.isIntegrationEnabled()) {
      return ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserGroupsURL();
    }
    return UrlUtil.getHtmlTemplateUri("CreateGroup", "", new QueryParameter[]{});
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }

    return super.initTemplateParameters();
  }

  /**
   * True only for a non-null string of length at least 1. For example null and "" give false, and
   * " " gives true because whitespace is not trimmed.
   */
  public static boolean isNotEmpty_twmdet_a0a0a2a3a3a0a0a0a01a4a0a0a0a8a5a2a5(String value) {
    return value != null && value.length() > 0;
  }
}
