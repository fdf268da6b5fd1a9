/*
 * Renders a form for creating a custom field, with a text input for its name and a combobox for
 * its type, bound to the template parameters "selectedName" and "selectedType". Before rendering,
 * a localized default name is filled in when none is set. onEnter sets "disabled" to false when it
 * is absent; renderTemplate casts that parameter to Boolean and unboxes it, so a null there would
 * throw. The combobox's Load event calls getselectTypeData, which turns the "types" parameter into
 * a JavaScript array and sends it back as an eval response that updates the client widget.
 * setDisabled changes the flag and queues a refresh, and the getters read the bound values back.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewFieldSelector_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent component they pass to
   * the superclass. The ones without a template name use "NewFieldSelector".
   */
  public NewFieldSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NewFieldSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewFieldSelector", templateParameters);
  }

  public NewFieldSelector_HtmlTemplateComponent() {
    super(null, null, "NewFieldSelector");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering. When no name has been supplied, the localized default new-field name
    // is stored as "selectedName", so the text box starts with that default instead of an empty
    // value.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        if (((String)NewFieldSelector_HtmlTemplateComponent.this.getTemplateParameters().get("selectedName")) == null) {
          NewFieldSelector_HtmlTemplateComponent.this.getTemplateParameters().put("selectedName", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NewFieldSelector_TemplateController.New_field_name"));
        }
      }
    };
    // Handles the combobox's Load event. It reads the "prefix" and "skip" event parameters, builds
    // the option script, and returns it as an eval response that the client runs.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("selectType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          String data = NewFieldSelector_HtmlTemplateComponent.this.getselectTypeData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
          NewFieldSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Defaults the flag to false without overwriting a value that was passed in. renderTemplate
    // needs a non-null Boolean here.
    if (this.getTemplateParameters().get("disabled") == null) {
      this.getTemplateParameters().put("disabled", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // The element id is the "id" parameter, or the full labeled name of "input" when that
      // parameter is absent. It is registered as the refresh target. If tryRenderHidden handles
      // the component, nothing else is emitted.
      String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("input"));
      this.setRefreshElementId(id);
      if (this.tryRenderHidden(rootMap, builderContext, id)) {
        return;
      }
    }
    // The outer wrapper div gets its id from checkId with the same "input" fallback name that was
    // used for the refresh id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("input"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("input"))));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prototypeNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the name input's id, so clicking the label focuses that input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeName")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewFieldSelector.New_field_name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prototypeName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeName"))));
    builderContext.append("\"");
    // The flag is unboxed here, so it must already be non-null, either from onEnter or from
    // setDisabled.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue binds the name field. It receives the current "selectedName" and the
    // posted value of the prototypeName field, and returns the text to show. On submit, the
    // populator stores the posted string back into "selectedName". The result is HTML-escaped
    // before output.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(((String)((NewFieldSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("selectedName")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = ((BoundValue<String>)boundValue);
        ((NewFieldSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("selectedName", typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prototypeName"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewFieldSelector.Select_name_for_the_new_custom_field", builderContext);
    builderContext.append("</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTypeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTypeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectType")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewFieldSelector.Field_type", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Binds the type field the same way. The populator converts the submitted parameter to a
    // CustomFieldType and stores it as "selectedType". value is null when no type has been chosen
    // yet.
    final CustomFieldType value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<CustomFieldType>create(((CustomFieldType)((NewFieldSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("selectedType")), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<CustomFieldType> typedValue = ((BoundValue<CustomFieldType>)boundValue);
        ((NewFieldSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("selectedType", typedValue.getParameterValue(CustomFieldType.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectType"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectType"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectType"))));
    builderContext.append("\"");
    // The combobox div and its inner input (see valueId below) both carry the type converted by
    // TypeConverterUtil.toString, so the client can tell which option is selected.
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
    builderContext.append("<input");
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("disabled"))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectType"))));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\" class=\"");
    // With no type selected, the input gets the "empty" class and an empty value instead of a type
    // name.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The visible text is the type's name presentation. The null check above keeps
    // getNamePresentation from being called on null.
    builderContext.append(HtmlStringUtil.html((value == null ? "" : new _FunctionTypes._return_P1_E0<String, CustomFieldType>() {
      public String invoke(CustomFieldType t) {
        return t.getNamePresentation();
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewFieldSelector.Select_type_for_the_new_custom_field", builderContext);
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
   * Stores the new flag and then queues a refresh of this component. The client re-renders both
   * inputs with or without their disabled attributes.
   */
  public void setDisabled(boolean value) {
    this.getTemplateParameters().put("disabled", value);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Returns whatever the populator last stored, or the value passed in as a parameter. This can be
   * null if no type was chosen.
   */
  public CustomFieldType getSelectedType() {
    return ((CustomFieldType)this.getTemplateParameters().get("selectedType"));
  }

  /**
   * Returns the name with surrounding whitespace removed, for example "  Priority " becomes
   * "Priority". A null name stays null.
   */
  public String getSelectedName() {
    return trim_izelw9_a0a0f(((String)this.getTemplateParameters().get("selectedName")));
  }

  /**
   * Null-safe trim: it returns null for null instead of throwing.
   */
  public static String trim_izelw9_a0a0f(String s) {
    return ((s == null ? null : s.trim()));
  }

  /**
   * Builds the script that fills the type combobox. The "types" parameter holds every selectable
   * CustomFieldType. Each one becomes an entry {text, id, empty: false} in array a, and the script
   * ends by calling update(a) on the client widget found by the selectType widget id.
   */
  public String getselectTypeData(String prefix, Integer skip) {
    {
      final Iterable<CustomFieldType> records = ((Iterable<CustomFieldType>)this.getTemplateParameters().get("types"));
      boolean remote = false;
      int step = 20;
      final Wrappers._int size = new Wrappers._int();
      final Wrappers._int to = new Wrappers._int();
      final Wrappers._int from = new Wrappers._int();
      final Wrappers._boolean exactSize = new Wrappers._boolean(false);
      // from starts at 0 and to equals the total count, so the loop below emits every record in
      // iteration order.
      size.value = Sequence.fromIterable(records).count();
      to.value = size.value;
      from.value = 0;
      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          {
            builderContext.append("var a = [");
            boolean first = true;
            // Each entry's text is the type's name presentation. Its id is the type's string form
            // from the typeConvertManager bean.
            _FunctionTypes._return_P1_E0<? extends String, ? super CustomFieldType> renderer = new _FunctionTypes._return_P1_E0<String, CustomFieldType>() {
              public String invoke(CustomFieldType t) {
                return t.getNamePresentation();
              }
            };
            int count = 0;
            Iterator<CustomFieldType> iter = Sequence.fromIterable(records).skip(from.value).iterator();
            while (iter.hasNext() && count < to.value) {
              count++;
              CustomFieldType r = iter.next();
              // Puts a comma before every entry except the first, so the array literal stays
              // valid. With zero types, the output is "var a = [];".
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // The values are escaped with stringLiteral because they sit inside double-quoted
              // JavaScript strings.
              builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false}");
            }
            // Worked example: with 5 types, to is 5, so the loop emits 5 entries and the iterator
            // is then exhausted. size becomes 0 + 5 = 5 and exactSize is set to true.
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
          }
          // Emits cr.findGlobal("<widget id>", []).update(a); which hands the new array to the
          // client-side combobox.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectType"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      // The generated script is returned as a string; the Load handler wraps it in an eval
      // response.
      return data;
    }
  }
}
