/*
 * Drives a dialog for editing a report entity's query text, X and Y axis properties and X and Y
 * sort orders. showDlg either takes an existing report or builds a new one from a project and
 * query, stores it and a callback in the template variables, then refreshes, loads, shows and
 * focuses the dialog. renderTemplate reads the stored report to emit the form, the combo Load
 * handlers send script that fills each option list, and the combo Submit handlers write each
 * choice straight onto the report. submit copies the query, commits and hands the report to the
 * callback, while cancel clears the report and aborts. Every action method runs in a session from
 * the LongTransactionExecutor set in createExecutor.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueReportImpl;
import jetbrains.charisma.smartui.persistent.PropertyImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog component whose state lives in two template variables: report, the entity being edited,
 * and onReportSelected, the callback given to showDlg. renderTemplate, the combo handlers, submit
 * and cancel all read these variables rather than fields. They last as long as this component
 * instance, which getTemplateComponent reuses across renders inside a parent.
 */
public class EditReportDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child of another template component, with explicit parameters and no action controller.
   */
  public EditReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without parameters. getTemplateComponent uses it when no earlier child with
   * the template name exists, and sets the parameters afterwards.
   */
  public EditReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor bound to an action controller, with no parent component.
   */
  public EditReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Takes both a controller and a parent. The other constructors pass null for whichever of the
   * two they lack.
   */
  public EditReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditReportDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // The constructors without a template name use "EditReportDialog" and have no parent or
    // controller.
    super(null, null, "EditReportDialog", templateParameters);
  }

  /**
   * No-argument root constructor. getTemplateComponent uses it when the builder has no current
   * component, so in that case the template name is always EditReportDialog.
   */
  public EditReportDialog_HtmlTemplateComponent() {
    super(null, null, "EditReportDialog");
  }

  /**
   * Registers Submit and Load handlers for the four combos, keyed by widget event names, and
   * method-call handlers for showDlg, submit and cancel, keyed by event paths. The widget names
   * given to getWidget here are the same names renderTemplate passes to getRefPath and
   * getFullLabeledInputName.
   */
  @Override
  protected void initEventHandlers() {
    // Fires on the X axis combo's Submit event. getLabeledInputValue reads the value posted for
    // that widget's id as an Entity, and setToOne stores it on the report's xAxis association.
    addEventHandler(new TemplateEventHandler(getWidget("xAxisCombo").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Each axis or sort-order change is written to the report entity at once, not when OK is
        // pressed. If the dialog is cancelled, these writes are undone only by the intermediate
        // abort in cancel.
        DirectedAssociationSemantics.setToOne((Entity)getTemplateVariables().get("report"), "xAxis", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("xAxisCombo")).getWidgetId(), Entity.class));
      }
    }));
    // Y axis counterpart: the yAxisCombo value goes to the report's yAxis association.
    addEventHandler(new TemplateEventHandler(getWidget("yAxisCombo").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The report is looked up in the template variables on every event, so the write goes to
        // whichever report the most recent showDlg stored.
        DirectedAssociationSemantics.setToOne((Entity)getTemplateVariables().get("report"), "yAxis", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("yAxisCombo")).getWidgetId(), Entity.class));
      }
    }));
    // The widget name "xSortORder" differs in case from the association "xSortOrder". Both
    // spellings must stay as they are, because the widget name is matched in renderTemplate and in
    // the Load handler.
    addEventHandler(new TemplateEventHandler(getWidget("xSortORder").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The posted value is read as an Entity. The ids this combo's Load handler lists come from
        // the same typeConvertManager that renderTemplate uses for the combo's valueId.
        DirectedAssociationSemantics.setToOne((Entity)getTemplateVariables().get("report"), "xSortOrder", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("xSortORder")).getWidgetId(), Entity.class));
      }
    }));
    // Y sort-order counterpart: the ySortORder widget writes the report's ySortOrder association.
    addEventHandler(new TemplateEventHandler(getWidget("ySortORder").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.setToOne((Entity)getTemplateVariables().get("report"), "ySortOrder", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("ySortORder")).getWidgetId(), Entity.class));
      }
    }));
    // Fills the X sort-order combo with every IssueReportSortOrder entity. Each entry's display
    // text is its name, and its id comes from the typeConvertManager string. For two orders named
    // A and B the script is cr.findGlobal("<id>", []).update([{text: "A", id: "...", empty: false,
    // styleClass: ""},{text: "B", ...}]); with no records it becomes update([]).
    addEventHandler(new TemplateEventHandler(getWidget("xSortORder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // TreeKeepingEntityIterable with QueryTree.GetAll selects all IssueReportSortOrder
        // entities. It is built again on each Load event, so entities added since the last load
        // appear the next time. It is iterated only inside the builder closure below.
        Iterable<Entity> records = new TreeKeepingEntityIterable(null, "IssueReportSortOrder", new QueryTree.GetAll());
        // ContentBuilder.toString runs the closure and returns its text, which is sent as an eval
        // response for the client to run. The component passed last is the one the closure reaches
        // through getCurrentTemplateComponent when it looks up the widget id.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // The indents and the two trailing new lines only add whitespace around the script and
            // don't change what it does.
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // cr.findGlobal is given this combo's widget id, escaped with stringLiteral because it
            // sits inside a double-quoted script string. update is then called on its result with
            // the entry array.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("xSortORder").getWidgetId()));
            builderContext.append("\", []).update([");
            boolean first = true;
            // renderer supplies each entry's display text from the entity's name property. All
            // four Load handlers use a renderer of this form.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity o) {
                return PrimitiveAssociationSemantics.get(o, "name", String.class, null);
              }
            };
            // The first flag puts a comma before every entry except the first, so the array
            // literal never has a leading or trailing comma.
            for(Entity r: Sequence.fromIterable(records)) {
              // Trace for three records: the first only clears first and writes no comma, the
              // second and third each get a comma before them, giving {..},{..},{..}.
              if(!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Names and ids are passed through stringLiteral because they are placed inside
              // double-quoted script strings.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The id text comes from the typeConvertManager bean, fetched from ServiceLocator
              // once per record. renderTemplate writes the same conversion into the combo's
              // _valueId and valueId, so a listed id and the combo's current value have the same
              // text for the same entity.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              // Every entry is sent with empty: false and an empty styleClass. No extra entry is
              // added for an unset value.
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            // Closes the array literal and the update call. This runs even when the loop added
            // nothing.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditReportDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Same list as the X sort-order Load handler, aimed at the Y combo's widget id.
    addEventHandler(new TemplateEventHandler(getWidget("ySortORder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same query as the X handler, run again for each Y combo load.
        Iterable<Entity> records = new TreeKeepingEntityIterable(null, "IssueReportSortOrder", new QueryTree.GetAll());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // This is the only difference from the X sort-order handler: the script targets the
            // ySortORder widget id.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("ySortORder").getWidgetId()));
            builderContext.append("\", []).update([");
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity o) {
                return PrimitiveAssociationSemantics.get(o, "name", String.class, null);
              }
            };
            for(Entity r: Sequence.fromIterable(records)) {
              if(!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditReportDialog_HtmlTemplateComponent.this)));
      }
    }));
    // The axis combos list the properties from PropertyImpl.getReportProperties() rather than
    // querying all entities of one type. The script shape is the same as for the sort-order
    // combos.
    addEventHandler(new TemplateEventHandler(getWidget("xAxisCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Entities are listed in the order getReportProperties yields them. Nothing here sorts or
        // filters them.
        Iterable<Entity> records = PropertyImpl.getReportProperties();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Targets the xAxisCombo widget. The choice made there reaches the report through the
            // xAxisCombo Submit handler.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("xAxisCombo").getWidgetId()));
            builderContext.append("\", []).update([");
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                return PrimitiveAssociationSemantics.get(p, "name", String.class, null);
              }
            };
            // Same comma-before-all-but-the-first loop as the sort-order handlers, applied to the
            // property list.
            for(Entity r: Sequence.fromIterable(records)) {
              if(!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditReportDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Same property list as the X axis Load handler, sent to the Y axis combo.
    addEventHandler(new TemplateEventHandler(getWidget("yAxisCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Fetches the property list again for this load rather than sharing the X axis handler's
        // list.
        Iterable<Entity> records = PropertyImpl.getReportProperties();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Targets the yAxisCombo widget, whose Submit handler writes yAxis.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("yAxisCombo").getWidgetId()));
            builderContext.append("\", []).update([");
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity p) {
                return PrimitiveAssociationSemantics.get(p, "name", String.class, null);
              }
            };
            for(Entity r: Sequence.fromIterable(records)) {
              if(!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditReportDialog_HtmlTemplateComponent.this)));
      }
    }));
    // These three handlers share the event path methodCall_showDlg. They differ only in which
    // event parameters they read: report; project and query; or the callback alone.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override()
      public void handle() {
        // Reads the callback and an existing report from the event parameters and opens the dialog
        // on that report through the report overload.
        EditReportDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param___onReportSelected", _FunctionTypes._void_P1_E0.class), ControllerOperations.getEventParameter("__param__report", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override()
      public void handle() {
        // Reads the callback, a project and a query string, and calls the overload that builds a
        // new report from them.
        EditReportDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param___onReportSelected", _FunctionTypes._void_P1_E0.class), ControllerOperations.getEventParameter("__param__project", Entity.class), ControllerOperations.getEventParameter("__param__query", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override()
      public void handle() {
        // Reads only the callback and calls the private overload. That overload leaves the report
        // variable as it is, so the dialog shows whatever report is already stored.
        EditReportDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param___onReportSelected", _FunctionTypes._void_P1_E0.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override()
      public void handle() {
        // Runs submit for a methodCall_submit event. No event parameters are read.
        EditReportDialog_HtmlTemplateComponent.this.submit();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override()
      public void handle() {
        // Runs cancel for a methodCall_cancel event. No event parameters are read.
        EditReportDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Sets the executor field that every action method reads at its start.
   */
  @Override
  protected void createExecutor() {
    // Every action method below takes its session from this executor through prolog, start and
    // epilog.
    executor = new LongTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering. renderTemplate takes all its data from the template
   * variables.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the dialog markup: a tools bar with focus and close links, the Edit Report title, a
   * main panel that holds the form when a report is set, and a south panel with OK and Cancel
   * buttons. Each named element gets a cn attribute from getRefPath and an id from
   * getFullLabeledInputName. Both use the same names that getWidget is given in the handlers and
   * action methods.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The dialog's element id is also registered as the refresh target. That way later refresh
    // responses replace this same outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportDlg")});
    setRefreshElementId(id);
    // When the component is rendered hidden, only that placeholder is written, and none of the
    // markup below is produced.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer dialog div for editReportDlg, the widget that showDlg shows and that submit and cancel
    // hide.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editReportDlg"));
    builderContext.append("\"");
    // Also called right after every cn attribute below, so each named element carries the template
    // parameter attributes.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and then HTML escaping. Every named element below follows this
    // pattern.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    // The fixed 400px width of the dialog and the 80px labels below set the dialog's layout.
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent in this method is later matched by a decreaseIndent before its tag is
    // closed. Keeping them paired keeps the indentation of later output in step. They affect only
    // whitespace.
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
    // The focus anchor at the top of the tools bar is an empty link with this class.
    builderContext.append(" class=\"jt-dialod-focus\"");
    // Both tool links use href="javascript:void(0)", so clicking them does not navigate away from
    // the page.
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // Close link named closeEditReportDlg. Its only visible content is a non-breaking space.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditReportDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditReportDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The title is fixed text written as it stands.
    builderContext.append("<div class=\"jt-panel-title\">Edit Report</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The center region spans the full width of the 400px dialog and holds the main panel with the
    // fields.
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The main panel is named, so it has its own cn and id, unlike the south panel further down.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The field block is rendered only when a report is set. After cancel, or before the first
    // showDlg, the dialog shows just its frame and the OK and Cancel buttons.
    if(!EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report"), null)) {
      builderContext.appendIndent();
      // First field pair: the query text input.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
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
      builderContext.append(" style=\"width: 80px;min-width: 1em\"");
      builderContext.append(" for=\"");
      // The for attribute names the queryText id, which ties the label to that input.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")}));
      builderContext.append("\">Query:</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The name attribute is the full labeled input name for queryText. It is HTML-escaped
      // because it sits inside a quoted attribute.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryText"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The current query is registered as the input's initial value under the queryText input
      // name. submit later reads it back through the same widget.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report"), "query", String.class, null)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      // Second field pair: the X axis combo, bound to the report's xAxis association.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xAxisComboLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisComboLabel"))));
      builderContext.append("\"");
      builderContext.append(" style=\"width: 80px;min-width: 1em\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo")}));
      builderContext.append("\">X axis:</label>");
      builderContext.appendNewLine();
      // The returned value is used for the hidden _valueId, the visible name and the "empty"
      // class. All three therefore always agree for this combo.
      Entity xAxisValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report"), "xAxis")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo")), false);
      builderContext.appendIndent();
      // Combobox container. _valueId here and valueId on the inner input both carry the
      // typeConvertManager string for the current value.
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xAxisCombo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo"))));
      builderContext.append("\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(xAxisValue)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // autocomplete="off" stops the browser from offering its own remembered entries for this
      // text input.
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xAxisCombo"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no value, the input gets the "empty" class and an empty text value. The valueId is
      // still written from the typeConvertManager conversion of the null value.
      if(EntityOperations.equals(xAxisValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Worked case: if xAxis points to a property named Priority, the input gets class="" and
      // value="Priority". If xAxis is unset, it gets class="empty" and value="".
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(xAxisValue, null)
        ? ""
        : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            return PrimitiveAssociationSemantics.get(p, "name", String.class, null);
          }
        }.invoke(xAxisValue)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(xAxisValue)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Arrow link that carries only the arrow class. It has no cn, id or href.
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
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
      // Third field pair: the Y axis combo, with the same markup as the X axis combo for the
      // yAxisCombo widget.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("yAxisComboLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisComboLabel"))));
      builderContext.append("\"");
      builderContext.append(" style=\"width: 80px;min-width: 1em\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo")}));
      builderContext.append("\">Y axis:</label>");
      builderContext.appendNewLine();
      // Same binding as the X axis combo, for the yAxis association.
      Entity yAxisValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report"), "yAxis")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("yAxisCombo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo"))));
      builderContext.append("\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(yAxisValue)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("yAxisCombo"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // Same empty-class rule as the X axis: the class is present only when yAxis is unset.
      if(EntityOperations.equals(yAxisValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(yAxisValue, null)
        ? ""
        : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity p) {
            return PrimitiveAssociationSemantics.get(p, "name", String.class, null);
          }
        }.invoke(yAxisValue)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(yAxisValue)));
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Fourth field pair: the X sort-order combo, whose entries come from the xSortORder Load
      // handler.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xSortORderLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORderLabel"))));
      builderContext.append("\"");
      builderContext.append(" style=\"width: 80px;min-width: 1em\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder")}));
      builderContext.append("\">X sort order:</label>");
      builderContext.appendNewLine();
      // The association is "xSortOrder" but the input name is "xSortORder". The Submit handler
      // relies on this pairing.
      Entity xSortOrderValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report"), "xSortOrder")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("xSortORder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder"))));
      builderContext.append("\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(xSortOrderValue)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("xSortORder"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if(EntityOperations.equals(xSortOrderValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Shows the sort order's name, or nothing when xSortOrder is unset. It is HTML-escaped the
      // same way as the axis combos.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(xSortOrderValue, null)
        ? ""
        : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity o) {
            return PrimitiveAssociationSemantics.get(o, "name", String.class, null);
          }
        }.invoke(xSortOrderValue)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(xSortOrderValue)));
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Fifth field pair: the Y sort-order combo, for the ySortORder widget and the ySortOrder
      // association.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ySortORderLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORderLabel"))));
      builderContext.append("\"");
      builderContext.append(" style=\"width: 80px;min-width: 1em\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder")}));
      builderContext.append("\">Y sort order:</label>");
      builderContext.appendNewLine();
      // Same binding as the X sort-order combo, for ySortOrder under the input name "ySortORder".
      Entity ySortOrderValue = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("report"), "ySortOrder")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ySortORder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder"))));
      builderContext.append("\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(ySortOrderValue)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ySortORder"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      if(EntityOperations.equals(ySortOrderValue, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(ySortOrderValue, null)
        ? ""
        : new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity o) {
            return PrimitiveAssociationSemantics.get(o, "name", String.class, null);
          }
        }.invoke(ySortOrderValue)));
      builderContext.append("\" valueId=\"");
      // valueId repeats the _valueId text set on the container above, for the same value.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(ySortOrderValue)));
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // These closing tags match, in order, the panel content, the main panel, jt-bl-center and
    // jt-bl-wrapper opened above. They are written whether or not the field block was rendered.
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
    // The OK and Cancel buttons sit outside the report check, so they are always present, even
    // without a report.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This panel has no cn or id, so no widget lookup addresses it.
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
    // OK button named editReportOk. submit and cancel are reached through the methodCall_submit
    // and methodCall_cancel event paths registered in initEventHandlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editReportOk"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportOk"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Cancel button named editReportCancel, written the same way as OK.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editReportCancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editReportCancel"))));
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
    // This final closing tag ends the outer editReportDlg div opened at the start of the method.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * No bindings are populated here. The report gets its values from the combo Submit handlers and
   * from submit's read of queryText.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog to edit an existing report. The report is stored before the private overload
   * runs. That nested call joins the session this one opened or joined.
   */
  public void showDlg(final _FunctionTypes._void_P1_E0<? super Entity> _onReportSelected, final Entity report) {
    ITransactionExecutor exec = executor;
    // tran is the thread's current session as the executor reports it. When this call opens its
    // own session, tran is replaced by prolog's result, and that value is what epilog receives.
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // This is the shared transaction rule used by every action method. If the thread already holds
    // this executor's session, the work joins it, and failures propagate as-is, with checked ones
    // wrapped in RuntimeException. Otherwise a session is opened with prolog and start, and epilog
    // always closes it. A failure there goes to handleException and then surfaces only as
    // DoNothingException.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        // start is inside the try, so a failure in it also reaches handleException and the epilog
        // in the finally block.
        exec.start();
      }
      // The report must be stored before the inner showDlg runs, because its refresh renders from
      // this variable.
      getTemplateVariables().put("report", report);
      showDlg(_onReportSelected);
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      // The method declares no checked exceptions, so a checked Throwable is wrapped. An Error is
      // not a RuntimeException either, so it is wrapped too. For example, an IOException thrown
      // inside a joined session leaves as a RuntimeException with the IOException as its cause.
      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the dialog on a new report built from a project and a query string.
   */
  public void showDlg(final _FunctionTypes._void_P1_E0<? super Entity> _onReportSelected, final Entity project, final String query) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Same session rule as the report overload.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // Builds a new report for the current resident from the given project and query. Every edit
      // to it stays uncommitted until submit; cancel aborts it.
      getTemplateVariables().put("report", IssueReportImpl.constructor(CurrentUserResidence.getResident(), project, query, null));
      // Delegates with the new report already stored, so the refresh renders the form for it.
      showDlg(_onReportSelected);
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Shared tail of all three entry points. It never changes the report variable. It only records
   * the callback and queues the responses that refresh, load, show and focus the dialog.
   */
  private void showDlg(final _FunctionTypes._void_P1_E0<? super Entity> _onReportSelected) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // This check lets the nested call from the public overloads join a session that is already
    // open instead of opening a second one.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // A null callback leaves the previously stored one in place. Showing the dialog again
      // without a callback therefore reuses the last one.
      if(_onReportSelected != null) {
        getTemplateVariables().put("onReportSelected", _onReportSelected);
      }
      // The order matters. The refresh re-renders the template with the report set by the caller,
      // so the field block appears. The dialog is then made visible, and only after that is focus
      // moved to the X axis combo.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The visibility change is sent through the editReportDlg widget, the same element whose id
      // renderTemplate registers for refresh.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editReportDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editReportDlg")).getWidgetId(), true));
      // The focus script runs after the visibility response, so safeFocus targets a combo that is
      // already shown.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The finished script has the form
          // Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal("<xAxisCombo id>", [])); with
          // the id escaped by stringLiteral.
          builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("xAxisCombo").getWidgetId()));
          builderContext.append("\", []));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reached through methodCall_submit. It reads the report and the onReportSelected callback that
   * showDlg stored, copies the query text from the form, commits, passes the report to the
   * callback and hides the dialog.
   */
  public void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Same session rule as showDlg. When submit opens the session itself, the intermediate commit
    // and the callback both run inside it.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // Only the query text is copied from the form here. The axis and sort-order associations
      // were already written to the report by the combo Submit handlers, each time one of those
      // combos changed.
      PrimitiveAssociationSemantics.set((Entity)getTemplateVariables().get("report"), "query", ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("queryText")).getWidgetId(), String.class), String.class);
      // The commit comes after the query is written and before the callback runs, so whatever the
      // callback does with the report sees the new query and the combo edits as committed state.
      // If the callback then throws, the commit has already happened and the dialog stays visible.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((_FunctionTypes._void_P1_E0<Entity>)getTemplateVariables().get("onReportSelected")).invoke((Entity)getTemplateVariables().get("report"));
      // Hiding happens only after the callback returns normally.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editReportDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editReportDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reached through methodCall_cancel. It clears report but leaves onReportSelected stored, so a
   * later showDlg without a callback reuses the old one.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Same session rule as the other action methods.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) {
        exec.start();
      }
      // After this, a later submit without a new showDlg would pass null to the callback and write
      // the query onto null.
      getTemplateVariables().put("report", null);
      // The report variable is cleared first, so the next render skips the field block. The abort
      // then drops the session's uncommitted edits. These include axis and sort-order changes from
      // the combo Submit handlers and any report built by the project/query overload of showDlg.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // The dialog is hidden last, after the abort, so a failure in the abort leaves the dialog on
      // screen.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editReportDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editReportDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * When rendered inside a parent, an existing child with the same template name is reused. This
   * keeps its template variables, such as report and onReportSelected, across re-renders. A fresh
   * component is made only when none exists, or at root level. In every case the given parameters
   * replace the current ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    // The builder's current component decides the branch. A non-null value means this dialog is
    // being rendered as a child of that component.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(currentTemplateComponent != null) {
      templateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        // A new child uses the constructor without parameters. The parameters are applied below,
        // just as for a reused child.
        templateComponent = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // root component
      templateComponent = new EditReportDialog_HtmlTemplateComponent();
    }
    // Runs on every path, so a reused child always gets the parameters of the current render.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
