/*
 * Renders the administrative user list page as a server-side template component. The page has a
 * search panel with a text query, an online-only checkbox and four comboboxes (group, role,
 * project and permission), followed by a paged list of users, a create-user dialog and, when there
 * is more than one page, a pager. Every filter value lives in the inherited template parameter
 * map: initTemplateParameters fills it from request parameters, onEnter adds defaults and builds
 * the pager state, and renderTemplate binds each input back into the same map. Search and Reset
 * turn the map into a redirect URL, so each filter change reloads the page. Combobox options
 * arrive lazily: each Load event calls a get…FilterData method that returns a JavaScript snippet
 * the client evaluates.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Only two fields hold per-render state. All filter values stay in the template parameter map, so
 * handlers, helpers and child parameters read and write getTemplateParameters() rather than fields
 * of their own.
 */
public class Users_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only in onEnter, from the start offset and the filtered-user count. It is read in
   * renderTemplate, doBuildComponentTree and getUsers, so those rely on onEnter having run first;
   * before that the field is null and any getTotalSize or getPageSize call on it throws.
   */
  private PagerInfo pagerInfo;
  /**
   * Set by the before-render handler on every render and read twice in renderTemplate: once to
   * show the registration note and once to show the Create user link. It is false until that
   * handler has run.
   */
  private boolean canCreateUser;
  /**
   * The constructors differ only in which of action controller, parent and parameter map they pass
   * on. initTemplateParameters reads request parameters only when a controller is present, so
   * components built without one get their map from the superclass.
   */
  public Users_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public Users_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Controller-backed form with no parent. In this form initTemplateParameters converts the
   * request's action parameters into typed filter values.
   */
  public Users_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public Users_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The standalone forms fix the template name to "Users", the same template name search() builds
   * its redirect URI from.
   */
  public Users_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Users", templateParameters);
  }
  public Users_RootHtmlTemplateComponent() {
    super(null, null, "Users");
  }
  /**
   * Registers handlers that run later on client requests, not during registration. There are three
   * kinds: a before-render hook, widget events (enter, click, Load) and named method-call events.
   * The ban handler hangs off a widget of the usersList child, so it depends on that child being
   * registered under that name.
   */
  @Override
  protected void initEventHandlers() {
    // Runs before each render, so a refresh always reflects current permissions and settings. All
    // three conditions must hold. For example, a user holding CREATE_USER still gets no create
    // link while integration is enabled or while UserImpl.canBeCreatedManually() returns false.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        canCreateUser = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_USER, CurrentUserResidence.getResident()) && !(RingSettingsImpl.isIntegrationEnabled()) && UserImpl.canBeCreatedManually();
      }
    };
    // Pressing Enter in the query field and clicking Search share one action. search() answers
    // with a redirect rather than an in-place re-render, so results always come from a fresh
    // request built from the URL.
    addEventHandler(new TemplateEventHandler(getWidget("queryText").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("searchButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    }));
    // Reset clears the filters in the parameter map and then reuses search() for the redirect. The
    // browser lands on the unfiltered list.
    addEventHandler(new TemplateEventHandler(getWidget("resetButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.reset();
      }
    }));
    // Bound to the banUser widget inside the usersList child, so event parameter 0 is the user
    // entity of the clicked row. The handler reads that user's current banned state and writes the
    // opposite, turning banned into unbanned and the reverse.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "usersList").getWidget("banUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "User")).setBanned(!(((UserImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "User")).isBanned((Entity)HtmlComponentUtil.getParameter(0, Entity.class))), (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        // Flushing before the refresh commits the new banned flag, so the re-rendered list shows
        // the new state rather than the old one.
        DnqUtils.getCurrentTransientSession().flush();
        // Queues a client command to re-render this component's panel, whose element id was
        // registered through setRefreshElementId in renderTemplate.
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Users_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Enabling condition for the ban action. The row must not be the current user, compared with
      // the null-safe notEquals, and that user must be accessible for UPDATE. For example, on an
      // administrator's own row the first test fails, so nobody can ban themselves from this list.
      public Boolean invoke() {
        return notEquals(HtmlComponentUtil.getParameter(0, Entity.class), CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)HtmlComponentUtil.getParameter(0, Entity.class), "User")).isAccessible(Operation.UPDATE, (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
    // Lazy option loading. The client sends prefix and skip event parameters; the matching
    // get…FilterData method builds a JavaScript string; getEvalResponse returns it for the client
    // to evaluate. The role, project and permission handlers below repeat this pattern with their
    // own data methods.
    addEventHandler(new TemplateEventHandler(getWidget("groupFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getgroupFilterData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("roleFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getroleFilterData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Project options depend on the requesting user, because getprojectFilterData lists only
    // projects that user can read. Two administrators can therefore receive different lists from
    // this event.
    addEventHandler(new TemplateEventHandler(getWidget("projectFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getprojectFilterData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Permission options come from the Permission enum, not from stored entities, so this response
    // runs no database query.
    addEventHandler(new TemplateEventHandler(getWidget("permissionFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = Users_RootHtmlTemplateComponent.this.getpermissionFilterData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Before deleting, re-checks on the server the same two conditions the ban guard uses. A
    // request naming the current user, or a user without UPDATE access, falls through silently:
    // nothing is removed and no message is sent.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        Entity u = (Entity)ControllerOperations.getEventParameter("__param__u", Entity.class);
        if (notEquals(u, CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(Operation.UPDATE, u)) {
          Users_RootHtmlTemplateComponent.this.delete(u);
        }
      }
    });
    // Method-call events let client code invoke search, createNewUser and redirectToRegistration
    // by name. None of these three handlers reads event parameters.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_search")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createNewUser")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.createNewUser();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_redirectToRegistration")) {
      public void handle() {
        Users_RootHtmlTemplateComponent.this.redirectToRegistration();
      }
    });
  }
  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // Supplies the page title to the surrounding layout. The localized pattern receives the
    // builder context and the application name, and the name is HTML-escaped before substitution.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Users_|_{0}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }
  @Override
  public boolean doHasAccess(final TBuilderContext builderContext) {
    // Viewing the page requires READ_USER. Creating and banning are checked separately
    // (CREATE_USER, and UPDATE access on the row), so a reader without those rights sees the list
    // but not the create link, and ban stays disabled.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident());
  }
  @Override
  protected void onEnter() {
    // Defaults the online flag to false when it is absent. The checkbox binding, UserHelper and
    // search() then all see a definite Boolean.
    if (getTemplateParameters().get("online") == null) {
      getTemplateParameters().put("online", false);
    }
    // A non-empty groupName is resolved to the first UserGroup with exactly that name, and the
    // result overwrites any group parameter. A link can therefore select a group by name. Whatever
    // getFirst returns when no group matches is stored unchanged.
    if (isNotEmpty((String)getTemplateParameters().get("groupName"))) {
      getTemplateParameters().put("group", QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", (String)getTemplateParameters().get("groupName")))));
    }
    // ReporterFilter.ALL is the default reporter, the same value reset() restores.
    getTemplateParameters().put("reporter", (ReporterFilter)getTemplateParameters().get("reporter") == null ? ReporterFilter.ALL : (ReporterFilter)getTemplateParameters().get("reporter"));
    // The start offset must be defaulted before the next statement, which unboxes it with intValue
    // and would throw NullPointerException on null. For example, a first visit without a start
    // parameter gets offset 0.
    getTemplateParameters().put("start", (Integer)getTemplateParameters().get("start") == null ? 0 : ((Integer)getTemplateParameters().get("start")).intValue());
    // getFound counts the whole filtered set, so every filter default above must already be in
    // place when it runs. For example, start 100 with 230 matching users gives pager state over
    // 230 entries that begins at offset 100.
    pagerInfo = new PagerInfo(((Integer)getTemplateParameters().get("start")).intValue(), getFound(), 50, 5);
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel id is an explicit id parameter when one is given, otherwise the component's
    // labeled input name for userPanel. It is registered as the refresh element before anything is
    // written, so later refresh commands target this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, the method returns at once. No panel markup, child
    // components or focus script are produced in that case.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userPanel"));
    builderContext.append("\"");
    // Adds the template-parameter attributes to each element that carries a cn reference path. The
    // same call follows every cn attribute in this method.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Users_title", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // canCreateUser comes from the before-render handler. When it is true, one of two notes is
    // shown, chosen by whether new-user registration is disabled in the application metadata.
    if (((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCreateUser) {
      builderContext.appendIndent();
      // The disableNewUsersRegistration flag is read from the applicationMetaData bean. When it is
      // set, the note says that users can only be created manually and links to Settings;
      // otherwise it points to the registration page.
      if ((Boolean)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.class, null)) {
        builderContext.append("<p");
        builderContext.append(" class=\"infoNote\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.User_registration_is_disabled_in_{Settings}_You_can_create_user_manually_only", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The Settings link is an ordinary href built from the template URI and HTML-escaped,
            // unlike the registration link below, which is script-bound.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Settings", "", new QueryParameter[]{})));
            builderContext.append("\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Settings", builderContext, new Object[]{});
            builderContext.append("</a>");
          }
        }});
        builderContext.append("</p>");
      } else {
        builderContext.append("<p");
        builderContext.append(" class=\"note\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Users_can_register_themselves_on_the_{Registration page}_After_registration_they_will_be_logged_in_as_a_newly_registered_user", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("redirectToRegistration"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("redirectToRegistration"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Registration_page", builderContext, new Object[]{});
            builderContext.append("</a>");
          }
        }});
        builderContext.append("</p>");
      }
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west ");
    // Each layout region (west, center, east, south) gets an extra class from InlineClassIdMap,
    // looked up by a fixed key beside its base class.
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0a0a0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryTextLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryTextLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id source as the query input's id, so the label
    // stays attached to that input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Find", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the posted parameter name for queryText. The next registration reads the
    // submitted value back under this same name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Binds the text field to the query parameter. The rendered value is the parameter's current
    // value, and on a post the populator writes the submitted string back into the map, which is
    // how search() sees text the user typed.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("query", __bv.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Enter_part_of_user_login_name_or_email", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineOnly"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The online checkbox is bound the same way. InputUtil.toBoolean on the registered value
    // decides whether checked is written, and the populator stores the posted value as a boolean
    // under online.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("online"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = _bv;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("online", __bv.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineOnlyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnlyLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // This label points at the checkbox through the same id source, so clicking the text toggles
    // it.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Show_online_users_only", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0b0a0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Group", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The group value is registered before its markup, so the one resolved entity feeds _valueId,
    // the visible text and valueId alike. A null entity means no group filter.
    final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("group", __bv.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // An unset group gets the class empty and shows the localized all-users group name. That is
    // the same label getgroupFilterData uses for its leading empty option, so the closed box and
    // the open list agree.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // For a chosen group the name property is shown, with the all-users label as the default when
    // the name is absent.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? UserGroupImpl.getAllUsersGroupNameInLocale() : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity ug) {
        return (String)PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Filter_by_group", builderContext, new Object[]{});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    // Descending z-index values 3, 2 and 1 on the role, project and permission fieldsets put each
    // earlier fieldset above the next in stacking order.
    builderContext.append(" style=\"position: relative;z-index: 3\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Role", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The role value is bound like the group, and the populator writes the posted Entity back
    // under role.
    final Entity value1 = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("role", __bv.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value1, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // An unset role shows the localized Any role text. A chosen role without a name shows the
    // literal <no role>.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value1, null) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Any_role", new Object[]{builderContext}) : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity r) {
        return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
      }
    }.invoke(value1)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Filter_by_role", builderContext, new Object[]{});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-east ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0c0a0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Project", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The project value is bound the same way. A chosen project without a name falls back to
    // IssueFolderImpl.getNullName().
    final Entity value2 = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = _bv;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("project", __bv.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value2)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value2, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // An unset project shows Any project, the same localized label getprojectFilterData offers as
    // its empty option.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value2, null) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Any_project", new Object[]{builderContext}) : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity p) {
        return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
      }
    }.invoke(value2)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value2)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Filter_by_access_to_project", builderContext, new Object[]{});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 1\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilterLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Permission", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The permission value is an enum constant rather than an entity. Emptiness is therefore
    // tested with == null below instead of EntityOperations.equals, and the label comes from
    // getVisibleName.
    final Permission value3 = (Permission)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Permission)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Permission> __bv = _bv;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("permission", __bv.getParameterValue(Permission.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value3)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (value3 == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // An unset permission shows Any permission. A chosen one shows its visible name, the same text
    // getpermissionFilterData uses for that option.
    builderContext.append(HtmlStringUtil.html(value3 == null ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Any_permission", new Object[]{builderContext}) : new _FunctionTypes._return_P1_E0<String, Permission>() {
      public String invoke(Permission p) {
        return p.getVisibleName();
      }
    }.invoke(value3)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value3)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Filter_by_permission", builderContext, new Object[]{});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south ");
    builderContext.append(InlineClassIdMap.getInstance().getId("Users_ne584v_b0b0a1a0b0a0"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The Search and Reset buttons carry the searchButton and resetButton reference paths, the
    // widgets whose click events initEventHandlers binds to search and reset.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Search", builderContext, new Object[]{});
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // Unlike the other texts, the Reset label is fetched with localizedMsg from the General keys
    // and HTML-escaped here, then appended as plain text.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Reset", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    // The Create user link is shown under the same canCreateUser condition as the note above.
    // createNewUser still re-checks permission on the server when the link is used.
    if (((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCreateUser) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewUser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewUser"))));
      builderContext.append("\"");
      builderContext.append(" class=\"table__action-before yt-link-action\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Create_user", builderContext, new Object[]{});
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // The list child gets the current page of users and the total count. getUsers slices the
    // filtered query using pagerInfo, so this also depends on onEnter having run.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("users", ((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers());
    childTemplateParameters.put("found", pagerInfo.getTotalSize());
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "usersList";
      // A child from the previous tree is reused with fresh parameters, so the same child object
      // survives across renders. Otherwise a new one is created under this component with the
      // given parameters.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the child is built detached, with no controller, parent or
      // template name.
      childTemplateComponent = new UsersList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is the key by which the ban widget is addressed through
    // FakeTemplateComponent.getChild(this, "usersList") in initEventHandlers.
    childTemplateComponent.setRefName("usersList");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Builds and renders the child into this builder at this point, so the list appears between
    // the search panel and the dialog.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The create-user dialog child takes an empty parameter map. Its visible behavior is driven
    // later, when createNewUser calls showDlg.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "cr";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("cr");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      // The dialog is registered under its template name, "cr", which is the key createNewUser
      // uses with getChildrenTemplateComponents to fetch the dialog.
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // Wraps the dialog component in a wrapper whose shouldRenderUnWrapped always returns false,
    // before the component is built.
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The pager is built only when more users match than fit on one page. Because the test is
    // strictly greater, 230 found against a page size of 50 shows the pager, while exactly 50
    // found does not.
    if (pagerInfo.getTotalSize() > pagerInfo.getPageSize()) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      // The pager receives pagerInfo, start, and every filter value that search() also puts into
      // the URL.
      childTemplateParameters2.put("pagerInfo", pagerInfo);
      childTemplateParameters2.put("query", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters2.put("start", (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"));
      childTemplateParameters2.put("group", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group"));
      childTemplateParameters2.put("role", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role"));
      childTemplateParameters2.put("permission", (Permission)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission"));
      childTemplateParameters2.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters2.put("online", (Boolean)((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("online"));
      childTemplateParameters2.put("reporter", (ReporterFilter)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporter"));
      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "up";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("up");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script in the JavaScript content block focuses the query input. The widget id is escaped as
    // a JavaScript string literal before it is inserted into the findGlobal call.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "queryText"))));
    builderContext.append("\", [])).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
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
   * Builds the same three children as renderTemplate, with the same names, the same parameters and
   * the same pager condition, but writes no markup. Children found in the rebuilt tree therefore
   * match those created during a render.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("users", ((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers());
    childTemplateParameters.put("found", pagerInfo.getTotalSize());
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "usersList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Unlike renderTemplate, the child is attached to its parent only inside the non-null
      // branch; the detached branch uses the map-only constructor.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new UsersList_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child's own tree build, not its rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "cr";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new CreateUserDialog_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    // Same strict test as in renderTemplate, so the tree contains a pager child exactly when a
    // render would draw one.
    if (pagerInfo.getTotalSize() > pagerInfo.getPageSize()) {
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("pagerInfo", pagerInfo);
      childTemplateParameters2.put("query", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
      childTemplateParameters2.put("start", (Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start"));
      childTemplateParameters2.put("group", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group"));
      childTemplateParameters2.put("role", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role"));
      childTemplateParameters2.put("permission", (Permission)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission"));
      childTemplateParameters2.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
      childTemplateParameters2.put("online", (Boolean)((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("online"));
      childTemplateParameters2.put("reporter", (ReporterFilter)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reporter"));
      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "up";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new UsersPager_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }
  /**
   * The escaped display name is captured before removal and is used in the success message after
   * the entity is removed.
   */
  public void delete(Entity u) {
    String visibleName = HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u));
    try {
      EntityOperations.remove(u);
      // Flushing commits the removal here, inside the try, so a constraint failure raised by the
      // flush lands in the catch below rather than escaping later.
      DnqUtils.getCurrentTransientSession().flush();
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users_RootTemplateController.User_{0}_deleted", new Object[]{visibleName}), 10000));
      // After the info message, the refresh re-renders the panel, which re-queries the list
      // without the deleted user.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (ConstraintsValidationException exception) {
      // Only the first cause is examined. A CantRemoveEntityException becomes a user-facing error;
      // any other cause rethrows the original exception unchanged.
      DataIntegrityViolationException cause = (DataIntegrityViolationException)exception.getCauses().iterator().next();
      if (!((Object)cause instanceof CantRemoveEntityException)) {
        throw exception;
      }
      // Reverting the session discards its pending changes, including the failed removal, before
      // the error message is built.
      DnqUtils.getCurrentTransientSession().revert();
      // The error text is rendered to a string by CantRemoveUserMessage_HtmlTemplateComponent from
      // the exception, then shown as an error message on this component.
      String message = new CantRemoveUserMessage_HtmlTemplateComponent(new HashMap()).append$Exception((CantRemoveEntityException)(Object)cause).asString();
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, message));
    }
  }
  /**
   * Restores the values onEnter would otherwise default (online false, reporter ALL), clears the
   * query and every entity or permission filter, then redirects through search. start is left
   * untouched, but search() does not put it into the URL.
   */
  public void reset() {
    getTemplateParameters().put("query", "");
    getTemplateParameters().put("group", null);
    getTemplateParameters().put("role", null);
    getTemplateParameters().put("project", null);
    getTemplateParameters().put("permission", null);
    getTemplateParameters().put("online", false);
    getTemplateParameters().put("reporter", ReporterFilter.ALL);
    search();
  }
  public void search() {
    // Builds the Users URI from the current filters and queues a redirect. The query is trimmed
    // first, so "  ann " is sent as "ann" and null stays null. Each value is converted for the URL
    // by the typeConvertManager bean, and start is not among the parameters.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[]{new QueryParameter("query", trim((String)getTemplateParameters().get("query")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("group", ((Entity)getTemplateParameters().get("group")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("role", ((Entity)getTemplateParameters().get("role")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("permission", ((Permission)getTemplateParameters().get("permission")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("project", ((Entity)getTemplateParameters().get("project")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("online", ((Boolean)getTemplateParameters().get("online")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("reporter", ((ReporterFilter)getTemplateParameters().get("reporter")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
  }
  protected int getFound() {
    // Counts the whole filtered set rather than one page. onEnter calls it once to build the pager
    // state.
    return QueryOperations.getSize(getFiltered());
  }
  public void createNewUser() {
    // Re-checks CREATE_USER and canBeCreatedManually on the server before opening the dialog.
    // checkAccess receives the localized Can't create user message for when the check fails.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_USER, CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually();
      }
    }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users_RootTemplateController.Can_t_create_user", new Object[]{}));
    ((CreateUserDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cr")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
      // Once the dialog reports a created user, the browser is redirected to EditUser for that
      // user's login, with <no user> as the fallback when no login is stored.
      public void invoke(Entity user) {
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Users_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter[]{new QueryParameter("login", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
      }
    });
  }
  public void redirectToRegistration() {
    // Redirects to whatever registration URL the authentication manager bean provides, instead of
    // a template URI.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, ((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
  }
  protected Iterable<Entity> getFiltered() {
    // Passes all seven filter parameters to UserHelper.getFilteredUsers exactly as stored, null
    // for any that are unset. Both the count in getFound and the page in getUsers come from this
    // one method.
    return UserHelper.getFilteredUsers((String)getTemplateParameters().get("query"), (Entity)getTemplateParameters().get("group"), (Entity)getTemplateParameters().get("role"), (Entity)getTemplateParameters().get("project"), (Permission)getTemplateParameters().get("permission"), (Boolean)getTemplateParameters().get("online"), (ReporterFilter)getTemplateParameters().get("reporter"));
  }
  protected List<Entity> getUsers() {
    // Sorts the filtered users by login, skips start entries and takes a page, then drops any
    // entity already removed. The take count is (start + pageSize) - start, which equals pageSize;
    // for example, start 100 with page size 50 takes the 101st to 150th users. Because removed
    // entities are dropped after slicing, a page can hold fewer rows.
    return Sequence.<Entity>fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(getFiltered(), "User", new SortByProperty(null, "login", true)), (Integer)getTemplateParameters().get("start")), (((Integer)getTemplateParameters().get("start")).intValue() + pagerInfo.getPageSize()) - ((Integer)getTemplateParameters().get("start")).intValue())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.isRemoved(it));
      }
    }).toListSequence();
  }
  public String getgroupFilterData(String prefix, Integer skip) {
    // Offers every user group except the one whose allUsersGroup flag is true, sorted by name. The
    // all-users choice appears instead as the leading empty option with id "".
    Iterable<Entity> records = QueryOperations.query(QueryOperations.query(null, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", Boolean.TRUE))), "UserGroup", new SortByProperty(null, "name", true));
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // to starts at the full record count and from at 0, so the loop below walks the whole list
    // from its first record.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    // ContentBuilder.toString runs the closure against a builder tied to this component and
    // returns the text. The output has the form var a = [ … ]; followed by a
    // findGlobal(…).update(a) call for the combobox.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = UserGroupImpl.getAllUsersGroupNameInLocale();
        // The empty option has id "" and empty: true, and is written only when its label is
        // non-empty. Writing it clears first, so the first real option is then preceded by a
        // comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> rendererAsOptions = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ug) {
            return (String)PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        Iterator<Entity> items = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for (; items.hasNext(); ) {
          // count never passes to. With to equal to the total, for example 7 groups, all 7 are
          // written and the loop ends when the iterator is exhausted.
          if (count >= to.value) {
            break;
          }
          count++;
          Entity r = items.next();
          // The first flag puts commas only between entries, so the array literal never has a
          // leading or trailing comma, with or without the empty option.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Names and ids go through JsStringUtil.stringLiteral because they sit inside
          // double-quoted JavaScript strings. The id is the entity's string form from the
          // typeConvertManager bean.
          builderContext.append(JsStringUtil.stringLiteral(rendererAsOptions.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // After the loop, size is set from what was written: capped at to while items remain,
        // otherwise from + count. For example, 7 written starting at 0 gives 7.
        if (items.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The combobox is found by its groupFilter widget id, escaped as a string literal, and
        // update(a) hands it the option array.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupFilter"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
  public String getroleFilterData(String prefix, Integer skip) {
    // All roles, sorted by name. Unlike groups, none is excluded, and the empty option uses the
    // localized Any role label.
    Iterable<Entity> records = QueryOperations.query(QueryOperations.queryGetAll("Role"), "Role", new SortByProperty(null, "name", true));
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Any_role", new Object[]{builderContext});
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> rendererAsOptions = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity r) {
            // The option text uses the same <no role> fallback as the rendered box, so a nameless
            // role reads alike in both places.
            return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
          }
        };
        int count = 0;
        Iterator<Entity> items = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for (; items.hasNext(); ) {
          if (count >= to.value) {
            break;
          }
          count++;
          Entity r = items.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(rendererAsOptions.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        if (items.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "roleFilter"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
  public String getprojectFilterData(String prefix, Integer skip) {
    // Only projects on which the current user holds READ_PROJECT are offered, so the option list
    // follows the requester's own rights.
    Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident());
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Any_project", new Object[]{builderContext});
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> rendererAsOptions = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            // Nameless projects show IssueFolderImpl.getNullName(), matching the rendered box.
            return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        Iterator<Entity> items = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
        for (; items.hasNext(); ) {
          if (count >= to.value) {
            break;
          }
          count++;
          Entity r = items.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(rendererAsOptions.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        if (items.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectFilter"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
  public String getpermissionFilterData(String prefix, Integer skip) {
    // Every Permission constant is offered, in the declaration order that values() returns. The
    // count comes from Sequence.count on the array instead of a database size query.
    Iterable<Permission> records = Sequence.fromArray(Permission.values());
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Sequence.<Permission>fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Users.Any_permission", new Object[]{builderContext});
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Permission> rendererAsOptions = new _FunctionTypes._return_P1_E0<String, Permission>() {
          public String invoke(Permission p) {
            // The option label comes from getVisibleName, the same text renderTemplate shows for a
            // selected permission.
            return p.getVisibleName();
          }
        };
        int count = 0;
        // Skipping works on the in-memory sequence here, where the entity-based methods use
        // QueryOperations.skip.
        Iterator<Permission> items = Sequence.<Permission>fromIterable(records).skip(from.value).iterator();
        for (; items.hasNext(); ) {
          if (count >= to.value) {
            break;
          }
          count++;
          Permission r = items.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(rendererAsOptions.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        if (items.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "permissionFilter"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When the component serves a request, each action parameter arrives as a string and the
    // typeConvertManager bean converts it to its declared type. Missing keys give null from the
    // map, and that null is what reaches fromString. onEnter then fills the defaults for online,
    // reporter and start.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("query", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("query")), String.class.getName()));
      // groupName is kept as plain text here; onEnter resolves it to a group entity.
      MapSequence.fromMap(rootMap).put("groupName", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("groupName")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("start", (Integer)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("start")), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("group", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("group")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("role", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("role")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("permission", (Permission)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("permission")), Permission.class.getName()));
      MapSequence.fromMap(rootMap).put("project", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("project")), Entity.class.getName()));
      // online is converted using the primitive boolean type name, and the result is stored in the
      // map as a Boolean.
      MapSequence.fromMap(rootMap).put("online", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("online")), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("reporter", (ReporterFilter)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("reporter")), ReporterFilter.class.getName()));
      return rootMap;
    }
    // Without an action controller, the superclass supplies the parameter map.
    return super.initTemplateParameters();
  }
  private static boolean notEquals(Object first, Object second) {
    // Null-safe inequality: a non-null first argument uses equals, while a null first argument is
    // unequal only to a non-null second. For example, (null, user) gives true and (null, null)
    // gives false.
    return (first != null ? !(first.equals(second)) : first != second);
  }
  public static boolean isNotEmpty(String text) {
    // Only null and "" count as empty. " " is non-empty, so a blank groupName still triggers the
    // group lookup in onEnter.
    return text != null && text.length() > 0;
  }
  public static String trim(String text) {
    // Null passes through unchanged instead of throwing, so search() can pass an absent query
    // straight into the URL parameters.
    return (text == null ? null : text.trim());
  }
}
