/*
 * Renders an administration table of user entities and handles merging one user into another.
 * renderTemplate reads the "users" iterable and the "found" count from the template parameters.
 * For each user it writes a row with a UserOnline child, the login, a banned marker and
 * decorators, then full name, email/Jabber, groups, last access, and Delete/Merge/Ban links gated
 * by access checks. Row striping depends on the shared "odd" template variable:
 * initTemplateVariables seeds it and isOdd flips it once per row. doBuildComponentTree registers
 * the same UserOnline and SelectUserDialog children that rendering creates, and the mergeUser
 * click handler later finds that dialog by name.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.charisma.plugins.UserLoginDecorators;
import jetbrains.charisma.smartadmin.project2.SelectUserDialog_HtmlTemplateComponent;
import jetbrains.charisma.user.UserOnline_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "UsersList". Its markup is written by hand in renderTemplate, and it
 * reacts to the "mergeUser" link through initEventHandlers.
 */
public class UsersList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor that receives parameters. No action controller is passed, so the parent
   * component provides the context.
   */
  public UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without parameters. getTemplateComponent uses it and then sets the
   * parameters separately.
   */
  public UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root constructor driven by an action controller, with no parent component.
   */
  public UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full constructor. Every argument goes straight to TemplateComponent.
   */
  public UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone root with parameters. The template name is fixed to "UsersList".
   */
  public UsersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersList", templateParameters);
  }

  /**
   * Standalone root without parameters, also named "UsersList". The rendering code has no current
   * component to attach it to, so it uses this one.
   */
  public UsersList_HtmlTemplateComponent() {
    super(null, null, "UsersList");
  }

  /**
   * Registers two handlers: a click on the "mergeUser" widget, and the "methodCall_isOdd" path
   * that calls isOdd.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("mergeUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the user whose Merge link was clicked. It arrives through the p0
        // attribute that renderTemplate writes with typeConvertManager.toString(u).
        final Entity _u = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        // Looks up the dialog child by the name "SelectUserDialog". renderTemplate and
        // doBuildComponentTree add that child only when the users list is non-empty, which is also
        // the only case in which a Merge link exists.
        SelectUserDialog_HtmlTemplateComponent selectUserDialog_HtmlTemplateComponent_0 = (SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UsersList_HtmlTemplateComponent.this).get("SelectUserDialog");
        // showDlg receives four things: the callback run on the chosen user, the candidates (all
        // users except _u), an HTML description, and a function that builds the confirmation
        // question for a candidate.
        selectUserDialog_HtmlTemplateComponent_0.showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity selectedUser) {
            // The candidate set already leaves out _u, but the callback still compares the
            // entities. If the user picks _u, it shows an error and merges nothing.
            if (EntityOperations.equals(selectedUser, _u)) {
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(UsersList_HtmlTemplateComponent.this, "Can't merge user with himself."));
            } else {
              // The visible name of the selected user is read before the merge, because the
              // resulting message reports that user as removed.
              final String _s = ((UserImpl) DnqUtils.getPersistentClassInstance(selectedUser, "User")).getVisibleName(selectedUser);
              // The current thread is added to the rule engine's ignore list around the merge and
              // the commit. The finally block removes it again even when merge or
              // intermediateCommit throws, so the thread does not stay ignored afterwards.
              try {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
                ((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).merge(selectedUser, _u);
                // Commits the merge inside the current transient session before the info message
                // and the refresh are queued.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
              } finally {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
              }
              // The name of _u is read after the merge because _u is the user that remains. The
              // message text, for example "bob merged with alice and removed.", is queued with the
              // argument 4000.
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(UsersList_HtmlTemplateComponent.this, _s + " merged with " + ((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleName(_u) + " and removed.", 4000));
              // Queues a refresh of this component so that the list is rendered again without the
              // removed user.
              Widget.addCommandResponseSafe(UsersList_HtmlTemplateComponent.this, HtmlTemplate.refresh(UsersList_HtmlTemplateComponent.this));
            }
          }
        }, QueryOperations.exclude(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()), QueryOperations.singleton(_u)), ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Builds the dialog description. The visible name of _u is HTML-escaped before it is
          // appended.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Selected user will be merged with ");
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleName(_u)));
            builderContext.append(" and removed.");
          }
        }, false), new _FunctionTypes._return_P1_E0<String, Entity>() {
          // Builds the confirmation question for whichever candidate is chosen, naming the
          // candidate first and _u second.
          public String invoke(Entity selectedUser) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(selectedUser, "User")).getVisibleName(selectedUser) + " will be merged with " + ((UserImpl) DnqUtils.getPersistentClassInstance(_u, "User")).getVisibleName(_u) + " and removed. Are you sure?";
          }
        });
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Predicate given to the merge handler. It checks UPDATE access on the parameter-0 user, the
      // same check renderTemplate applies before writing the Merge link.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE, HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }));

    // The "methodCall_isOdd" event calls isOdd, which flips the shared "odd" variable as a side
    // effect.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        UsersList_HtmlTemplateComponent.this.isOdd();
      }
    });

  }

  /**
   * isOdd reads the executor field set here. It uses the field's thread session and its
   * prolog/start/epilog steps to decide whether it must open its own transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing needs to be prepared before rendering.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Seeds "odd" with true. isOdd casts this value to Boolean and negates it, so without the seed
   * it would unbox null. Traced for three rows: the calls return false, true, false, giving the
   * classes "", "odd", "".
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  /**
   * Stores the decorators whose show() returns true under "decorators". renderTemplate iterates
   * this variable for every user and applies shouldDecorate per user.
   */
  protected void onEnter() {
    getTemplateVariables().put("decorators", ListSequence.fromList(((UserLoginDecorators) ServiceLocator.getBean("userLoginDecorators")).getDecorators()).where(new IWhereFilter<UserLoginDecorator>() {
      public boolean accept(UserLoginDecorator it) {
        return it.show();
      }
    }));
  }

  /**
   * Writes the whole list into builderContext. The outer div is always emitted unless
   * tryRenderHidden takes over. Inside it goes either the table plus the dialog, or a "No users
   * found." paragraph.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to the full labeled input name
    // for "usersList". It is registered as the refresh target, so a refresh replaces this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is written, and none of the
    // children below are created during this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path of "usersList". The other links in this file use
    // cn in the same way to name the widget they belong to.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same fallback as the refresh id, so the div's id lines up with the
    // element registered for refresh.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // QueryOperations.isEmpty decides between the table and the empty message. The loop further
    // down walks the same iterable a second time.
    if (!(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table users-table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Six column width declarations, one for each of the six header cells written below.
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"27%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"7%\"/>");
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
      builderContext.append("Login ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("(");
      // The total shown next to "Login" comes from the separate "found" Integer parameter, not
      // from counting the "users" iterable.
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("found")));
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
      builderContext.append("<th>Full name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Email/Jabber</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Groups</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Last access</th>");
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
      // One table row per user, in the iteration order of the "users" parameter.
      for (Entity u : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd is called once per row. Each call flips the stored flag and returns the new value,
        // so the result is never reused across rows.
        if (((UsersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // The UserOnline child gets only the current row's user as its "user" parameter.
          final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("user", u);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // An existing child named "UserOnline" from the previous render is reused and given
            // new parameters. Otherwise a new child is created with this component as parent.
            childTemplateComponent = builderContext.getOldChildTemplateComponent("UserOnline");
            if (childTemplateComponent == null) {
              childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, "UserOnline", childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the child is created standalone and is not attached to
            // any parent.
            childTemplateComponent = new UserOnline_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("UserOnline");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // Registers the child under its template name, so the component tree can find it after
            // rendering.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // Renders the child inline, at this point inside the login cell.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        // With UPDATE access the login becomes a link to the EditUser page keyed by login. Without
        // it the login is plain text in a span. Where login is unset, "<no user>" appears instead.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE, u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The user is passed to checkId as an extra part, so each row's edit link gets its own
          // id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUser"), u)));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>")));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The EditUser URI carries the login as the "login" query parameter, converted through
          // typeConvertManager and then HTML-escaped as a whole.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>")));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>")));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        // Adds a "banned" label after the login when isBanned is true for the user.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"info-text\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("banned");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        // Each decorator kept in onEnter adds one attribute list to the cell, but only for users
        // it accepts through shouldDecorate.
        for (UserLoginDecorator decorator : ((Iterable<UserLoginDecorator>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("decorators"))) {
          if (decorator.shouldDecorate(u)) {
            builderContext.appendIndent();
            builderContext.append("<ul class=\"attributeList\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<li class=\"name\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The decorator name is appended without HtmlStringUtil.html, so it enters the page as
            // markup.
            builderContext.append(decorator.getName());
            builderContext.append(": ");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<li>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // A decorator with a popup writes a "dd" link and a "dp" panel. Both carry the
            // decorator name as p0 and the user as p1. Decorators without a popup write a plain
            // span.
            if (decorator.showPopup(u)) {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dd"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
              builderContext.append("\"");
              builderContext.append(" p1=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              // The id combines the decorator name and the user, so two decorators in the same
              // row, or one decorator in two rows, get different ids.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dd"), decorator.getName(), u)));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              builderContext.append(HtmlStringUtil.html(decorator.decorate(u)));
              builderContext.append("\"");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
              builderContext.append("\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              // decorate(u) is written unescaped as the link body, while its escaped copy goes
              // into the title attribute.
              builderContext.append(decorator.decorate(u));
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dp"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(decorator.getName())));
              builderContext.append("\"");
              builderContext.append(" p1=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              // The panel id uses the same decorator and user parts as the link id, with "dp" in
              // place of "dd", so the two elements correspond one to one.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dp"), decorator.getName(), u)));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-panel popupComponent\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<div class=\"jt-panel-content\">");
              // getPopupText(u) is inserted as markup inside the panel content div.
              builderContext.append(decorator.getPopupText(u));
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<span");
              builderContext.append(" title=\"");
              builderContext.append(HtmlStringUtil.html(decorator.decorate(u)));
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              // In the non-popup branch, the decorated text is likewise written unescaped, with an
              // escaped title.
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
        // fullName has no default here, unlike login, which falls back to "<no user>". The escaped
        // value appears both as the tooltip and as the text.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "fullName", String.class, null)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "fullName", String.class, null)));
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
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "email", String.class, null)));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "email", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // isNotEmpty is false for both null and "", so the Jabber line is left out when no account
        // name is set.
        if (StringUtils.isNotEmpty(PrimitiveAssociationSemantics.<String>get(u, "jabberAccountName", String.class, null))) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "jabberAccountName", String.class, null)));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(u, "jabberAccountName", String.class, null)));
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
        // Lists the user's groups, excluding the all-users group, ordered by a comparator on each
        // group's name. A group without a name is compared and shown as "All Users".
        for (Entity g : SortOperations.<Entity>sort("UserGroup", "name", ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getUserGroupsExcludingAllUsersGroup(u), SortOperations.<Comparable>toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, "All Users");
          }
        }), true)) {
          // Groups the viewer may update become links to EditGroup keyed by name. Other groups are
          // shown as plain text.
          if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).isAccessible(OperationImpl.UPDATE, g)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" class=\"actions\"");
            builderContext.append(" href=\"");
            // The group name goes into the "name" query parameter through typeConvertManager, with
            // the same "All Users" default as the displayed text.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", PrimitiveAssociationSemantics.<String>get(g, "name", String.class, "All Users"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(g, "name", String.class, "All Users")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(g, "name", String.class, "All Users")));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        // The "lastLoggenIn" property is cast to Long and printed with the "humanDateTime"
        // formatter.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Delete requires DELETE access and is never offered for the current resident user, so
        // users cannot delete themselves from this list.
        if (!(ObjectUtils.equals(u, CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE, u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteUser"), u)));
          builderContext.append("\"");
          builderContext.append(" class=\"actions\"");
          builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
          builderContext.appendNewLine();
        }
        // Merge requires only UPDATE access, and unlike Delete and Ban it has no check against the
        // current user. The mergeUser handler reads its p0 as parameter 0.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE, u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mergeUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mergeUser"), u)));
          builderContext.append("\"");
          builderContext.append(" class=\"actions\"");
          builderContext.append(" href=\"javascript:void(0)\">Merge</a>");
          builderContext.appendNewLine();
        }
        // Ban/Unban uses the same two conditions as Delete, except that it checks UPDATE access
        // instead of DELETE.
        if (!(ObjectUtils.equals(u, CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE, u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("banUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("banUser"), u)));
          builderContext.append("\"");
          builderContext.append(" class=\"actions\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The label shows the action that would switch the user's current ban state: "Unban" for
          // a banned user, "Ban" otherwise.
          if (((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
            builderContext.appendIndent();
            builderContext.append("Unban");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("Ban");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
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
      {
        // A single SelectUserDialog child, with no parameters, follows the table. The mergeUser
        // handler looks this child up by name.
        final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // Reuse follows the same pattern as UserOnline: the previous child named
          // "SelectUserDialog" is reused, or a new one is created with this component as parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent("SelectUserDialog");
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, "SelectUserDialog", childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("SelectUserDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registering the dialog under "SelectUserDialog" is what lets
          // getChildrenTemplateComponents(this).get("SelectUserDialog") find it in the merge
          // handler.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        // Renders the dialog after the table, still inside the outer div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    } else {
      builderContext.appendIndent();
      // With an empty list no table, dialog or UserOnline children are created.
      builderContext.append("<p class=\"info\">No users found.</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing any markup. It follows the same branches as
   * renderTemplate: one UserOnline per user and one SelectUserDialog, and nothing when "users" is
   * empty. This keeps children registered and available to event handlers between renders.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))))) {
      {
        for (Entity u : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users"))) {
          final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("user", u);
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // Like the render path, this reuses an old "UserOnline" child and gives it the row's
            // parameters, or creates one. Either way the child is registered on the current
            // component.
            childTemplateComponent = builderContext.getOldChildTemplateComponent("UserOnline");
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, "UserOnline", childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component, the child is built standalone through the parameters
            // constructor and is not registered anywhere.
            childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses into the child so that its own subtree is built as well.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
        {
          final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          TemplateComponent childTemplateComponent;
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            childTemplateComponent = builderContext.getOldChildTemplateComponent("SelectUserDialog");
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, "SelectUserDialog", childTemplateParameters);
            }
            // The dialog is registered under its template name here too, so it exists for the
            // merge handler even when no render has run yet.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  /**
   * This template binds no input values, so there is nothing to populate.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Flips the "odd" variable and returns its new value, inside a transaction. If the thread has no
   * session, or its session differs from the executor's, it opens one through prolog/start and
   * closes it in epilog. Otherwise it runs in the existing session.
   */
  public boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // Comparing the sessions by reference means a thread session that belongs to another executor
    // still leads to a new prolog.
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }


      // Reads the current Boolean, negates it and stores the result. A stored true becomes false
      // and is then returned.
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExecutor) {
        // When this call opened the session, the executor handles the failure and
        // DoNothingException is thrown in place of the original error.
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        // Inside an inherited session, a RuntimeException is rethrown unchanged and a checked
        // exception is wrapped, so the caller's transaction sees the failure.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExecutor) {
        // epilog receives the session returned by prolog and runs only when this call opened it.
        transactionExecutor.epilog(session);
      }
    }

  }

  /**
   * Returns a UsersList component for the given name. It reuses the previous child of that name
   * when one exists, or creates a new one under the current component. Without a current component
   * it builds a root, which is always named "UsersList". The given parameters are set in every
   * case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new UsersList_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }


}
