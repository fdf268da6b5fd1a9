/*
 * Renders a "Select Groups" dialog: a panel with a multi-select combobox listing every UserGroup
 * whose allUsersGroup property is not true, ordered by name, plus OK and Cancel buttons. The
 * "selected" template parameter decides which rows start checked, and submitted values are written
 * back into it through a bound value. showDlg stores the selection, refreshes and reloads the
 * component, makes the dialog visible and focuses the search box. save passes the chosen entities
 * to the "onGroupSelected" callback, while cancel aborts the current transient session's
 * intermediate state. Both then hide the dialog, and all three public actions share one
 * transaction-joining pattern.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.impl.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Requires two template parameters: "selected", an iterable of group entities, and
 * "onGroupSelected", a one-argument void function that save calls.
 */
public class SelectGroupsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child constructors pass no action controller, so the parent component supplies context; the
   * root constructors below pass neither a controller nor a parent.
   */
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-backed root form that takes an explicit template name instead of the default
   * "SelectGroupsDialog".
   */
  public SelectGroupsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Default-named root instance that starts with the given parameter map.
   */
  public SelectGroupsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectGroupsDialog", templateParameters);
  }

  public SelectGroupsDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupsDialog");
  }


  /**
   * Wires widget events and named method-call events to this component's actions. The widget names
   * used here must match the refPath names emitted in renderTemplate, or the handlers never fire.
   */
  @Override
  protected void initEventHandlers() {
    // Clicking OK and clicking Cancel route to the same save and cancel methods that the
    // methodCall_save and methodCall_cancel events reach.
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupOk").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupCancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        cancel();
      }
    }));
    // When the combobox fires "load", sends JavaScript that feeds the client widget its options
    // and current selection, for example cr.findGlobal("id", []).update([{name: "Dev", id:
    // "..."}], ["..."]); with one group named Dev.
    addEventHandler(new TemplateEventHandler(getWidget("selectGroupMulti").getEventName("load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectGroupMulti").getWidgetId()));
            builderContext.append("\", []).update([");
            // Tracks whether a comma is needed, so the array literal has no leading or trailing
            // separator.
            boolean first = true;
            // Display text for an option is the group's "name" property, read the same way as the
            // sort key below.
            _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity g) {
                return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            };
            // Uses the same query, filter and sort as the server-side list in renderTemplate, so
            // both option sets appear in the same order.
            for (Entity r : Sequence.fromIterable(SortOperations.sort("UserGroup", "name", new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("allUsersGroup", true))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
              }
            }), true))) {
              String v = renderer.invoke(r);
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{name: \"");
              // Values go through stringLiteral because they are inserted into a JavaScript string
              // literal, not into HTML.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(v));
              builderContext.append("\", id: \"");
              // The option id is the entity converted to a string by the shared typeConvertManager
              // bean; the selection array below uses the same conversion, so the client can match
              // ids.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"}");
            }
            // Closes the options array and opens the second argument, the ids of the currently
            // selected groups.
            builderContext.append("], [");
            boolean firstInput = true;
            Object r;
            // Registers the combobox as an input bound to the "selected" parameter, then iterates
            // the resulting selection.
            for (Iterator iterator = Sequence.fromIterable(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("selected"), new ValuePopulator() {
              // On submit, the populator replaces "selected" with the posted values converted to
              // entities, so the next render reflects the user's choice.
              public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
                BoundValue<Iterable<Entity>> typedBv = bv;
                builderContext.getCurrentTemplateComponent().getTemplateParameters().put("selected", typedBv.getParameterValues(Entity.class));
              }
            }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti")), true))).iterator(); iterator.hasNext(); ) {
              // Each element is cast to Entity before conversion; an element of another type would
              // throw ClassCastException here.
              r = (Entity) iterator.next();
              if (!(firstInput)) {
                builderContext.append(",");
              } else {
                firstInput = false;
              }
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\"");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, SelectGroupsDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Lets callers trigger showDlg through an event, taking the initial selection from the
    // "__param__selected" event parameter as an Iterable.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        SelectGroupsDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param__selected", Iterable.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        SelectGroupsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        SelectGroupsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Inherits the caller's transaction instead of opening its own. The session comparison in the
    // action methods relies on this executor.
    executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering, and bindings are populated through the
   * ValuePopulator callbacks rather than doPopulateBindings.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Emits the dialog markup: a tools bar with focus and close links, a title, the combobox list,
   * and an OK/Cancel button row.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer element id comes from an "id" parameter when given, otherwise from the full
    // labeled name of selectGroupsDlg. It is also used as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupsDlg"));
    setRefreshElementId(id);
    // When the framework decides the component is hidden, it renders that form and nothing below
    // runs.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupsDlg"));
    builderContext.append("\"");
    // Each widget element carries a cn ref path and template parameter attributes; these are what
    // getWidget and the event handlers resolve.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the id before it is HTML-escaped into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupsDlg"))));
    builderContext.append("\"");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectGroupsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectGroupsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Select Groups</div>");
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
    builderContext.appendIndent();
    builderContext.appendIndent();
    // The input and the list together form the client-side "combobox multi" widget that the load
    // handler later feeds through update.
    builderContext.append("<div class=\"combobox multi\"><div class=\"inputWrapper\"><input cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupMulti"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti"))));
    builderContext.append("\"/></div><div class=\"contentWrapper\"><ul class=\"comboboxList\">");
    // Set once any group row is written; if it stays false, a placeholder row is emitted instead
    // of leaving the list empty.
    boolean hasOptions = false;
    _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity g) {
        return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
      }
    };
    // Groups flagged allUsersGroup are excluded by the UnaryNot filter, then ordered by their name
    // property through the comparator.
    for (Entity r : Sequence.fromIterable(SortOperations.sort("UserGroup", "name", new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("allUsersGroup", true))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
      }
    }), true))) {
      hasOptions = true;
      String v = renderer.invoke(r);
      // For each row, resolves the current selection through the same bound input used by the load
      // handler and marks the row "checked" or "unchecked" by the CSS class on its checkbox span.
      String c = QueryOperations.contains(InputUtil.toSequence(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("selected"), new ValuePopulator() {
        public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedBv = bv;
          builderContext.getCurrentTemplateComponent().getTemplateParameters().put("selected", typedBv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupMulti")), true)), r) ? "checked" : "unchecked";
      builderContext.appendIndent();
      builderContext.append("<li _id=\"");
      // The row's _id uses the same entity-to-string conversion as the JavaScript ids,
      // HTML-escaped because it is an attribute value.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
      builderContext.append("\"><span class=\"checkbox ");
      builderContext.append(c);
      builderContext.append("\">&nbsp;</span><span>");
      builderContext.append(HtmlStringUtil.html(v));
      builderContext.append("</span></li>");
      builderContext.appendNewLine();
    }
    // When no groups match, this writes a single row whose _id is "nomatch" and whose text shows
    // "<empty list>" as escaped entities.
    if (!(hasOptions)) {
      builderContext.appendIndent();
      builderContext.append("<li _id=\"nomatch\">&lt;empty list&gt;</li>");
      builderContext.appendNewLine();
    }
    builderContext.append("</ul></div></div>");
    builderContext.appendNewLine();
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
    builderContext.appendIndent();
    // The south region holds the action buttons, aligned right; their ref paths match the click
    // handlers registered for selectGroupOk and selectGroupCancel.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectGroupCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectGroupCancel"))));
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

  /**
   * Left empty: the "selected" input is filled by its ValuePopulator, not here.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog with the given groups checked. An empty selection is replaced by an empty
   * UserGroup-typed iterable so that "selected" keeps its entity type.
   */
  public void showDlg(final Iterable<Entity> selected) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread already holds the executor's session, the work joins it directly; otherwise
    // prolog opens a session and this method owns start, exception handling and epilog.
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
      // The chosen value is stored before the refresh below, so the re-rendered markup uses it to
      // mark rows as checked.
      if (!(QueryOperations.isEmpty(selected))) {
        getTemplateParameters().put("selected", selected);
      } else {
        getTemplateParameters().put("selected", new StaticTypedIterableDecorator("UserGroup", EntityIterableBase.EMPTY));
      }
      // Responses are queued in order: re-render, load, show the dialog, then focus the search
      // input. The focus script expects the widget to exist on the client by then.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The dialog widget is looked up by its ref name, and its widget id is passed to HtmlDialog
      // to make it visible.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), true));
      // Queues a script that focuses the combobox's searchInput through the same cr.findGlobal
      // lookup that the load handler uses.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectGroupMulti").getWidgetId()));
          builderContext.append("\", []).searchInput.focus();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // When this method opened the session, the executor handles the failure and
      // DoNothingException stops further processing. When it joined an outer session, the error is
      // rethrown, wrapped in RuntimeException if it is checked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for the session this method opened; a joined outer session is left for
      // its owner to close.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Hands the chosen groups to the "onGroupSelected" callback and hides the dialog. The selection
   * is read fresh from the submitted combobox values and converted to entities, not taken from
   * "selected". If the callback is absent, the resulting exception goes through the same catch
   * path as in showDlg.
   */
  public void save() {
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
      ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onGroupSelected")).invoke(ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("selectGroupMulti")).getWidgetId(), Entity.class, true));
      // The dialog is hidden only after the callback returns; if the callback throws, this line is
      // skipped and the dialog stays open.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Closes the dialog without calling the callback, using the same session-joining and exception
   * rules as showDlg and save.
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
      // Aborts the intermediate state of the current transient session before hiding the dialog,
      // so that state is not carried into later work in this request.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hiding uses the same widget lookup as save, so both buttons leave the dialog in the same
      // visible state.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("selectGroupsDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * Factory used while a parent renders: it reuses the child component already registered under
   * templateName so that state survives re-rendering, and creates one only when none exists.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      // The reused child keeps its event handlers and executor; only its parameters are replaced
      // below.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SelectGroupsDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, a root instance with the default template name is created and
      // the templateName argument is not used.
      templateComponent = new SelectGroupsDialog_HtmlTemplateComponent();
    }
    // Parameters are set on both paths, reused or new, so the latest "selected" and
    // "onGroupSelected" values always replace the old ones.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
