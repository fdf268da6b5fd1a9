/*
 * Renders one integer custom field of an issue as HTML and handles its in-page editing events.
 * initTemplateVariables builds an IntegerFieldWrapper from the "issue" and "cf" template
 * parameters and stores it as the "wrapper" variable, which the render code and all three event
 * handlers read. When the field is write-accessible the markup holds an inline editor span, a
 * presentation div and, while a value is set, a clear link; otherwise it is one read-only div. The
 * createeditor and submit handlers reply with JavaScript that puts an input or fresh presentation
 * markup into the page.
 */
package jetbrains.charisma.customfields.simple.integer;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IntegerEditor_HtmlTemplateComponent extends TemplateComponent  {

  /**
   * The constructors differ only in which of action controller and parent component they supply;
   * whichever is missing is passed to the base class as null.
   */
  public IntegerEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IntegerEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component is called "IntegerEditor", the name the root
   * case of getTemplateComponent depends on.
   */
  public IntegerEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IntegerEditor", templateParameters);
  }

  public IntegerEditor_HtmlTemplateComponent() {
    super(null, null, "IntegerEditor");
  }

  /**
   * Handlers are keyed by widget name: clearValue for clicks and integerContentInlineEditor for
   * createeditor and submit. These names must match the refPath names renderTemplate writes into
   * the cn attributes.
   */
  protected void initEventHandlers() {
    // Clicking the clear link sets the field to null through the shared wrapper.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("clearValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IntegerFieldWrapper)IntegerEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).setValue(null);

        // The parent component is refreshed so the page re-renders with the emptied value, and
        // because the value is now null, without the clear link.
        Widget.addCommandResponseSafe(IntegerEditor_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(IntegerEditor_HtmlTemplateComponent.this.getParentTemplateComponent()));

      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Second callback of this handler: it reports whether cf is write-accessible, the same test
      // renderTemplate uses to choose between editable and read-only markup.
      public Boolean invoke() {
        return ((ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(((Entity)IntegerEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible(((Entity)IntegerEditor_HtmlTemplateComponent.this.getTemplateParameters().get("cf")));
      }
    }));
    // On createeditor, replies with a script of the form cr.findGlobal("<widget id>",
    // []).setEditor("<input html>"), which hands the client widget a text input.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("integerContentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id, and below the whole generated input markup, so
            // that both can sit inside double-quoted JavaScript strings.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("integerContentInlineEditor").getWidgetId()));
            builderContext.append("\", []).setEditor(\"");
            // The inner ContentBuilder first renders the input HTML to its own string, which is
            // then escaped as a single literal.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // Name and id both come from the labeled input name intValue, the same name
                // renderTemplate uses for the eid attribute of the editor span.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("intValue"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // registerInputValue binds the input to the wrapper: the current value fills the
                // value attribute, and when the form is submitted the populator below stores the
                // sent parameter back into the wrapper.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((IntegerFieldWrapper)IntegerEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getValue(), new ValuePopulator() {
                  public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
                    // The raw BoundValue is cast so the submitted parameter can be read as an
                    // Integer and handed to setValue.
                    BoundValue<Integer> __bv = (BoundValue<Integer>)_bv;
                    ((IntegerFieldWrapper)IntegerEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).setValue(__bv.getParameterValue(Integer.class));
                  }
                }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intValue")), false)));
                builderContext.append("\"/>");
              }
            }, false, IntegerEditor_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IntegerEditor_HtmlTemplateComponent.this)));
      }
    }));
    // On submit, replies with cr.findGlobal(...).setPresentation(...) carrying fresh presentation
    // markup built from the wrapper's current value.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("integerContentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IntegerEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("integerContentInlineEditor").getWidgetId()));
            builderContext.append("\", []).setPresentation(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                // This markup repeats the writable branch of renderTemplate without indentation. A
                // change to one belongs in the other too, so the field looks the same before and
                // after an edit.
                builderContext.append("<div");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("integerContent"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
                builderContext.append("\"");
                builderContext.append(" title=\"");
                // The title joins the prototype's name and the wrapper presentation. For example,
                // a prototype named Estimate with presentation 5 gives the title "Estimate: 5".
                builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ": " + ((IntegerFieldWrapper)IntegerEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getPresentation())));
                builderContext.append("\"");
                builderContext.append("><table class=\"cf-tbl\"><tr>");
                // The clear cell is added only while a value is set, as in renderTemplate.
                if (((IntegerFieldWrapper)IntegerEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getValue() != null) {
                  builderContext.appendIndent();
                  builderContext.append("<td class=\"cf-clearValue\"><a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearValue"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
                  builderContext.append("\"");
                  builderContext.append(" class=\"clearValue\"");
                  builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a></td>");
                  builderContext.appendNewLine();
                }
                builderContext.append("<td><span");
                builderContext.append(" class=\"attribute-name\"");
                builderContext.append(">");
                builderContext.append(HtmlStringUtil.html(((IntegerFieldWrapper)IntegerEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getPresentation()));
                builderContext.append("</span></td></tr></table></div>");
              }
            }, false, IntegerEditor_HtmlTemplateComponent.this)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IntegerEditor_HtmlTemplateComponent.this)));
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing is done before rendering, and doPopulateBindings below is empty as well. Input values
   * reach the wrapper only through the populator registered in the createeditor markup.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Every other step casts the "wrapper" entry back to IntegerFieldWrapper and calls it, so this
   * must have run first; otherwise the lookup yields null.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    this.getTemplateVariables().put("wrapper", new IntegerFieldWrapper(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"))));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Write access on cf decides between the editable markup with its widgets and a plain
    // read-only div.
    if (((ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "ProjectCustomField")).isWriteAccessible(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"cf-input-container\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendIndent();
      // The editor span is written empty. Its pid is built from the integerContent name that the
      // presentation div uses for its id, and its eid is the id computed from the intValue name
      // that the createeditor input also uses.
      builderContext.append("<span cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("integerContentInlineEditor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("integerContentInlineEditor"))));
      builderContext.append("\" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("integerContent")})));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("intValue"))));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The presentation div gets the integerContent refPath and id; the submit handler later
      // sends replacement markup of the same shape for this widget.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("integerContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("integerContent"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ": " + ((IntegerFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation())));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table class=\"cf-tbl\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The clear link appears only when the field has a value, so a null field shows just its
      // presentation.
      if (((IntegerFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getValue() != null) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"cf-clearValue\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The clearValue refPath makes this link the widget whose click handler is registered in
        // initEventHandlers.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearValue"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearValue"))));
        builderContext.append("\"");
        builderContext.append(" class=\"clearValue\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"attribute-name\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((IntegerFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {

      // Read-only branch: no cn or id attributes are written, so none of the widgets the event
      // handlers look up exist for this field.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "prototype"), "name", String.class, null) + ": " + ((IntegerFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation())));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute-name\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((IntegerFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the child component of the same name left from the current component's earlier render,
   * so its state carries over; a new child is made only when none exists. With no current
   * component a root named "IntegerEditor" is created and templateName goes unused. In both cases
   * the given parameters replace the component's parameters before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IntegerEditor_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IntegerEditor_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
