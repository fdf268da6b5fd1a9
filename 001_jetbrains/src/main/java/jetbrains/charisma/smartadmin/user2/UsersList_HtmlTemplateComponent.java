/*
 * Renders the admin list of users as an HTML table and runs the merge action started from that
 * list. renderTemplate reads the users and found template parameters. It writes one row per user:
 * a nested UserLogin component, matching login decorators, name, email, groups, last access and,
 * when Ring integration is off, Delete, Merge and Ban links. doBuildComponentTree creates the same
 * child components without writing markup. Both add a SelectUserDialog child only for a non-empty
 * list, and the mergeUser click handler finds that child by name. onEnter must fill decorators
 * before rendering.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.charisma.plugins.UserLoginDecorators;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the UsersList template. The framework calls its hooks: initEventHandlers
 * wires the before-render reset and the merge click, onEnter prepares decorators, and
 * renderTemplate or doBuildComponentTree builds the output.
 */
public class UsersList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Alternating flag. It is reset to true before each render and flipped by every isOdd call, so
   * it carries state between isOdd calls within one render.
   */
  private boolean odd;
  /**
   * Login decorators whose show() returned true, set by onEnter. renderTemplate iterates this for
   * every user row, so it must be set before the first render.
   */
  private Iterable<UserLoginDecorator> decorators;

  /**
   * The constructors differ only in which of action controller and parent component they supply.
   * The one not supplied is passed to the superclass as null.
   */
  public UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller, the template name is fixed to UsersList. The map carries the
   * parameters read during rendering, such as users and found.
   */
  public UsersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersList", templateParameters);
  }

  public UsersList_HtmlTemplateComponent() {
    super(null, null, "UsersList");
  }

  /**
   * Registers the before-render reset and the click handler for the mergeUser widget, which the
   * Merge link names in its cn attribute.
   */
  protected void initEventHandlers() {
    // Resetting odd here means the first isOdd call of every render returns false, however many
    // calls the previous render made.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        UsersList_HtmlTemplateComponent.this.odd = true;
      }
    };

    // Runs when a Merge link is clicked. Parameter 0 is read as an Entity; it is the row user
    // written to the link's p0 attribute, and it becomes the merge target _u.
    addEventHandler(new TemplateEventHandler(getWidget("mergeUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity _u = (Entity)HtmlComponentUtil.getParameter(0, Entity.class);
        final UserService us = (UserService)ServiceLocator.getBean("userService");
        // Keeps the dialog from offering the target itself, the guest or the root user. getFilter
        // tests one candidate with isGuest and isRoot, while filter trims a whole sequence by
        // comparing each entry with getGuest, getRoot and _u.
        final UserFilterService.Filter f = new UserFilterService.Filter() {
          public _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> getFilter() {
            return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
              public Boolean invoke(Entity usr) {
                return !(EntityOperations.equals(usr, _u)) && !(us.isGuest(usr)) && !(us.isRoot(usr));
              }
            };
          }

          public Iterable<Entity> filter(Iterable<Entity> users) {
            return Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return !(EntityOperations.equals(it, us.getGuest())) && !(EntityOperations.equals(it, us.getRoot())) && !(EntityOperations.equals(it, _u));
              }
            });
          }
        };

        ((SelectUserDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(UsersList_HtmlTemplateComponent.this).get("SelectUserDialog")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          // Called with the user picked in the dialog. merge(p, _u) is run on _u's persistent
          // class, and the messages name p first and say it is removed.
          public void invoke(final Entity p) {
            // The pick is checked again with the same predicate. Choosing the target itself, the
            // guest or root stops here with a localized error message, and nothing is changed.
            if (!(((Boolean)f.getFilter().invoke(p)))) {
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(UsersList_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UsersList_TemplateController.Can_t_merge_user_with_himself_root_or_guest", new Object[]{
              })));
              return;
            }
            // Next comes the permission test. The merge is refused if p holds a project permission
            // that neither _u nor the viewing user covers; see canMergeDueToPermissions.
            if (!(canMergeDueToPermissions(p, _u))) {
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(UsersList_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UsersList.You_do_not_have_permissions_to_merge_those_users", new Object[]{
              })));
              return;
            }
            // p's visible name with login is read before merge runs, so the success message names
            // the user as it was before the merge.
            final String _s = ((UserImpl)DnqUtils.getPersistentClassInstance(p, "User")).getVisibleNameWithLogin(p);
            // The rule-engine ignore mark and the silent event marker are added before merging and
            // removed in finally. That way both are cleared even when merge or flush throws, and
            // removal runs in reverse order of adding.
            try {
              ((RuleEngine)ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
              ((EventMarker)ServiceLocator.getBean("silentApplyEventMarker")).add();
              ((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).merge(p, _u);
              // Flushing inside the try writes the merge to the transient session's store while
              // the ignore mark and the silent marker are still active.
              DnqUtils.getCurrentTransientSession().flush();
            } finally {
              ((EventMarker)ServiceLocator.getBean("silentApplyEventMarker")).remove();
              ((RuleEngine)ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
            }
            // Both names are HTML-escaped before they are placed into the localized success
            // message. The second name is read from _u after the merge.
            Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(UsersList_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UsersList_TemplateController._{0}_merged_with_{1}_and_removed", new Object[]{
            HtmlStringUtil.html(_s), 
            HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleNameWithLogin(_u))
            }), 10000));
            // Re-renders the page holding the list, which reads the users again, so the list
            // reflects the merge.
            Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(UsersList_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        }, null, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UsersList_TemplateController.Selected_user_will_be_merged_with_{0}_and_removed", new Object[]{ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Builds part of the dialog's title: the target's escaped visible name with login,
          // rendered through ContentBuilder into a string that fills {0} of the title message.
          public void invoke(TBuilderContext body_builderContext) {
            body_builderContext.appendIndent();
            body_builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleNameWithLogin(_u)));
            body_builderContext.appendNewLine();
          }
        }, false)}), new _FunctionTypes._return_P1_E0<String, Entity>() {
          // Produces the confirmation question for a candidate p. It names p first and the target
          // _u second, both escaped, matching the order in the success message.
          public String invoke(final Entity p) {
            return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UsersList_TemplateController._{0}_will_be_merged_with_{1}_and_removed_Are_you_sure", new Object[]{
            HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(p, "User")).getVisibleNameWithLogin(p)), 
            HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleNameWithLogin(_u))
            });
          }
        }, f);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The predicate registered with the handler answers whether the user in parameter 0 is
      // accessible for UPDATE, checked through the User persistent class.
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "User")).isAccessible(Operation.UPDATE, (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
  }

  protected void onEnter() {
    // Keeps only decorators whose show() is true. The per-user shouldDecorate test happens later,
    // row by row, in renderTemplate.
    this.decorators = ListSequence.fromList(((UserLoginDecorators)ServiceLocator.getBean("userLoginDecorators")).getDecorators()).where(new IWhereFilter<UserLoginDecorator>() {
      public boolean accept(UserLoginDecorator it) {
        return it.show();
      }
    });
  }

  /**
   * Writes the whole list into builderContext: a wrapping div holding either the users table
   * followed by the SelectUserDialog child, or a no-users note. users must be a List of user
   * entities and found an Integer, since both are cast directly.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is computed from the component's labeled input name usersList. The outer div
    // gets its id from the same input through checkId below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList")});
    // Registers that id as the element to refresh when this component is refreshed, for example
    // after a merge refreshes the parent.
    setRefreshElementId(id);
    // When tryRenderHidden handles the component it returns true, and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      // The cn attribute holds the component's ref path for usersList; the action links below use
      // the same pattern with their own names.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersList"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList")})));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The table and the merge dialog exist only for a non-empty users list.
        // doBuildComponentTree tests the same parameter, so both must keep the same condition.
        if (!(QueryOperations.isEmpty(((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))))) {

          {
            /*User List*/
            builderContext.appendIndent();
            builderContext.append("<table class=\"table table_users\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Declares six columns. The first four share the remaining width, last access takes
            // 10% and the actions column 12%. With Ring integration on, no actions cells are
            // written.
            builderContext.append("<col span=\"4\" width=\"*\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<col width=\"10%\"/>");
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
            // The login header nests a span holding the total, taken from the found parameter,
            // into the {count_total} slot of the localized header text.
            builderContext.append("<th>");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Login_{count_total}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext body_builderContext) {
                body_builderContext.append("<span class=\"table__count\">");
                ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList._{0}_total", body_builderContext, new Object[]{(Integer)body_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("found")}
                );
                body_builderContext.append("</span>");
              }
            }}
            );
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Full_name", builderContext, new Object[]{});
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Email/Jabber", builderContext, new Object[]{});
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Groups", builderContext, new Object[]{});
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th class=\"align-center\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Last_access", builderContext, new Object[]{});
            builderContext.append("</th>");
            builderContext.appendNewLine();
            // The actions header cell is written only without Ring integration, matching the
            // actions cell each row writes under the same test.
            if (!RingSettingsImpl.isIntegrationEnabled()) {
              builderContext.appendIndent();
              builderContext.append("<th>&nbsp;</th>");
              builderContext.appendNewLine();
            }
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
              // Rows follow the order of the users list as given; nothing here sorts it.
              Iterator<Entity> u_it = (Iterator<Entity>)(((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))).iterator();
              Entity u = null;
              while (u_it.hasNext()) {
                u = (Entity)u_it.next();

                {
                  builderContext.appendIndent();
                  builderContext.append("<tr>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    // Each row gets a fresh parameter map, so the UserLogin child sees only that
                    // row's user.
                    final Map<String, Object> templateParameters = (Map<String, Object>)new StringHashMap();
                    templateParameters.put("user", u);
                    TemplateComponent childTemplateComponent;
                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent != null) {
                      String childTemplateName = "UserLogin";
                      // A child of the same name from the previous build is reused with the new
                      // parameters. Otherwise a new one is created under this component.
                      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                      if (childTemplateComponent == null) {
                        childTemplateComponent = new UserLogin_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
                      } else {
                        childTemplateComponent.setTemplateParameters(templateParameters);
                      }
                    } else {
                      // Without a current component, the UserLogin child is built standalone, with
                      // no controller, parent or template name.
                      childTemplateComponent = new UserLogin_HtmlTemplateComponent(null, null, null, templateParameters);
                    }
                    String refName = "UserLogin";
                    childTemplateComponent.setRefName(refName);
                    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (currentTemplateComponent != null) {
                      // Registering under the template name attaches the child to this component.
                      // Every row registers under the same name, UserLogin.
                      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    }
                    // Rendering the child into the same builder places the login markup at the
                    // start of this row's first cell, before any decorators.
                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                    /*UserLoginDecorators*/
                    {
                      // Each decorator kept by onEnter is asked shouldDecorate for this row's
                      // user, and every match appends its own list to the cell.
                      Iterator<UserLoginDecorator> decorator_it = decorators.iterator();
                      UserLoginDecorator decorator = null;
                      while (decorator_it.hasNext()) {
                        decorator = (UserLoginDecorator)decorator_it.next();
                        if (decorator.shouldDecorate(u)) {
                          {
                            builderContext.appendIndent();
                            // Each matching decorator yields a two-item list: its escaped name in
                            // the first item, and its text in the second, either as a popup
                            // trigger or as a plain span.
                            builderContext.append("<ul class=\"userList\">");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("<li>");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            builderContext.appendIndent();
                            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.{0}", builderContext, new Object[]{HtmlStringUtil.html(decorator.getName())}
                            );
                            builderContext.appendNewLine();
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</li>");
                            builderContext.appendNewLine();
                            builderContext.appendIndent();
                            builderContext.append("<li>");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            // showPopup picks the form: a clickable link plus a popup panel, or
                            // just a span with a title.
                            if (decorator.showPopup(u)) {
                              {

                                {
                                  builderContext.appendIndent();
                                  builderContext.append("<a");
                                  builderContext.append(" cn=\"");
                                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dd"));
                                  builderContext.append("\"");
                                  // p0 and p1 carry the decorator name and the row user, converted
                                  // to strings by typeConvertManager and escaped.
                                  builderContext.append(" p0=\"");
                                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
                                  builderContext.append("\"");
                                  builderContext.append(" p1=\"");
                                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
                                  builderContext.append("\"");
                                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                  builderContext.append(" id=\"");
                                  // The id combines the dd input name, the decorator name and the
                                  // user, so triggers for different decorators and users get
                                  // different ids.
                                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dd"), decorator.getName(), u})));
                                  builderContext.append("\"");
                                  builderContext.append(" title=\"");
                                  // decorate(u) is escaped in the title attribute but appended as
                                  // returned in the link body, so any markup in its output reaches
                                  // the page as markup.
                                  builderContext.append(HtmlStringUtil.html(decorator.decorate(u)));
                                  builderContext.append("\"");
                                  builderContext.append(" href=\"");
                                  builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
                                  builderContext.append("\">");
                                  builderContext.appendNewLine();
                                  builderContext.increaseIndent();
                                  builderContext.appendIndent();
                                  builderContext.append(decorator.decorate(u));
                                  builderContext.appendNewLine();
                                  builderContext.decreaseIndent();
                                  builderContext.appendIndent();
                                  builderContext.append("</a>");
                                  builderContext.appendNewLine();
                                }

                                {
                                  builderContext.appendIndent();
                                  builderContext.append("<div");
                                  builderContext.append(" cn=\"");
                                  // The dp panel matches its dd link through the same decorator
                                  // name and user in p0, p1 and the id parts.
                                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dp"));
                                  builderContext.append("\"");
                                  builderContext.append(" p0=\"");
                                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
                                  builderContext.append("\"");
                                  builderContext.append(" p1=\"");
                                  builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
                                  builderContext.append("\"");
                                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                  builderContext.append(" id=\"");
                                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dp"), decorator.getName(), u})));
                                  builderContext.append("\"");
                                  builderContext.append(" class=\"jt-panel popupComponent\"");
                                  builderContext.append(">");
                                  builderContext.appendNewLine();
                                  builderContext.increaseIndent();
                                  builderContext.appendIndent();
                                  builderContext.append("<div class=\"jt-panel-content\">");
                                  // getPopupText is appended without escaping, so the decorator
                                  // supplies ready markup for the panel content.
                                  builderContext.append(decorator.getPopupText(u));
                                  builderContext.append("</div>");
                                  builderContext.appendNewLine();
                                  builderContext.decreaseIndent();
                                  builderContext.appendIndent();
                                  builderContext.append("</div>");
                                  builderContext.appendNewLine();
                                }
                              }
                            } else {
                              // Without a popup, the decoration is shown as a span. The title is
                              // escaped while the body is appended as returned.
                              builderContext.appendIndent();
                              builderContext.append("<span");
                              builderContext.append(" title=\"");
                              builderContext.append(HtmlStringUtil.html(decorator.decorate(u)));
                              builderContext.append("\"");
                              builderContext.append(">");
                              builderContext.appendNewLine();
                              builderContext.increaseIndent();
                              builderContext.appendIndent();
                              builderContext.append(decorator.decorate(u));
                              builderContext.appendNewLine();
                              builderContext.decreaseIndent();
                              builderContext.appendIndent();
                              builderContext.append("</span>");
                              builderContext.appendNewLine();
                            }
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</li>");
                            builderContext.appendNewLine();
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</ul>");
                            builderContext.appendNewLine();
                          }
                        }
                      }
                    }
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<div");
                  builderContext.append(" title=\"");
                  // fullName is read with a null default and escaped both for the tooltip title
                  // and for the cell text.
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)));
                  builderContext.append("\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "fullName", String.class, null)));
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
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
                  builderContext.append("<div");
                  builderContext.append(" title=\"");
                  // email follows the same pattern as fullName: a null default, escaped in both
                  // the title and the text.
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "email", String.class, null)));
                  builderContext.append("\"");
                  builderContext.append(">");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "email", String.class, null)));
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                  // A jabber line appears only when jabberAccountName is neither null nor empty,
                  // as tested by isNotEmpty.
                  if (isNotEmpty((String)PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null))) {
                    builderContext.appendIndent();
                    builderContext.append("<div");
                    builderContext.append(" title=\"");
                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null)));
                    builderContext.append("\"");
                    builderContext.append(">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    builderContext.appendIndent();
                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null)));
                    builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</div>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<td>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {
                    // Groups come from getSortedUserGroups: the all-users group first, then the
                    // user's other groups by name. The cast reaches that private method through
                    // the current component.
                    Iterator<Entity> group_it = Sequence.fromIterable(((UsersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSortedUserGroups(u)).iterator();
                    Entity group = null;
                    while (group_it.hasNext()) {
                      group = (Entity)group_it.next();
                      // After next(), hasNext() tells whether this group is the last. Every group
                      // but the last gets a localized comma; for All Users, Dev, QA, commas follow
                      // the first two only.
                      if (group_it.hasNext()) {
                        // A group becomes a link to EditGroup only if the viewing user may UPDATE
                        // it; otherwise its name is shown in a plain span.
                        if (((UserGroupImpl)DnqUtils.getPersistentClassInstance(group, "UserGroup")).isAccessible(Operation.UPDATE, group)) {
                          {
                            builderContext.appendIndent();
                            builderContext.append("<a");
                            builderContext.append(" href=\"");
                            // The link passes the group name as the name query parameter. A group
                            // with no name falls back to the localized all-users group name, the
                            // same default used for the text.
                            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
                            builderContext.append("\">");
                            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
                            builderContext.append("</a>");
                            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.comma_1", builderContext, new Object[]{}
                            );
                            builderContext.appendNewLine();
                          }
                        } else {
                          builderContext.appendIndent();
                          builderContext.append("<span");
                          builderContext.append(">");
                          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
                          builderContext.append("</span>");
                          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.comma_2", builderContext, new Object[]{}
                          );
                          builderContext.appendNewLine();
                        }
                      } else {
                        // The last group makes the same link-or-span choice, with no comma after
                        // it.
                        if (((UserGroupImpl)DnqUtils.getPersistentClassInstance(group, "UserGroup")).isAccessible(Operation.UPDATE, group)) {
                          builderContext.appendIndent();
                          builderContext.append("<a");
                          builderContext.append(" href=\"");
                          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
                          builderContext.append("\">");
                          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
                          builderContext.append("</a>");
                          builderContext.appendNewLine();
                        } else {
                          builderContext.appendIndent();
                          builderContext.append("<span");
                          builderContext.append(">");
                          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
                          builderContext.append("</span>");
                          builderContext.appendNewLine();
                        }
                      }
                    }
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<td class=\"align-center\">");
                  // lastLoggenIn is converted to the viewing user's time zone, printed with the
                  // humanDateTime format in the localizer's locale, then escaped.
                  builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
                  builderContext.append("</td>");
                  builderContext.appendNewLine();
                  // Action links are written only without Ring integration, the same test the
                  // header row uses for its extra cell.
                  if (!RingSettingsImpl.isIntegrationEnabled()) {
                    builderContext.appendIndent();
                    builderContext.append("<td>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    // Delete is offered for any user other than the viewing user, provided that
                    // user is accessible for DELETE and is not the guest.
                    if (notEqualsSafe(u, CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(Operation.DELETE, u) && !(((UserService)ServiceLocator.getBean("userService")).isGuest(u))) {
                      {
                        builderContext.appendIndent();
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteUser"));
                        builderContext.append("\"");
                        builderContext.append(" p0=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
                        builderContext.append("\"");
                        builderContext.append(" p1=\"");
                        // p1 carries the user's visible name as a string, next to the user in p0.
                        // Both also go into the element id, together with the deleteUser input
                        // name.
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u))));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteUser"), u, ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u)})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"block\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Delete", builderContext, new Object[]{});
                        builderContext.append("</a>");
                        builderContext.appendNewLine();
                      }
                    }
                    // Merge depends only on the viewing user holding both UPDATE_USER and
                    // DELETE_USER, not on the row user. The handler's predicate and
                    // canMergeDueToPermissions check further after the click.
                    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_USER, CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.DELETE_USER, CurrentUserResidence.getResident())) {
                      {
                        builderContext.appendIndent();
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        // cn mergeUser links this anchor to the click handler registered in
                        // initEventHandlers, which reads the row user from p0 as parameter 0.
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mergeUser"));
                        builderContext.append("\"");
                        builderContext.append(" p0=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mergeUser"), u})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"block\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Merge", builderContext, new Object[]{});
                        builderContext.append("</a>");
                        builderContext.appendNewLine();
                      }
                    }
                    // Ban is offered for any user other than the viewing user who is accessible
                    // for UPDATE. notEqualsNullSafe computes the same result as notEqualsSafe.
                    if (notEqualsNullSafe(u, CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(Operation.UPDATE, u)) {
                      {
                        builderContext.appendIndent();
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("banUser"));
                        builderContext.append("\"");
                        builderContext.append(" p0=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(u)));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("banUser"), u})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"block\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        // The label shows the action the link would take from the user's current
                        // state: Unban for a banned user, Ban otherwise.
                        if (((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
                          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Unban", builderContext, new Object[]{});
                        } else {
                          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.Ban", builderContext, new Object[]{});
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</a>");
                        builderContext.appendNewLine();
                      }
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendIndent();
                  // Writes an indented empty line before the row closes; it adds no content to the
                  // table.
                  builderContext.append("");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</tr>");
                  builderContext.appendNewLine();

                }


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
            // The dialog child gets an empty parameter map and is registered as SelectUserDialog,
            // the name the merge handler uses to look it up. It is built only when the table is.
            final Map<String, Object> templateParameters = (Map<String, Object>)new StringHashMap();
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = "SelectUserDialog";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(templateParameters);
              }
            } else {
              // Without a current component, the dialog is created with no controller, parent or
              // template name, so it is not registered anywhere.
              childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(null, null, null, templateParameters);
            }
            String refName = "SelectUserDialog";
            childTemplateComponent.setRefName(refName);
            currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            new AbstractWrapper(childTemplateComponent) {
              public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                return false;
              }
            };
            // The dialog's markup follows the closed table inside the outer div.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            /*Dialog*/

          }
        } else {


          {
            // With an empty users list, only this note is written. No dialog is built, and no
            // Merge link exists that would need one.
            builderContext.appendIndent();
            builderContext.append("<p class=\"note\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersList.No_users_found", builderContext, new Object[]{});
            builderContext.append("</p>");
            builderContext.appendNewLine();
          }
        }
      }
      // Closes the outer div in both branches, after the indent opened for it is undone.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the child component tree without writing markup, mirroring renderTemplate: one
   * UserLogin per user plus the SelectUserDialog, and nothing for an empty list. Unlike
   * renderTemplate, it sets no ref names.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))))) {
      {
        Iterator<Entity> u_it = (Iterator<Entity>)(((List<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))).iterator();
        Entity u = null;
        while (u_it.hasNext()) {
          u = (Entity)u_it.next();
          {
            // As in renderTemplate, each user gets its own parameter map holding only that user
            // under the key user.
            final Map<String, Object> templateParameters = (Map<String, Object>)new StringHashMap();
            templateParameters.put("user", u);
            TemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = "UserLogin";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(templateParameters);
              } else {
                childTemplateComponent = new UserLogin_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
              }
              // With a current component, the child, reused or new, is always added under the
              // template name UserLogin.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // With no current component, the child is created from its parameters alone, using
              // the single-map constructor.
              childTemplateComponent = new UserLogin_HtmlTemplateComponent(templateParameters);
            }
            // buildComponentTree recurses into the child's own tree rather than rendering it.
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }

      }
      {
        // The dialog is created after all UserLogin children, inside the same non-empty check as
        // in renderTemplate.
        final Map<String, Object> templateParameters = (Map<String, Object>)new StringHashMap();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectUserDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Flips odd and returns the new value. After the before-render reset, calls yield false, true,
   * false and so on; every call changes state, so two calls per row would skip a step.
   */
  public boolean isOdd() {
    this.odd = !(this.odd);
    return this.odd;
  }

  private Iterable<Entity> getSortedUserGroups(Entity u) {
    // Puts the all-users group sequence first and appends the user's other groups, queried as
    // UserGroup and sorted by name ascending. The second part excludes the all-users group, so it
    // is not repeated.
    return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.query(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getUserGroupsExcludingAllUsersGroup(u), "UserGroup", new SortByProperty(null, "name", true)));
  }

  /**
   * Decides whether from may be merged into to. Every permission from holds must be covered by the
   * union of to's and the viewing user's permissions. Each map goes from a permission to project
   * entities; here an empty set covers any projects, and null lists are ignored.
   */
  public boolean canMergeDueToPermissions(Entity from, Entity to) {
    Map<Permission, List<Entity>> existingPermissions = ((Security)ServiceLocator.getBean("security")).getPermissionToProject(to);
    Map<Permission, List<Entity>> loggedInUserPermissions = ((Security)ServiceLocator.getBean("security")).getPermissionToProject(CurrentUserResidence.getResident());
    // Despite its name, this map ends up as the union of to's and the viewing user's grants, not
    // their intersection.
    Map<Permission, Set<Entity>> commonPermissions = new HashMap<Permission, Set<Entity>>();
    for (IMapping<Permission, List<Entity>> mapping : MapSequence.fromMap(existingPermissions)) {
      // Permissions of to whose project list is null are skipped, so they start absent from the
      // map.
      if (mapping.value() != null) {
        commonPermissions.put(mapping.key(), new HashSet<Entity>(mapping.value()));
      }
    }

    for (Permission permission : SetSequence.fromSet(loggedInUserPermissions.keySet())) {
      List<Entity> permissionProjects = loggedInUserPermissions.get(permission);
      if (commonPermissions.containsKey(permission)) {
        Set<Entity> projects = commonPermissions.get(permission);
        // An empty set already covers everything, and a null list from the viewing user adds
        // nothing. In both cases the entry is left unchanged.
        if (projects.isEmpty() || permissionProjects == null) {
          continue;
        }
        // An empty list from the viewing user widens the entry to the empty set, which then covers
        // any project.
        if (permissionProjects.isEmpty()) {
          commonPermissions.put(permission, new HashSet<Entity>());
        } else {
          // Otherwise the viewing user's projects are added to the target's set for that
          // permission.
          commonPermissions.get(permission).addAll(permissionProjects);
        }
      } else if (permissionProjects != null) {
        commonPermissions.put(permission, new HashSet<Entity>(permissionProjects));
      }
    }

    // Example: to has P:{A}, and the viewing user has P:{B} and Q:{}, so the union is P:{A,B},
    // Q:{}. If from has P:[A,C], the result is false because C is uncovered; with P:[B] and Q:[X],
    // it is true.
    Map<Permission, List<Entity>> newPermissions = ((Security)ServiceLocator.getBean("security")).getPermissionToProject(from);
    for (IMapping<Permission, List<Entity>> mapping : MapSequence.fromMap(newPermissions)) {
      // Permissions of from with a null project list are not checked.
      if (mapping.value() == null) {
        continue;
      }
      Set<Entity> projects = commonPermissions.get(mapping.key());
      // A permission held by from that neither to nor the viewing user has makes the merge fail.
      if (!commonPermissions.containsKey(mapping.key())) {
        return false;
      }
      // A non-empty set must contain every project from has for that permission; an empty set
      // passes any list.
      if (!projects.isEmpty() && !projects.containsAll(mapping.value())) {
        return false;
      }

    }
    // Reached when all of from's permissions are covered, including when from has none at all.
    return true;
  }

  /**
   * True only for a non-null string of length at least one; null and the empty string both give
   * false.
   */
  public static boolean isNotEmpty(final String value) {
    return value != null && value.length() > 0;
  }

  /**
   * True when object.equals(object2) is false. If object is null, the result is true only when
   * object2 is non-null, so null against null gives false.
   */
  private static boolean notEqualsSafe(Object object, Object object2) {
    return (object != null ? !(object.equals(object2)) : object != object2);
  }

  /**
   * Same logic as notEqualsSafe, and it gives the same result for every pair.
   */
  private static boolean notEqualsNullSafe(Object object, Object object2) {
    return (object != null ? !(object.equals(object2)) : object != object2);
  }
}
