/*
 * Renders and drives a dialog that lets the user pick one value from a list of strings and hands
 * the choice to a callback. showDlg stores the list and callback, preselects the first value, and
 * queues load, refresh, show and focus responses. renderTemplate then writes the dialog HTML, with
 * a combobox bound to the sortBy field. The combobox fetches its options through the "Load" event,
 * which getsortByData answers with a JavaScript snippet that fills the list. save passes sortBy to
 * the callback and flushes the current transient session, while close (also used by cancel)
 * reverts it; both then hide and unload the dialog.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Iterator;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SortBundle_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback that save invokes with the chosen value; it is null until showDlg sets it, so save
   * depends on showDlg having run first.
   */
  private _FunctionTypes._void_P1_E0<? super String> onSort;
  /**
   * Current selection: showDlg sets it to the first entry of sortProps, and the populator
   * registered in renderTemplate overwrites it with the posted form value before save reads it.
   */
  private String sortBy;
  /**
   * Options offered by the combobox; showDlg reads its first element and every Load request counts
   * and walks it again, so it must support being iterated more than once.
   */
  private Iterable<String> sortProps;
  /**
   * The constructors differ only in which of action controller and parent component they pass on;
   * the ones not supplied are passed as null.
   */
  public SortBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SortBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SortBundle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SortBundle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component falls back to "SortBundle".
   */
  public SortBundle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SortBundle", templateParameters);
  }

  public SortBundle_HtmlTemplateComponent() {
    super(null, null, "SortBundle");
  }

  /**
   * Both the dialog's close button and the cancel button lead to close, and only the save button
   * leads to save. The "Load" event of the sortBy combobox is where the client asks for its option
   * list.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("sortBy").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The generated script is returned as an eval response, so the browser runs it and the
        // combobox's option list is refreshed in place.
        String data = getsortByData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        SortBundle_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // These named method-call events let client code trigger close and save directly, without a
    // button click.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_close")) {
      public void handle() {
        SortBundle_HtmlTemplateComponent.this.close();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        SortBundle_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * The outer element's id comes from the "id" parameter and defaults to the full labeled name of
   * editDialog. It is recorded as the refresh element id, so a later refresh re-renders this
   * element.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext __context__) {
    String id = ParameterUtil.getParameterString("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the dialog markup below is written.
    if (tryRenderHidden(rootMap, __context__, id))
      return;

    // Every increaseIndent below is paired with a decreaseIndent before the matching closing tag,
    // which keeps nested output aligned; adding an element means keeping that pairing.
    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("editDialog"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("editDialog"))));
    __context__.append("\"");
    __context__.append(" class=\"jt-panel jt-dialog\"");
    __context__.append(">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-tools\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<a");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("getFocus"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    __context__.append("\"");
    __context__.append(" class=\"jt-dialod-focus\"");
    __context__.append(" href=\"javascript:void(0)\"></a>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<a");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("close"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    __context__.append("\"");
    __context__.append(" class=\"jt-dialog-close\"");
    __context__.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortBundle.Sort_bundle_values", __context__);
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-bl-wrapper\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div class=\"customField\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    __context__.append(">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<label");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("sortByLabel"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("sortByLabel"))));
    __context__.append("\"");
    __context__.append(" for=\"");
    // The label's for attribute is computed the same way as the combobox's id further down, so
    // both resolve to the same id for the sortBy control.
    __context__.append(ParameterUtil.getParameterString("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("sortBy")));
    __context__.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortBundle.Sort_by", __context__);
    __context__.append("</label>");
    __context__.appendNewLine();
    // Registers sortBy as a bound input. Its initial value is this.sortBy and the posted value
    // comes from the sortBy input name. The populator copies the posted string back into the
    // field, which is how save sees the user's choice. The returned value is what the markup below
    // displays.
    String sortByBoundValue = (String) __context__.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.sortBy, new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider __context__) {
        BoundValue<String> boundValue = (BoundValue<String>) bv;
        SortBundle_HtmlTemplateComponent.this.sortBy = (String) boundValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(__context__.getCurrentTemplateComponent().getFullLabeledInputName("sortBy"), true), false);
    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("sortBy"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("sortBy"))));
    __context__.append("\"");
    __context__.append(" class=\"combobox\" _valueId=\"");
    __context__.append(HtmlStringUtil.html(TypeConverterUtil.toString(sortByBoundValue)));
    __context__.append("\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div class=\"inputWrapper\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<input name=\"");
    __context__.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__context__.getCurrentTemplateComponent().getFullLabeledInputName("sortBy"))));
    __context__.append("\" autocomplete=\"off\" class=\"");
    // The "empty" class marks the input when the bound value is null, for example when no value
    // was selected.
    if (sortByBoundValue == null) {
      __context__.append("empty");
    }
    __context__.append("\" value=\"");
    // A null value is written as an empty string; otherwise the identity closure uses the value
    // itself as its visible text. Both text and valueId are HTML-escaped.
    __context__.append(HtmlStringUtil.html((sortByBoundValue == null ? "" : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String sortBy) {
        return sortBy;
      }
    }.invoke(sortByBoundValue))));
    __context__.append("\" valueId=\"");
    __context__.append(HtmlStringUtil.html(TypeConverterUtil.toString(sortByBoundValue)));
    __context__.append("\"/>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<a class=\"arrow\">&nbsp;</a>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortBundle.Sort_selected_bundle_values", __context__);
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" class=\"jt-panel\"");
    __context__.append(">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<div class=\"jt-panel-content\">");
    __context__.appendNewLine();
    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<button");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("save"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    __context__.append("\"");
    __context__.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    __context__.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SortBundle.Sort", __context__);
    __context__.append("</button>");
    __context__.appendNewLine();
    __context__.appendIndent();
    __context__.append("<button");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("cancel"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    __context__.append("\"");
    __context__.append(" class=\"jt-button ring-btn\"");
    __context__.append(">");
    // The cancel label is fetched with localizedMsg and HTML-escaped before being appended, while
    // the other labels are written into the template by localizedMsgForTemplateContent.
    __context__.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    __context__.append("</button>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
  }

  /**
   * Fields are set before the load and refresh responses, so the re-render already shows the new
   * list and preselection. The dialog is then made visible and the combobox is focused. Example:
   * for sortProps ["name", "date"], sortBy starts as "name" and the combobox opens showing "name".
   */
  public void showDlg(Iterable<String> sortProps, _FunctionTypes._void_P1_E0<? super String> onSort) {
    this.onSort = onSort;
    this.sortProps = sortProps;
    this.sortBy = Sequence.fromIterable(sortProps).first();
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("sortBy")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("sortBy")).getWidgetId()));
  }

  /**
   * Reverting the current transient session discards its pending changes before the dialog is
   * hidden and unloaded.
   */
  public void close() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * The callback runs before the flush, so any change it makes in the current transient session is
   * included in the flush. The dialog is then hidden and unloaded, just as in close.
   */
  public void save() {
    this.onSort.invoke(this.sortBy);
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("editDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("editDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Builds a script that declares an array of {text, id, empty: false} objects for the options and
   * passes it to update on the client object of the sortBy combobox. With remote false, from is 0
   * and to equals the total count, so every option goes out in one response. Example: three values
   * give size 3, from 0 and to 3, and all three are emitted.
   */
  public String getsortByData(String prefix, final Integer skip) {
    Iterable<String> records = this.sortProps;
    boolean remote = false;
    final int step = 20;
    // Wrapper objects let the anonymous content builder below read and update these counters.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Sequence.fromIterable(records).count();
    to.value = (remote ? step : size.value);
    from.value = (remote ? Math.min(skip, size.value) : 0);

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext ___context) {
        ___context.appendIndent();
        ___context.appendIndent();
        ___context.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String sortBy) {
            return sortBy;
          }
        };
        int count = 0;
        // Iteration starts at from.value and the loop stops after to.value items or when the
        // values run out.
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();
          // A comma goes before every item except the first, so the array literal stays valid even
          // for a single item or for none, which yields "var a = [];".
          if (!(first)) {
            ___context.append(",");
          } else {
            first = false;
          }
          ___context.append("{text: \"");
          // The visible text and the id are both escaped as JavaScript string contents; the id is
          // the value passed through the typeConvertManager's toString.
          ___context.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          ___context.append("\", id: \"");
          ___context.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          ___context.append("\", empty: false}");
        }
        // If items remain after the loop, size is capped at to; otherwise the exact size is from
        // plus the number emitted. With from 0 and three values, size ends at 3 and exactSize is
        // set to true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        ___context.append("];");
        ___context.appendNewLine();
        ___context.appendIndent();
        ___context.append("cr.findGlobal(\"");
        // The widget id of sortBy is escaped so the update call reaches that combobox's client
        // object.
        ___context.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(___context.getCurrentTemplateComponent(), "sortBy"))));
        ___context.append("\", []).update(a)");
        ___context.append(";");
        ___context.appendNewLine();
        ___context.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
