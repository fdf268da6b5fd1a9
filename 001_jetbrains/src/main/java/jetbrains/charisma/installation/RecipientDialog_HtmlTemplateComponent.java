/*
 * Renders a modal dialog with one text input, a title and a description taken from the template
 * parameters, and Send and Cancel buttons. It also lets server code open the dialog with a
 * prefilled value. renderTemplate writes the markup through the builder context and registers the
 * input as a bound value whose populator stores submitted text in initValue. show fills initValue
 * only while it is null or empty, then queues two responses: one makes the dialog widget visible,
 * and a JavaScript eval copies initValue into the input in the page. initValue is thus the state
 * shared by rendering, form binding and show.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RecipientDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Text of the account input. It is read when the value attribute is rendered and when show
   * builds its script. It is written by the bound-value populator on submit, and by show only
   * while it is null or empty.
   */
  private String initValue;

  public RecipientDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RecipientDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Builds a root dialog driven by an action controller, with no parent component.
   */
  public RecipientDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RecipientDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name fall back to the fixed name "RecipientDialog".
   */
  public RecipientDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RecipientDialog", templateParameters);
  }

  public RecipientDialog_HtmlTemplateComponent() {
    super(null, null, "RecipientDialog");
  }

  /**
   * Writes nested divs with a matching decreaseIndent for every increaseIndent, so the output
   * stays indented by depth. Each element carrying a cn attribute is one that the component later
   * addresses through its ref path.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh id comes from the full labeled name of "recipientAddressDlg", so a partial
    // refresh replaces the whole dialog.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("recipientAddressDlg")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, only the refresh id has been set and none of the markup
    // below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();

    // Outer dialog container; its id is checked and HTML-escaped from the same labeled name used
    // for the refresh id.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("recipientAddressDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("recipientAddressDlg")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    // Empty anchor with a javascript:void(0) href, so it can take focus without navigating.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeRecipientAddressLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeRecipientAddressLink")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title is cast to String before escaping, so a title parameter of another type throws
    // ClassCastException here.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("title")));
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Wrapper holding a full-width center region with the input, followed by a right-aligned south
    // region with the buttons.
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testAccountLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccountLabel")})));
    builderContext.append("\"");
    
    builderContext.append(" for=\"");
    // The label's for attribute is computed from the labeled name of "testAccount", the same name
    // used for the input's id below.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount")}));
    builderContext.append("\"></label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The field name comes from the input's full labeled name, so the submitted value can be
    // matched back to this component.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testAccount"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"jt-input\"");
    
    builderContext.append(" type=\"text\" value=\"");
    // The current initValue is wrapped in a BoundValue and registered with the component. The
    // returned string is escaped into the value attribute. On a later submit the populator casts
    // the bound value and writes the posted String back into initValue, so the field survives a
    // re-render.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(initValue, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        initValue = (String) typedValue.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    // The description is cast and escaped in the same way as the title.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("description")));
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // These four closing tags end, in order, the fieldset pair, the panel content, the panel and
    // the center region.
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
    // Button bar, aligned right.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendButton")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RecepientDialog.Send", builderContext, new Object[0]);
    builderContext.append("</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton")})));
    builderContext.append("\"");
    
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();

    // These four closing tags end the panel content, the panel, the south region and the outer
    // dialog div.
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
   * Opens the dialog. The argument is used only when initValue is empty: with initValue null and
   * show("x"), the field becomes "x"; with initValue "a@b", show("x") keeps "a@b", so a previously
   * bound entry wins.
   */
  public void show(final String value) {
    if (isEmpty_7s4zr1_a0a0b(initValue)) {
      initValue = value;
    }
    // Looks up the dialog widget by its name and queues a command that sets it visible by widget
    // id.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("recipientAddressDlg", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("recipientAddressDlg", new Object[0])).getWidgetId(), true));
    // Builds a script string with this component as the current template component. The script is
    // `$(cr.findGlobal("<input id>", [])).val("<initValue>");`. The widget id and initValue each
    // pass through JsStringUtil.stringLiteral before going between the quotes. The text is sent as
    // an eval response, so the browser input shows initValue even without re-rendering the dialog.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();

        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testAccount"))));
        builderContext.append("\", [])).val(\"");
        builderContext.append(JsStringUtil.stringLiteral(initValue));
        builderContext.append("\");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * True for null or a zero-length string. A string of spaces counts as non-empty, so show would
   * not replace it.
   */
  public static boolean isEmpty_7s4zr1_a0a0b(String str) {
    if (str == null) {
      return true;
    }
    return str.length() == 0;
  }
}
