/*
 * Renders an admin table of user entities taken from the "users" template parameter, and handles
 * the merge, ban and row-parity actions wired to its links. onEnter stores the login decorators
 * that are set to show. renderTemplate writes the HTML row by row, building a UserOnline child for
 * each user and one SelectUserDialog child. doBuildComponentTree builds those same children
 * without writing output. Row links carry the user in a p0 attribute, which the click handlers
 * read back as parameter 0; on success a handler changes the user, commits the session and queues
 * a refresh of the div whose id renderTemplate registered.
 */
package jetbrains.charisma.smartadmin.user2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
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
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component whose markup and event wiring are fixed in code; the constructors only
 * choose which of action controller, parent component, template name and parameters are handed on
 * to TemplateComponent.
 */
public class __UsersList_HtmlTemplateComponent extends TemplateComponent {


  public __UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public __UsersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public __UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public __UsersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The stand-alone forms use the fixed name "__UsersList" with neither controller nor parent;
   * getTemplateComponent falls back to the no-argument form below when no component is current.
   */
  public __UsersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "__UsersList", templateParameters);
  }

  public __UsersList_HtmlTemplateComponent() {
    super(null, null, "__UsersList");
  }

  /**
   * Registers three handlers: clicks on the mergeUser and banUser widgets, each paired with a
   * condition, and the methodCall_isOdd event path. The same widget names appear as refPaths in
   * the cn attributes that renderTemplate writes on each row's links.
   */
  protected void initEventHandlers() {

    addEventHandler(new TemplateEventHandler(getWidget("mergeUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the user of the clicked row, which renderTemplate writes into the link's
        // p0 attribute through the typeConvertManager; it is final so the dialog callback below
        // can still use it.
        final Entity _u = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        // Looks up the dialog child registered under "SelectUserDialog". renderTemplate and
        // doBuildComponentTree both build it only when the users list is non-empty, and that is
        // also the only case in which any Merge link is rendered.
        final SelectUserDialog_HtmlTemplateComponent selectUserDialogTemplateComponent = (SelectUserDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(__UsersList_HtmlTemplateComponent.this).get("SelectUserDialog");
        // showDlg gets the callback to run with the chosen user, a null argument, the prompt text
        // built by ContentBuilder, and false; the merge itself happens only when that callback
        // fires, not when the link is clicked.
        selectUserDialogTemplateComponent.showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity selectedUser) {
            // Choosing the clicked user itself is rejected with an error message, and nothing is
            // merged, committed or refreshed.
            if (EntityOperations.<Entity>equals(selectedUser, _u)) {
              final String errorMsg = "Can't merge user with himself.";
              Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this,
                BaseHtmlTemplate.showErrorMessage(__UsersList_HtmlTemplateComponent.this, errorMsg)
              );
            } else {
              // The selected user's visible name is read before the merge, because the message
              // afterwards reports that user as removed and still needs its name for the text.
              final String _s = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(selectedUser, "User")).getVisibleName(selectedUser);
              // The current thread is added to the rule engine bean before the merge and commit.
              // The finally block removes it again even when merge or intermediateCommit throws,
              // so the thread is not left registered after this handler.
              try {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
                ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(_u, "User")).merge(selectedUser, _u);
                // Commits the work done so far in the current transient session, before the
                // message and the refresh are queued.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
              } finally {
                ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
              }
              // The info message joins the name saved before the merge with the clicked user's
              // name, which is read now; selecting X for row Y gives "X merged with Y and
              // removed.".
              Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this,
                BaseHtmlTemplate.showInfoMessage(__UsersList_HtmlTemplateComponent.this, _s + " merged with " + ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(_u, "User")).getVisibleName(_u) + " and removed.", 4000)
              );
              // The refresh is queued after the message so the list re-renders with the merge
              // applied; it targets the element id that renderTemplate passed to
              // setRefreshElementId.
              Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this,
                HtmlTemplate.refresh(__UsersList_HtmlTemplateComponent.this)
              );
            }
          }
        }
          , null
          , ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Builds the dialog prompt; only the clicked user's visible name is escaped with
          // HtmlStringUtil.html before being placed between the two fixed strings.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Selected user will be merged with ");
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(_u, "User")).getVisibleName(_u)));
            builderContext.append(" and removed.");
          }
        }, false)
        );
      }
    }
      , new _FunctionTypes._return_P0_E0<Boolean>() {
      // Condition passed with the handler. It matches the one that decides whether the Merge link
      // is rendered: only with UPDATE access.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE.get(), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }
    ));

    // Writes the opposite of what isBanned reports for the clicked user, so one link both bans and
    // unbans; renderTemplate chooses the link label from the same isBanned value.
    addEventHandler(new TemplateEventHandler(getWidget("banUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).setBanned(!(((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isBanned(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // The flipped state is committed before the refresh so the re-rendered row shows the new
        // Ban/Unban label and banned marker.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(__UsersList_HtmlTemplateComponent.this,
          HtmlTemplate.refresh(__UsersList_HtmlTemplateComponent.this)
        );
      }
    }
      , new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Same test that renderTemplate uses to show the Ban/Unban link: the row must not be the
        // current resident and UPDATE access is required. ObjectUtils.equals treats two nulls as
        // equal and a single null as unequal.
        return !(ObjectUtils.equals(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE.get(), HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }
    ));

    // A call through the methodCall_isOdd path runs isOdd, which flips the shared odd flag just as
    // rendering a row does, and so shifts the striping of any rows rendered after it.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        __UsersList_HtmlTemplateComponent.this.isOdd();
      }
    });
  }

  /**
   * isOdd reads this executor to decide whether it has to open its own transaction around the flag
   * update.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Seeds the odd flag as true; isOdd flips it before returning, so the first row rendered after
   * this gets false and no odd class.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  /**
   * Keeps only decorators whose show() returns true. renderTemplate walks this same "decorators"
   * variable for the col elements, the header cells and each row's cells, so all three have the
   * same length and the columns line up.
   */
  protected void onEnter() {
    getTemplateVariables().put("decorators", ListSequence.fromList(((UserLoginDecorators) ServiceLocator.getBean("userLoginDecorators")).getDecorators()).<UserLoginDecorator>where(new IWhereFilter<UserLoginDecorator>() {
      public boolean accept(UserLoginDecorator it) {
        return it.show();
      }
    }));
  }

  /**
   * Flips the odd template variable and returns the new value. Starting from the seeded true,
   * successive calls return false, true, false, so rows 1, 2 and 3 get the classes "", "odd" and
   * "".
   */
  public boolean isOdd() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // The executor is used only when the thread does not already hold the executor's own session.
    // With no thread session, or a different one, prolog opens a session and epilog later receives
    // it; otherwise the flag update joins the running session.
    final boolean useExecutor = !(transientSession != null && transientSession == transactionExecutor.getSession());
    if (useExecutor) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      getTemplateVariables().put("odd", !(((Boolean) getTemplateVariables().get("odd"))));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs on success and on failure alike, but only when prolog ran, and it receives the
      // session that prolog returned.
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Writes one wrapping div that contains either the users table followed by the merge dialog, or
   * a "No users found." paragraph when users is empty.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // ParameterUtil resolves the "id" value, given the labeled input name of usersList as an
    // argument; recording it with setRefreshElementId lets HtmlTemplate.refresh in the handlers
    // target this div.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList")});
    setRefreshElementId(id);
    // When tryRenderHidden produces the output, nothing else is written; the refresh id has
    // already been recorded at this point.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The wrapping div carries a cn attribute with the usersList refPath, the template parameter
    // attributes, and the escaped id, which is checked again through checkId.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usersList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This isEmpty test chooses between the table and the empty message. doBuildComponentTree uses
    // the same test to guard its children, so both methods agree on whether a SelectUserDialog
    // exists.
    if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table users-table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // One col per column: 20% for the login, 10% for each decorator, then fixed widths for full
      // name, email, groups, last access and actions, in the same order as the header and body
      // cells below.
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      for (final UserLoginDecorator decorator : (Iterable<UserLoginDecorator>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("decorators")) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<col width=\"30%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"30%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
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
      builderContext.append("Login ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("(");
      // The total shown beside Login comes from the separate "found" parameter, not from counting
      // the users iterated here.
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
      for (final UserLoginDecorator decorator : (Iterable<UserLoginDecorator>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("decorators")) {
        builderContext.appendIndent();
        builderContext.append("<th class=\"align-center\">");
        builderContext.append(decorator.getName());
        builderContext.append("</th>");
        builderContext.appendNewLine();
      }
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
      builderContext.append("<th class=\"actions\">&nbsp;</th>");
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
      // One table row for each entity in users, in the order the iterable yields them.
      for (final Entity u : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd is called exactly once per row and flips the shared flag, which puts the odd class
        // on every second row; any other call during rendering would shift that pattern.
        if (((__UsersList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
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
          // Builds the UserOnline child for this row. The previous instance of that name is reused
          // with fresh parameters when getOldChildTemplateComponent finds one, and a new one is
          // created otherwise; it is then registered under its template name and rendered in
          // place.
          Map<String, Object> __tpl_params = new StringHashMap<Object>();
          __tpl_params.put("user", u);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent newChildTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserOnline";
            newChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (newChildTemplateComponent == null) {
              newChildTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __tpl_params);
            } else {
              newChildTemplateComponent.setTemplateParameters(__tpl_params);
            }
          } else {
            // With no current component, the child is built stand-alone with the same user
            // parameter and is not registered with a parent.
            newChildTemplateComponent = new UserOnline_HtmlTemplateComponent();
            newChildTemplateComponent.setTemplateParameters(__tpl_params);
          }
          newChildTemplateComponent.setRefName("UserOnline");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(newChildTemplateComponent, builderContext);
        }
        // Users the viewer may UPDATE get their login as a link to EditUser, with the login passed
        // as the query parameter; for all other users the login appears as escaped plain text.
        if (((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUser"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 holds the entity turned into a string by the typeConvertManager; the click handlers
          // read parameter 0 back as an Entity.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(u)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing u to checkId along with the input name keeps the editUser id distinct for each
          // row; the dd, dp, deleteUser, mergeUser and banUser ids are built the same way.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUser"), u)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", (String) PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.<String>get(u, "login", String.class, "<no user>")));
          builderContext.appendNewLine();
        }
        // The banned marker follows the login in the same cell and comes from the same isBanned
        // value that chooses the Ban/Unban label.
        if (((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).isBanned(u)) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"info-text\">banned</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        for (final UserLoginDecorator decorator : (Iterable<UserLoginDecorator>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("decorators")) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"align-center\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // When showPopup is true, the cell gets a dd container that holds the decoration and a
          // nested dp panel with the popup text. Both carry the decorator name as p0 and the user
          // as p1, and their ids include both values, so each decorator and user pair gets its own
          // ids. Otherwise a plain div with the decoration is written.
          if (decorator.showPopup(u)) {
            builderContext.appendIndent();
            builderContext.append("<div");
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dd"), decorator.getName(), u)));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(decorator.decorate(u));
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
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dp"), decorator.getName(), u)));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-panel popupComponent\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.append(decorator.getPopupText(u));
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
          } else {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.append(decorator.decorate(u));
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<td>");
        // fullName and email are read with null as the last argument and then escaped. The Jabber
        // line, preceded by a br, is added only when jabberAccountName is neither null nor empty.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.<String>get(u, "fullName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.<String>get(u, "email", String.class, null)));
        builderContext.appendNewLine();
        if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.<String>get(u, "jabberAccountName", String.class, null))) {
          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.<String>get(u, "jabberAccountName", String.class, null)));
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
        // Groups come from getUserGroupsExcludingAllUsersGroup and are sorted through a comparator
        // on each group's name; every group links to EditGroup, with its name as the query
        // parameter.
        for (final Entity g : SortOperations.<Entity>sort("UserGroup", "name", ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).getUserGroupsExcludingAllUsersGroup(u), SortOperations.<Entity>toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (String) PrimitiveAssociationSemantics.<String>get(it, "name", String.class, "All Users");
          }
        }), true)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String) PrimitiveAssociationSemantics.<String>get(g, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.<String>get(g, "name", String.class, "All Users")));
          builderContext.append("</a>");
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
        builderContext.append("<td class=\"align-center\">");
        // Last access is the lastLoggenIn value printed with the humanDateTime formatter from
        // _FormatTables and then escaped.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Delete appears only on rows other than the current resident's, and only with DELETE
        // access on that user.
        if (!(ObjectUtils.equals(u, CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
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
          builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Merge needs only UPDATE access, so it is shown even on the current user's row; the
        // handler rejects a merge only when the user chosen in the dialog is the clicked user.
        if (((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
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
          builderContext.append(" href=\"javascript:void(0)\">Merge</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Same test as the banUser handler's condition. The label reflects the current state:
        // Unban when the user is banned, Ban otherwise.
        if (!(ObjectUtils.equals(u, CurrentUserResidence.getResident())) && ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.UPDATE.get(), u)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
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
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            if (((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(u, "User")).isBanned(u)) {
              builderContext.appendIndent();
              builderContext.append("Unban");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("Ban");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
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
        // The dialog child is created once per render after the table, with empty parameters, and
        // registered under "SelectUserDialog", which is the key the mergeUser handler looks up.
        Map<String, Object> __tpl_params = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent __childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectUserDialog";
          __childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (__childTemplateComponent == null) {
            __childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __tpl_params);
          } else {
            __childTemplateComponent.setTemplateParameters(__tpl_params);
          }
        } else {
          __childTemplateComponent = new SelectUserDialog_HtmlTemplateComponent();
          __childTemplateComponent.setTemplateParameters(__tpl_params);
        }
        __childTemplateComponent.setRefName("SelectUserDialog");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(__childTemplateComponent.getTemplateName(), __childTemplateComponent);
        }
        new AbstractWrapper(__childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(__childTemplateComponent, builderContext);
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">No users found.</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // The outer div is closed in both branches, after decreaseIndent undoes the indent increase
    // made when it was opened.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same child components that renderTemplate creates, without writing HTML: one
   * UserOnline for each user and one SelectUserDialog, all only when users is non-empty. Any
   * change to the children in renderTemplate needs the matching change here so the tree and the
   * output agree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")))) {
      for (final Entity u : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("users")) {
        {
          Map<String, Object> __tpl_params = new StringHashMap<Object>();
          __tpl_params.put("user", u);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent newChildTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "UserOnline";
            newChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (newChildTemplateComponent != null) {
              newChildTemplateComponent.setTemplateParameters(__tpl_params);
            } else {
              newChildTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __tpl_params);
            }
            // Every UserOnline is registered under the same template name, and the old child of
            // that name is reused when present.
            currentTemplateComponent.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
          } else {
            // With no current component, the child uses the parameters-only constructor and is not
            // registered with any parent.
            newChildTemplateComponent = new UserOnline_HtmlTemplateComponent(__tpl_params);
          }
          TemplateComponent.buildComponentTree(newChildTemplateComponent, builderContext);
        }
      }
      {
        Map<String, Object> __tpl_params = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent newChildTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "SelectUserDialog";
          newChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (newChildTemplateComponent != null) {
            newChildTemplateComponent.setTemplateParameters(__tpl_params);
          } else {
            newChildTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, __tpl_params);
          }
          currentTemplateComponent.addChildTemplateComponent(newChildTemplateComponent.getTemplateName(), newChildTemplateComponent);
        } else {
          newChildTemplateComponent = new SelectUserDialog_HtmlTemplateComponent(__tpl_params);
        }
        TemplateComponent.buildComponentTree(newChildTemplateComponent, builderContext);
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the instance to use for templateName under the current component: the old child of
   * that name when one exists, otherwise a new child, or an instance with no parent when no
   * component is current. The given parameters are set in every case and replace any earlier ones.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    final TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new __UsersList_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new __UsersList_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
