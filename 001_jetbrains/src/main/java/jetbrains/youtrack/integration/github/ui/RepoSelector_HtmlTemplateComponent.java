/*
 * Renders a labelled combobox for choosing a repository and answers that combobox's Load event
 * with a JavaScript list of repository names. renderTemplate writes the markup: an outer div, a
 * label with localized text, and a combobox div holding an input whose value comes from
 * registering the selectRepo input. The event handler passes the Load event's parameters to
 * getselectRepoData and sends back its script as an eval response. That script is built from the
 * reposGetter template parameter, while the rendered value uses nameGetter; both parameters are
 * functions invoked when needed, not stored values.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Iterator;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose template name is fixed to RepoSelector by the two shortest
 * constructors; the other constructors take the name from the caller.
 */
public class RepoSelector_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Forms taking only a parent pass null for the action controller, and the form taking only a
   * controller passes null for the parent; the four-argument form sets both.
   */
  public RepoSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public RepoSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public RepoSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public RepoSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone forms use the template name RepoSelector and have neither parent nor action
   * controller.
   */
  public RepoSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RepoSelector", templateParameters);
  }
  public RepoSelector_HtmlTemplateComponent() {
    super(null, null, "RepoSelector");
  }
  protected void initEventHandlers() {
    // Registers a handler for the Load event of the selectRepo widget, with the event name taken
    // from the widget itself.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selectRepo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // prefix is read as a String and skip as an Integer from the event parameters, then both
        // are handed to getselectRepoData.
        String data = getselectRepoData((String)ControllerOperations.<String>getEventParameter("prefix", String.class), (Integer)ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        // The generated script goes back as an eval response, so the client runs it and the
        // combobox gets its list.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is resolved from the id parameter, with the full labeled input name of rs as
    // the default, and it also becomes the refresh target for this component.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rs"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing below runs, including the
    // nameGetter call.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRepoLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepoLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // The for value is resolved from the same id parameter and default name as the combobox
        // div's id written further down.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo")));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RepoSelector.Repository", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        // Registers the selectRepo input, seeded with the current name from the nameGetter
        // parameter and the posted selectRepo value, and gets back the string to render; null
        // means nothing to show.
        String value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((_FunctionTypes._return_P0_E0<? extends String>)((RepoSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).<_FunctionTypes._return_P0_E0<? extends String>>getTemplateParameters().get("nameGetter")).invoke()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRepo"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo"))));
        builderContext.append("\"");
        // The same value is written as _valueId on the combobox div and as valueId on the input.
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
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo"))));
            builderContext.append("\" autocomplete=\"off\" class=\"");
            // A null value gives the input the class empty and a blank value attribute; otherwise
            // the identity function below makes the shown text equal to the value.
            if((value == null)) {
              builderContext.append("empty");
            }
            builderContext.append("\" value=\"");
            builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, String>() {
              public String invoke(String it) {
                return it;
              }
            }.invoke(value))));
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
   * Builds the script that fills the combobox: every name from reposGetter, sorted, written as a
   * JavaScript array a and passed to update on the selectRepo widget. Example: names b, A, c give
   * var a = [{text: "A", id: "A", empty: false},{text: "b", ...},{text: "c", ...}]; and then the
   * update call; no names give var a = []; and an update with the empty array.
   */
  public String getselectRepoData(String prefix, Integer skip) {
    // The sort key is the lower-cased name, so case does not decide the order; a null name would
    // throw a NullPointerException here.
    Iterable<String> records = Sequence.<String>fromIterable(((Iterable<String>)((_FunctionTypes._return_P0_E0<? extends Iterable<String>>) this.getTemplateParameters().get("reposGetter")).invoke())).sort(new ISelector<String, Comparable<?>>() {
      public Comparable<?> select(String it) {
        return it.toLowerCase();
      }
    }, true);
    boolean remote = false;
    final int step = 20;
    // Counters are Wrappers so the anonymous builder below can change them, since locals captured
    // by an inner class must be effectively final.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts at 0 and spans the full count, so the loop below emits every record.
    size.value = (int)Sequence.<String>fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String it) {
            return it;
          }
        };
        int count = 0;
        // Skips from.value records, which is 0 here, then emits at most to.value of them.
        Iterator<String> iter = Sequence.<String>fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();
          // A comma goes before every entry except the first, which keeps the array literal valid.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Text and id are both escaped as JavaScript string contents; text is the name unchanged
          // and id is the name converted by the typeConvertManager bean.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<String>toString(r)));
          builderContext.append("\"");
          builderContext.append(", empty: ");
          builderContext.append("false");
          builderContext.append("}");
        }
        // Elements left in the iterator mean the window cut the list short; otherwise the size is
        // exact, from plus the emitted count. Because to equals the full count here, the second
        // branch runs: for 3 names, size becomes 0 + 3.
        if (iter.hasNext()) {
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
        // The target is looked up by the id of the selectRepo widget, the same widget whose Load
        // event calls this method.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRepo"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    // The Load handler sends this script to the client as an eval response.
    return data;
  }
}
