/*
 * Renders one step of a wizard in which the user enters a name, an optional localized name, a
 * field type and aliases for a custom field prototype, and checks those values when the wizard
 * moves forward. Before each render, the before-render handler copies the name, type, localized
 * name and strategy from the "info" template parameter into fields and loads the strategy's
 * aliases into the alias tokenizer. The rendered inputs are bound back into those same fields
 * through value populators, so submit sees what the user posted. The type combobox gets its list
 * from a Load event that returns a JavaScript array built by gettypeSelectorData. onEnter installs
 * submit as the container's submit callback and creates the tokenizer, which the before-render
 * handler then uses, so onEnter must run before the first render.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.persistence.customfields.AliasTokenizer;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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

/**
 * Wizard step component whose fields carry the step's editable state from rendering through the
 * bound inputs to submit.
 */
public class SelectFieldTypeStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Prototype name; loaded from the prototype info before render and replaced by the posted text
   * of the name input.
   */
  private String name;
  /**
   * Localized name; when it is null, the localized-name row is not rendered, no input is bound to
   * it, and it stays null until submit.
   */
  private String localizedName;
  /**
   * Selected field type; null means nothing is chosen, and submit rejects it.
   */
  private FieldTypeInfo typeInfo;
  /**
   * Taken from the "info" parameter before render; it supplies the initial aliases, the types to
   * offer, and the name checks and error message used by submit.
   */
  private ModificationStrategy strategy;
  /**
   * Types offered in the combobox; an empty sequence disables the type input, and
   * gettypeSelectorData lists exactly these entries.
   */
  private Iterable<FieldTypeInfo> typeToShow;
  /**
   * Created in onEnter and dereferenced in the before-render handler, in the aliases binding and
   * in submit, so it must exist before any of them runs.
   */
  private AliasTokenizer aliasTokenizer;

  /**
   * Child of a parent component, with no action controller and with explicit template parameters.
   */
  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child of a parent component, with no action controller and no template parameters.
   */
  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level component driven by an action controller, with no parent.
   */
  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Passes both the action controller and the parent through to the base component.
   */
  public SelectFieldTypeStep_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone component with the fixed template name "SelectFieldTypeStep" and no controller or
   * parent.
   */
  public SelectFieldTypeStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectFieldTypeStep", templateParameters);
  }

  /**
   * Standalone component with the fixed template name and no parameters.
   */
  public SelectFieldTypeStep_HtmlTemplateComponent() {
    super(null, null, "SelectFieldTypeStep");
  }

  
  /**
   * Sets up the before-render handler, which fills the fields, and the Load handler that supplies
   * the combobox list.
   */
  protected void initEventHandlers() {
    // Reads the "info" parameter again on every render, so the fields match the prototype info at
    // that moment rather than keeping values from an earlier render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          name = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo().getPrototypeName();
          typeInfo = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo().getFieldTypeInfo();
          localizedName = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getPrototypeInfo().getPrototypeLocalizedName();
          strategy = ((CustomFieldPrototypeMasterInfo)getTemplateParameters().get("info")).getStrategy();
          // This throws if onEnter has not yet created the tokenizer; it replaces any alias text
          // with the strategy's aliases.
          aliasTokenizer.setValue(strategy.getAliases());
          // Reads the types here, before rendering, because renderTemplate checks this sequence to
          // decide whether the type input is disabled.
          typeToShow = strategy.getTypesToShow();
        }
      };
    // Handles the typeSelector widget's Load event; the client request supplies the event
    // parameters "prefix" and "skip".
    this.addEventHandler(new TemplateEventHandler(this.getWidget("typeSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip values are only passed along; the returned text is a script, not
        // data markup.
        String data = gettypeSelectorData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        // Sends the script as an eval response, which the client runs to fill the combobox.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  
  /**
   * Called when the step is entered; it connects the wizard container's submit action to this
   * step's validation.
   */
  protected void onEnter() {
    ((MasterCallContainer)getTemplateParameters().get("callContainer")).setDoSubmit(new _FunctionTypes._return_P1_E0<Boolean, Boolean>() {
        public Boolean invoke(final Boolean forward) {
          // The container passes a forward flag; returning false keeps the wizard on this step.
          return submit(forward);
        }
      });
    // A new tokenizer is made on each entry, so earlier alias text is dropped until the
    // before-render handler loads the strategy's aliases again.
    this.aliasTokenizer = new AliasTokenizer();
  }

  
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses the "id" parameter if it is present, otherwise the full labeled input name of "sfts";
    // the same id is used for the outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sfts"));
    // Recording this id lets a later refresh replace this element in place.
    this.setRefreshElementId(id);

    // When the hidden form is rendered instead, nothing else is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    _builder_1:
    {
      // Outer panel div; its cn attribute carries the ref path that the client uses to map the
      // element back to this component.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sfts"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId returns the id that is written; it is HTML-escaped before output.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sfts"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      _builder_2:
      {
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        _builder_3:
        {
          // First row, marked required: the name label and its text input.
          builderContext.append("<div");
          {
            builderContext.append(" class=\"jt-fieldset-pair jt-fieldset-required\"");
          }

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          _builder_4:
          {
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSelectorLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelectorLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            // The label's for attribute resolves the input id the same way the input does, so the
            // label points at the input.
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector")));
            builderContext.append("\">");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("SelectFieldTypeStep.Field_name", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            // The input's name is the full labeled name, so the posted value can be found under
            // the same key used when binding below.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameSelector"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // registerInputValue returns the text to print, and the populator later writes the
            // posted string into name; that is how edits reach submit.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(name, new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider _builderContext) {
                BoundValue<String> __bv = (BoundValue<String>)_bv;
                name = __bv.getParameterValue(String.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameSelector"), true), false)));
            builderContext.append("\"");
            {
            }

            builderContext.append("/>");
            builderContext.appendNewLine();
            {
            }

          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          {
          }

        }
        // The localized-name row is written only when a localized name exists; otherwise no such
        // input is posted and the field stays null.
        if (this.localizedName != null) {
          builderContext.appendIndent();
          _builder_5:
          {
            builderContext.append("<div");
            {
              builderContext.append(" class=\"jt-fieldset-pair\"");
            }

            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            _builder_6:
            {
              builderContext.append("<label");
              builderContext.append(" cn=\"");
              // This label uses the ref "nullLabel" and has no for attribute, unlike the other
              // labels.
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
              builderContext.append("\"");
              {
              }

              builderContext.append(">");
              ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("SelectFieldTypeStep.Localized_name", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<input");
              builderContext.append(" name=\"");
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("localizedNameSelector"))));
              builderContext.append("\"");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("localizedNameSelector"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("localizedNameSelector"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-input\"");
              builderContext.append(" type=\"text\" value=\"");
              // Same binding as the name input, but the populator writes into localizedName.
              builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(this.localizedName, new ValuePopulator() {
                public void populate(BoundValue _bv, ITemplateComponentProvider _builderContext) {
                  BoundValue<String> __bv = (BoundValue<String>)_bv;
                  localizedName = __bv.getParameterValue(String.class);
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("localizedNameSelector"), true), false)));
              builderContext.append("\"");
              {
              }

              builderContext.append("/>");
              builderContext.appendNewLine();
              {
              }

            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            {
            }

          }
        }
        {
        }

        builderContext.appendIndent();
        _builder_7:
        {
          // Required row for the field type combobox.
          builderContext.append("<div");
          {
            builderContext.append(" class=\"jt-fieldset-pair jt-fieldset-required\"");
          }

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          _builder_8:
          {
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeSelectorLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelectorLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector")));
            builderContext.append("\">");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("SelectFieldTypeStep.Field_type", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            // The type is bound once, before the markup, so one value feeds the div's _valueId and
            // the input's value and valueId; the populator converts the posted string back into a
            // FieldTypeInfo.
            final FieldTypeInfo value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<FieldTypeInfo>create(this.typeInfo, new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider _builderContext) {
                BoundValue<FieldTypeInfo> __bv = (BoundValue<FieldTypeInfo>)_bv;
                typeInfo = __bv.getParameterValue(FieldTypeInfo.class);
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"), true), false);
            builderContext.appendIndent();
            _builder_9:
            {
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typeSelector"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"))));
              builderContext.append("\"");
              builderContext.append(" class=\"combobox\"");
              builderContext.append(" _valueId=\"");
              // The div's _valueId is the converted id string of the bound type, written in
              // HTML-escaped form.
              builderContext.append(HtmlStringUtil.html(((String)((String)TypeConverterUtil.toString(value)))));
              builderContext.append("\"");
              {
              }

              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              _builder_10:
              {
                builderContext.append("<div class=\"inputWrapper\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                _builder_11:
                {
                  builderContext.append("<input");
                  {
                    // The cast reaches this component's typeToShow; with no types to offer, the
                    // input is written as disabled.
                    if (Sequence.<FieldTypeInfo>fromIterable(((SelectFieldTypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).typeToShow).isEmpty()) {
                      builderContext.append(" disabled=\"true\"");
                    }
                  }
                  builderContext.append(" name=\"");
                  builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typeSelector"))));
                  builderContext.append("\"");
                  builderContext.append(" autocomplete=\"off\"");
                  builderContext.append(" class=\"");
                  {
                    // The class attribute is "empty" when no type is bound and an empty string
                    // otherwise, so the client can style the unset state.
                    if(value == null) {
                      builderContext.append("empty");
                    }
                  }
                  builderContext.append("\"");
                  builderContext.append(" value=\"");
                  // Shows the type's presentation text, or an empty value when no type is chosen;
                  // for example, a null value prints value="".
                  builderContext.append(HtmlStringUtil.html(((String)((value == null) ? "" : new _FunctionTypes._return_P1_E0<String, FieldTypeInfo>() {
                    public String invoke(FieldTypeInfo type) {
                      return type.getPresentation();
                    }
                  }.invoke(value)))));
                  builderContext.append("\"");
                  builderContext.append(" valueId=\"");
                  // The same id as _valueId, so the input and its wrapper div agree on the current
                  // selection.
                  builderContext.append(HtmlStringUtil.html(((String)((String)TypeConverterUtil.toString(value)))));
                  builderContext.append("\"");
                  {
                  }

                  builderContext.append("/>");
                  builderContext.appendNewLine();
                  {
                  }

                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                _builder_12:
                {
                  // Arrow element that goes with the combobox input.
                  builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                  builderContext.appendNewLine();
                  {
                  }

                }
                {
                }

              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              {
              }

            }
            {
            }

          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          {
          }

        }
        builderContext.appendIndent();
        _builder_13:
        {
          // Aliases row; it lacks the required class because an empty alias list can be submitted
          // if the tokenizer accepts it.
          builderContext.append("<div");
          {
            builderContext.append(" class=\"jt-fieldset-pair\"");
          }

          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          _builder_14:
          {
            builderContext.append("<label");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAliasesLabel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliasesLabel"))));
            builderContext.append("\"");
            builderContext.append(" for=\"");
            builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases")));
            builderContext.append("\">");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("SelectFieldTypeStep.Aliases", builderContext);
            builderContext.append("</label>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases"))));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAliases"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input\"");
            builderContext.append(" type=\"text\" value=\"");
            // Binds the tokenizer's text rather than a plain field; the populator reaches the
            // tokenizer through the provider's current component and sets the posted text on it.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(((SelectFieldTypeStep_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).aliasTokenizer.getValue(), new ValuePopulator() {
              public void populate(BoundValue _bv, ITemplateComponentProvider _builderContext) {
                BoundValue<String> __bv = (BoundValue<String>)_bv;
                ((SelectFieldTypeStep_HtmlTemplateComponent)_builderContext.getCurrentTemplateComponent()).aliasTokenizer.setValue(__bv.getParameterValue(String.class));
              }
            }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAliases"), true), false)));
            builderContext.append("\"");
            {
            }

            builderContext.append("/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            _builder_15:
            {
              // Help text under the aliases input, from a localized message.
              builderContext.append("<div class=\"jt-fieldset-descr\">");
              ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("SelectFieldTypeStep.Comma-separated_list_of_aliases_to_use_in_search_queries_and_commands", builderContext);
              builderContext.append("</div>");
              builderContext.appendNewLine();
              {
              }

            }
            {
            }

          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          {
          }

        }
        {
        }

        // Closes the panel-content div opened at the start.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Closes the outer panel div whose id was set as the refresh element.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      {
      }

    }
  }

  /**
   * Validates the step and returns whether the wizard may move on; only when every check passes
   * are the values copied into the prototype info.
   */
  public boolean submit(final boolean forward) {
    // Moving back skips every check and leaves the prototype info as it was.
    if (!forward) {
      return true;
    }
    String currentName = this.name;
    // A null name stays null; otherwise leading and trailing spaces are removed before any check.
    String actualName = trim_yr49fy_a0a3a3(currentName);
    String trimmedName = actualName == null ? null : actualName.trim();
    // A name made only of spaces, such as "  ", trims to "" and is rejected here with a general
    // error message.
    if (isEmpty_yr49fy_a0e0d(trimmedName)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.Field_name_can_not_be_empty")));
      return false;
    }
    String currentLocalizedName = this.localizedName;
    // This value is null when the localized-name row was not rendered; the checks below take null
    // as no localized name.
    String actualLoczlizedName = trim_yr49fy_a0a5a3(currentLocalizedName);
    // The strategy checks the trimmed name; its own wrong-name message is shown on failure.
    if (!(this.strategy.isValidName(actualName))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, this.strategy.getWrongNameErrorMessage()));
      return false;
    }
    // The localized name may be null here; the strategy check receives it as it is, and this
    // failure shows the same wrong-name message.
    if (!(this.strategy.isValidLocalizedName(actualLoczlizedName))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, this.strategy.getWrongNameErrorMessage()));
      return false;
    }
    // Rejects a name equal to a predefined field name, checked after the strategy checks.
    if (PredefinedField.isPredefinedFieldName(actualName)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.Field_name_clashes_with_predefined_field_name")));
      return false;
    }
    // The same predefined-name check for the localized name, which may be null here.
    if (PredefinedField.isPredefinedFieldName(actualLoczlizedName)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.Field_localized_name_clashes_with_predefined_field_name")));
      return false;
    }
    // The character check highlights the name input itself rather than showing a general message;
    // the message is given ":</>" as its parameter.
    if (!(CustomFieldPrototypeImpl.isValidName(actualName))) {
      Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("nameSelector")), HtmlTextComponent.highlight(this.<Widget>getWidget(ParameterUtil.getParameterString("nameSelector")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.Field_name_shouldn_t_contain_character_{0}", new Object[]{":</>"}), true, true));
      return false;
    }
    // Runs only when a localized name exists, because the row may not have been rendered.
    if (actualLoczlizedName != null && !CustomFieldPrototypeImpl.isValidName(actualLoczlizedName)) {
      Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("localizedNameSelector")), HtmlTextComponent.highlight(this.<Widget>getWidget(ParameterUtil.getParameterString("localizedNameSelector")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.Field_localized_name_shouldn_t_contain_character_{0}", new Object[]{":</>"}), true, true));
      return false;
    }
    // The type is checked after the names, so a missing type is reported only when both names are
    // acceptable.
    if ((this.typeInfo == null)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.You_should_select_type")));
      return false;
    }
    // Alias text that the tokenizer rejects highlights the aliases input; this is the last check
    // before the writes below.
    if (!(this.aliasTokenizer.isValid())) {
      Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("selectAliases")), HtmlTextComponent.highlight(this.<Widget>getWidget(ParameterUtil.getParameterString("selectAliases")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("SelectFieldTypeStep_TemplateController.Aliases_should_contain_letters_and_numbers_only"), true, true));
      return false;
    }
    ((CustomFieldPrototypeMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo().setPrototypeName(actualName);
    ((CustomFieldPrototypeMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo().setPrototypeLocalizedName(actualLoczlizedName);
    ((CustomFieldPrototypeMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo().setAliases(aliasTokenizer.getValue());
    ((CustomFieldPrototypeMasterInfo)this.getTemplateParameters().get("info")).getPrototypeInfo().setType(this.typeInfo);
    // Reached only after all checks pass; the writes above store the trimmed names, the alias text
    // and the chosen type in the shared prototype info.
    return true;
  }

  /**
   * Builds the script that fills the type combobox; it lists the whole typeToShow sequence,
   * starting at index zero.
   */
  public String gettypeSelectorData(final String prefix, final Integer skip) {
    Iterable<FieldTypeInfo> records = this.typeToShow;
    boolean remote = false;
    int step = 20;
    final Wrappers._int size_1 = new Wrappers._int();
    final Wrappers._int to_1 = new Wrappers._int();
    final Wrappers._int from_1 = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // With three types, for example, size, to and from start as 3, 3 and 0, so the loop may emit
    // up to three entries.
    size_1.value = Sequence.<FieldTypeInfo>fromIterable(records).count();
    to_1.value = size_1.value;
    from_1.value = 0;

    // The script is rendered with a content builder into a string instead of the page, so it can
    // be sent back as the Load response.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // Declares the client array that update receives below.
        builderContext.append("var a = [");
        boolean first = true;
        // Entry text is the type's presentation, the same text shown in the input when a type is
        // selected.
        _FunctionTypes._return_P1_E0<? extends String, ? super FieldTypeInfo> renderer = new _FunctionTypes._return_P1_E0<String, FieldTypeInfo>() {
          public String invoke(FieldTypeInfo r) {
            return r.getPresentation();
          }
        };
        int count = 0;
        // from is 0 here, so skipping changes nothing and iteration starts at the first type.
        Iterator<FieldTypeInfo> iter = Sequence.<FieldTypeInfo>fromIterable(records).skip(from_1.value).iterator();
        // Stops at the end of the records or when count reaches to; since to equals the record
        // count, every type is emitted.
        while (iter.hasNext() && count < (to_1.value)) {
          count++;
          FieldTypeInfo r = iter.next();
          // A comma goes before every entry except the first, giving valid array syntax, including
          // the empty case "var a = [];".
          if(!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Text and id are escaped as JavaScript string content, so quotes in a presentation
          // cannot end the literal.
          builderContext.append(JsStringUtil.stringLiteral(((String)renderer.invoke(r))));
          builderContext.append("\", id: \"");
          // The id is the type converted to a string by the typeConvertManager bean.
          builderContext.append(JsStringUtil.stringLiteral(((String)ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").toString(r))));
          builderContext.append("\", empty: false}");
        }
        // With the three-type example the iterator is exhausted, so size becomes 0 + 3 and
        // exactSize is set; the other branch applies only when to stops the loop early.
        if (iter.hasNext()) {
          // not all records shown 
          size_1.value = to_1.value;
        } else {
          size_1.value = from_1.value + count;
          to_1.value = size_1.value;
          // all shown 
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Finds the client widget by the escaped typeSelector id and passes it the array.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<Widget>getWidget(builderContext.getCurrentTemplateComponent(), "typeSelector"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-safe trim used for the name: null stays null, " abc " becomes "abc".
   */
  public static String trim_yr49fy_a0a3a3(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Only null or zero-length text counts as empty; "  " does not, which is why callers trim first.
   */
  public static boolean isEmpty_yr49fy_a0e0d(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null-safe trim used for the localized name, with the same behaviour as the one for the name.
   */
  public static String trim_yr49fy_a0a5a3(String str) {
    return str == null ? null : str.trim();
  }
}
