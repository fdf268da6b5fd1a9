/*
 * Renders a modal "Select User" dialog with a searchable, paged user combo box, and handles the
 * client events that show, submit, save and cancel it. A caller opens it with one of the showDlg
 * overloads, which store the callback, candidate users, help text and confirmation function, then
 * refresh, load, show the dialog and focus the combo. The combo's Load event searches the stored
 * users by typed prefix and sends back one page of entries as a JavaScript update. submit reads
 * the chosen user and either asks the browser to confirm first or goes straight to save, which
 * invokes the stored callback and hides the dialog.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The state shared between calls lives in two maps: getTemplateParameters holds "onUserSelected",
 * and getTemplateVariables holds "help", "users" and "confirmation", all written by the
 * four-argument showDlg.
 */
public class SelectUserDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors pass only what they receive to TemplateComponent; the forms without a
   * templateName fall back to the template name "SelectUserDialog".
   */
  public SelectUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectUserDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectUserDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectUserDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectUserDialog", templateParameters);
  }

  public SelectUserDialog_HtmlTemplateComponent() {
    super(null, null, "SelectUserDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Answers the combo's Load event, fired as the user types or pages, by replying with
    // JavaScript that replaces the combo's list with one page of matching users.
    addEventHandler(new TemplateEventHandler(getWidget("selectUserCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The search runs over the "users" template variable that showDlg stored, so the dialog
        // must have been shown before this event can fire; a missing "prefix" parameter becomes an
        // empty string rather than null.
        Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
          public Iterable<Entity> invoke(String prefix) {
            return UserService.search((Iterable<Entity>) getTemplateVariables().get("users"), prefix);
          }
        }.invoke((ControllerOperations.getEventParameter("prefix", String.class) == null ? "" : ControllerOperations.getEventParameter("prefix", String.class)));
        // The total match count is taken before paging, because the client is sent both this total
        // and the window bounds so it can offer further pages.
        int size = QueryOperations.getSize(records);
        // Pages are 20 entries wide: "to" is derived from the client's "skip" parameter and the
        // total, and "from" is derived from "to" and the same width of 20.
        int to = FilterUtil.skip(ControllerOperations.getEventParameter("skip", Integer.class), size, 20);
        int from = FilterUtil.substract(to, 20);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Emits a call of the form cr.findGlobal("<comboId>", []).update([entries], size,
            // from, to); every dynamic string passes through stringLiteral so quotes in names or
            // ids cannot end the JavaScript literal early.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectUserCombo").getWidgetId()));
            builderContext.append("\", []).update([");
            // A placeholder entry with an empty id and the "empty" style always comes first, so
            // the list is never empty even when nothing matches the prefix.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("select user"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Because first starts false, the comma branch runs for every user entry; this is what
            // keeps the list well formed, since the placeholder already sits before the first
            // user.
            boolean first = false;

            // Display text for each user comes from the UserImpl persistent class: visible name
            // together with login and email, the same text the rendered input shows for a
            // preselected value.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity u) {
                return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
              }
            };
            // Skips "from" records and takes "to - from" of the rest; for example from = 20 and to
            // = 40 yields the records at positions 20 to 39.
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from), to - from))) {
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The entry id is the entity's string form from the "typeConvertManager" bean, the
              // same form submit later reads back through getLabeledInputValue to recover the
              // Entity.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            // After the closing bracket come the total, from and to as plain numbers, completing
            // the update(...) argument list.
            builderContext.append("], ");
            builderContext.append(String.valueOf(size));
            builderContext.append(", ");
            builderContext.append(String.valueOf(from));
            builderContext.append(", ");
            builderContext.append(String.valueOf(to));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectUserDialog_HtmlTemplateComponent.this)));
      }
    }));
    // All five showDlg overloads are bound to the same "methodCall_showDlg" event path; each
    // handler reads the named "__param__" event parameters matching its overload's arity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        showDlg();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        showDlg(ControllerOperations.getEventParameter("__param___onUserSelected", _FunctionTypes._void_P1_E0.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        showDlg(ControllerOperations.getEventParameter("__param___onUserSelected", _FunctionTypes._void_P1_E0.class), ControllerOperations.getEventParameter("__param___users", Iterable.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        showDlg(ControllerOperations.getEventParameter("__param___onUserSelected", _FunctionTypes._void_P1_E0.class), ControllerOperations.getEventParameter("__param___users", Iterable.class), ControllerOperations.getEventParameter("__param__help", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        showDlg(ControllerOperations.getEventParameter("__param___onUserSelected", _FunctionTypes._void_P1_E0.class), ControllerOperations.getEventParameter("__param___users", Iterable.class), ControllerOperations.getEventParameter("__param__help", String.class), ControllerOperations.getEventParameter("__param___confirmation", _FunctionTypes._return_P1_E0.class));
      }
    });
    // Client-side hooks for the OK, save and cancel actions map one-to-one onto the public methods
    // of the same names.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        submit();
      }
    });
    // The "__param__user" value is converted to an Entity by the event parameter lookup, matching
    // the id string that submit writes into its confirmation script.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        save(ControllerOperations.getEventParameter("__param__user", Entity.class));
      }
    });
    // Bound to the "methodCall_cancel" event path, so the client can ask the server to run cancel,
    // which then hides the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        cancel();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // InheritTransactionExecutor is what the public methods check against: when the thread already
    // runs in this executor's session they join it instead of opening their own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root element id defaults to the full labeled name of "selectUserDlg" unless an "id"
    // parameter overrides it, and the same id is registered as the element to replace on refresh.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserDlg")});
    setRefreshElementId(id);
    // When the component is to be rendered hidden, tryRenderHidden writes its own output and the
    // dialog markup below is skipped entirely.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserDlg"));
    builderContext.append("\"");
    // Each element that carries a "cn" reference path also receives the template parameter
    // attributes, letting the client bind it back to this component instance.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserDlg"))));
    builderContext.append("\"");
    // The outer div is styled as a 220-pixel-wide dialog panel; the anchors inside "jt-tools" give
    // it a focus target and a close button.
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 220px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectUserDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectUserDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Select User</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Registers the combo as an input with a null default and reads back any value it currently
    // holds, so a re-render keeps the user already chosen.
    final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"))));
    builderContext.append("\" _valueId=\"");
    // _valueId and the inner input's valueId carry the same converted entity id, so the client
    // sees the selected value from both the wrapper and the input.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(value)));
    builderContext.append("\" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCombo"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no selection the input gets the "empty" class and the "select user" placeholder text,
    // matching the placeholder entry the Load handler sends.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // For a selected user the field shows the same name, login and email text used by the Load
    // handler's renderer.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "select user" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getVisibleNameWithLoginAndEmail(u);
      }
    }.invoke(value)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(value)));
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
    // The help text is written only when showDlg stored a non-null "help" variable, placed inside
    // the panel content under the combo.
    if ((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("help") != null) {
      builderContext.appendIndent();
      builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("help"));
      builderContext.appendNewLine();
    }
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The right-aligned south panel holds the OK and Cancel buttons, each with its own reference
    // path and labeled id.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The OK and Cancel buttons are only bound by their reference paths here; the server actions
    // they lead to are submit and cancel.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectUserCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectUserCancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Every public action follows one transaction pattern: if the thread's session is already the
   * executor's session the work joins it, otherwise prolog opens one, start begins it and epilog
   * always closes it in finally. On failure an owned transaction reports the error through
   * handleException and throws DoNothingException; a joined one rethrows, wrapping checked
   * throwables in RuntimeException. This overload forwards with a null callback.
   */
  public void showDlg() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(null);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Forwards with null users, which the four-argument overload turns into the query over all User
   * entities.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(_onUserSelected, null);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Forwards with null help, so no help text is rendered under the combo.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(_onUserSelected, _users, null);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Forwards with a null confirmation, so submit will save without asking the browser for
   * confirmation.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users, String help) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      showDlg(_onUserSelected, _users, help, null);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * The overload that does the real work; the shorter overloads only fill trailing arguments with
   * null and end up here, each joining the transaction already open.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> _onUserSelected, Iterable<Entity> _users, String help, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> _confirmation) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A null callback leaves any earlier "onUserSelected" in place, so a later showDlg() can
      // reopen the dialog and still report to the previous caller.
      if (_onUserSelected != null) {
        getTemplateParameters().put("onUserSelected", _onUserSelected);
      }
      // Unlike the callback, help, users and confirmation are overwritten on every call, null
      // included, so values from an earlier opening do not carry over.
      getTemplateVariables().put("help", help);
      // With no users supplied, the combo searches a lazily built query over all entities of type
      // "User".
      getTemplateVariables().put("users", (_users == null ? new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()) : _users));
      getTemplateVariables().put("confirmation", _confirmation);
      // The refresh response is queued before the load, show and focus responses, so the client
      // rebuilds the markup with the new variables before it makes the dialog visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The dialog and combo widgets are found by their reference names "selectUserDlg" and
      // "selectUserCombo", the same names renderTemplate uses for their ids.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectUserDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectUserDlg")).getWidgetId(), true));
      // Focusing the combo last lets the user start typing a prefix at once, which drives the Load
      // handler.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectUserCombo")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("selectUserCombo")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Handles OK: reads the combo's chosen user and, if confirmation was configured, asks the
   * browser first; otherwise it calls save directly within the same transaction.
   */
  public void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The value is read from the submitted form field of the combo and converted back to an
      // Entity, the inverse of the typeConvertManager string used for entry ids.
      final Entity user = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectUserCombo")).getWidgetId(), Entity.class);
      // With nothing selected, for instance the placeholder entry, submit does nothing and the
      // dialog stays open.
      if (!(EntityOperations.equals(user, null))) {
        // When a confirmation function exists, the reply is a script rather than a save, so saving
        // waits for a second round trip from the browser.
        if ((_FunctionTypes._return_P1_E0) getTemplateVariables().get("confirmation") != null) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              // The confirmation function is called with the chosen user to produce the question
              // text shown by window.confirm.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((_FunctionTypes._return_P1_E0) getTemplateVariables().get("confirmation")).invoke(user)));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // If the user agrees, the browser calls the "methodCall_save" event, passing the
              // user's id string as "__param__user", which the save handler converts back to an
              // Entity.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
              builderContext.append("\", {__param__user: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>toString(user)));
              builderContext.append("\"});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        } else {
          // With no confirmation configured the save runs immediately in the transaction already
          // open, which save joins rather than opening its own.
          save(user);
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Invokes the stored "onUserSelected" callback with the user read again from the combo's
   * submitted value, then hides the dialog. The callback must have been stored by an earlier
   * showDlg; if it is missing the call fails inside the try and follows the usual transaction
   * error path.
   */
  public void save(Entity user) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onUserSelected")).invoke(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectUserCombo")).getWidgetId(), Entity.class));
      // The dialog is hidden only after the callback returns, so an exception in the callback
      // leaves it visible.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectUserDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectUserDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Handles Cancel: calls intermediateAbort on the current transient session and then hides the
   * dialog without invoking the callback.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The session comes from DnqUtils rather than the local tran variable, so the same session
      // is reached whether this call opened the transaction or joined one.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hiding is queued after the abort; if the abort throws, the dialog stays open and the error
      // follows the usual transaction path.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectUserDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectUserDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Used when a parent template embeds this dialog: inside a parent it reuses the child already
   * registered under templateName, so its stored state survives a re-render, and builds a fresh
   * one only when none exists.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SelectUserDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component the dialog is built standalone under its default template
      // name, and the templateName argument is not used.
      templateComponent = new SelectUserDialog_HtmlTemplateComponent();
    }
    // Parameters are set on every call, for reused and new components alike, so the embedding
    // template's latest values always apply.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
