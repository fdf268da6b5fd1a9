/*
 * Renders the HTML block that edits a mail rule's auto-reply text patterns. An outer div is always
 * written, and it holds a labelled textarea and a localized description only when the checked flag
 * is true. onEnter copies the rule's filter-by-regexes flag from the "rule" template parameter
 * into checked, so renderTemplate's branch follows the rule unless append$Checked or set$Checked
 * changes the flag later. The textarea is registered as a bound input whose populator writes
 * posted text back into the same rule through setAutoReplyRegexes.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditAutoReplyRegexes_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Decides whether the pattern field is rendered; it starts false and is written by onEnter,
   * append$Checked and set$Checked.
   */
  private boolean checked;

  /**
   * The constructors differ only in which of action controller and parent they pass; the two with
   * no template name use the fixed name "EditAutoReplyRegexes".
   */
  public EditAutoReplyRegexes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditAutoReplyRegexes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditAutoReplyRegexes_HtmlTemplateComponent(
      TemplateActionController templateActionController, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditAutoReplyRegexes_HtmlTemplateComponent(
      TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditAutoReplyRegexes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditAutoReplyRegexes", templateParameters);
  }

  public EditAutoReplyRegexes_HtmlTemplateComponent() {
    super(null, null, "EditAutoReplyRegexes");
  }

  /**
   * Returns this so calls can chain; onEnter assigns checked from the rule, so a value set here
   * before onEnter runs is replaced.
   */
  public EditAutoReplyRegexes_HtmlTemplateComponent append$Checked(boolean checked) {
    this.checked = checked;
    return this;
  }

  protected void onEnter() {
    // Precondition: the parameters must hold a MailRuleDTO under "rule"; a missing entry makes the
    // next call throw NullPointerException, and another type throws ClassCastException.
    MailRuleDTO rule = (MailRuleDTO) getTemplateParameters().get("rule");
    checked = rule.getFilterByRegexes();
  }

  protected void renderTemplate(Map<String, Object> _rootParameters,
      TBuilderContext _builderContext) {
    /*
              <div id="#[#edit]" cn="edit">
    */
    String _edit_id = ParameterUtil.getParameterString("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"));
    // The outer div's id, built from the "edit" labeled name, becomes the refresh element before
    // any markup is written.
    setRefreshElementId(_edit_id);
    // When tryRenderHidden returns true the method stops here and appends none of the markup
    // below, not even the outer div.
    if(tryRenderHidden(_rootParameters, _builderContext, _edit_id))
    {
      return;
    }
    _builderContext.appendIndent();
    _builderContext.append("<div");
    _builderContext.append(" cn=\"");
    _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("edit"));
    _builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
    _builderContext.append(" id=\"");
    _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"))));
    _builderContext.append("\"");
    _builderContext.append(">");
    _builderContext.appendNewLine();
    // Raised for the children and lowered again after the if-block, which happens whether checked
    // is true or false.
    _builderContext.increaseIndent();
    /*
              <if id="#[#_if0]" cn="_if0" test="#{EditAutoReplyRegexes.Checked}">
    */
    if(checked)
    {
      /*
                <div class="jt-fieldset-pair">
                  <label cn="areaLabel">#[EditAutoReplyRegexes.Text_patterns]</label>
                  <textarea cn="area" name="#[#area]" class="jt-input mailboxField" rows="3">#{EditAutoReplyRegexes.Rule.AutoReplyRegexes}</textarea>
                  <div class="jt-fieldset-descr">
                    #[EditAutoReplyRegexes.Provide_text_patterns_to_search_for_in_message_body_Patterns_should_be_provided_one_per_line_and_can_contain_{Java_regular_expressions}:{builder||<a href="http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html" target="_blank">##}]
                  </div>
                </div>
      */
      _builderContext.appendIndent();
      // Reached only when checked is true; otherwise the outer div is written with nothing inside.
      _builderContext.append("<div class=\"jt-fieldset-pair\"");
      _builderContext.append(">");
      _builderContext.appendNewLine();
      _builderContext.increaseIndent();
      /*
                  <label cn="areaLabel">#[EditAutoReplyRegexes.Text_patterns]</label>
      */
      _builderContext.appendIndent();
      _builderContext.append("<label");
      _builderContext.append(" cn=\"");
      _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("areaLabel"));
      _builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
      _builderContext.append(" id=\"");
      _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("areaLabel"))));
      _builderContext.append("\"");
      _builderContext.append(" class=\"mailboxLabel\"");
      _builderContext.append(" for=\"");
      // The for attribute uses the id parameter of the "area" labeled name, so the label points at
      // the textarea written next.
      _builderContext.append(ParameterUtil.getParameterString("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("area")));
      _builderContext.append("\"");
      _builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAutoReplyRegexes.Text_patterns", _builderContext);
      _builderContext.append("</label>");
      _builderContext.appendNewLine();
      /*
                  <textarea cn="area" name="#[#area]" class="jt-input mailboxField" rows="3">#{EditAutoReplyRegexes.Rule.AutoReplyRegexes}</textarea>
      */
      _builderContext.appendIndent();
      _builderContext.append("<textarea");
      _builderContext.append(" name=\"");
      // The field name comes from the posted-direct parameter string for "area" and is passed
      // through HtmlStringUtil.html.
      _builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("area"))));
      _builderContext.append("\"");
      _builderContext.append(" cn=\"");
      _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("area"));
      _builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
      _builderContext.append(" id=\"");
      _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("area"))));
      _builderContext.append("\"");
      _builderContext.append(" rows=\"");
      // The row count is fixed at 3 and does not depend on how many patterns the rule holds.
      _builderContext.append(HtmlStringUtil.html(3));
      _builderContext.append("\"");
      _builderContext.append(" class=\"jt-input mailboxField\"");
      _builderContext.append(">");
      // The text between the tags is what registerInputValue returns when given the rule's current
      // auto-reply regexes, the populator below and the posted value for "area"; that result then
      // goes through HtmlStringUtil.html.
      _builderContext.append(HtmlStringUtil.html(_builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((MailRuleDTO)_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule")).getAutoReplyRegexes(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider _builderContext) {
          // The populator uses the provider it is handed, not this render's context, reads the
          // "rule" parameter again and stores the bound value as a String in its auto-reply
          // regexes.
          BoundValue<String> __bv = (BoundValue<String>)_bv;
          ((MailRuleDTO)_builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rule")).setAutoReplyRegexes((String)__bv.getParameterValue(String.class));
        }
      }), ParameterUtil.getParameterStringWithPost(_builderContext.getCurrentTemplateComponent().getFullLabeledInputName("area"), true), false)));
      _builderContext.append("</textarea>");
      _builderContext.appendNewLine();
      /*
                  <div class="jt-fieldset-descr">
      */
      _builderContext.appendIndent();
      _builderContext.append("<div class=\"jt-fieldset-descr\">");
      _builderContext.appendNewLine();
      _builderContext.increaseIndent();
      /*
                    #[EditAutoReplyRegexes.Provide_text_patterns_to_search_for_in_message_body_Patterns_should_be_provided_one_per_line_and_can_contain_{Java_regular_expressions}:{builder||<a href="http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html" target="_blank">##}]
      */
      _builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAutoReplyRegexes.Provide_text_patterns_to_search_for_in_message_body_Patterns_should_be_provided_one_per_line_and_can_contain_{Java_regular_expressions}", _builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // The callback writes an anchor opening in a new window whose text is the localized
        // Java_regular_expressions message, and the localizer receives it together with the
        // description key.
        public void invoke(TBuilderContext _builderContext) {
          _builderContext.append("<a");
          _builderContext.append(" target=\"_blank\" href=\"");
          _builderContext.append(HtmlStringUtil.html("http://docs.oracle.com/javase/6/docs/api/java/util/regex/Pattern.html"));
          _builderContext.append("\"");
          _builderContext.append(">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditAutoReplyRegexes.Java_regular_expressions", _builderContext);
          _builderContext.append("</a>");
        }
      });
      _builderContext.appendNewLine();
      // Closes the indent level opened for the description div.
      _builderContext.decreaseIndent();
      /*
                  </div>
      */
      _builderContext.appendIndent();
      _builderContext.append("</div>");
      _builderContext.appendNewLine();
      // Closes the indent level opened for the jt-fieldset-pair div.
      _builderContext.decreaseIndent();
      /*
                </div>
      */
      _builderContext.appendIndent();
      _builderContext.append("</div>");
      _builderContext.appendNewLine();
      /*
              </if>
      */
      _builderContext.appendIndent();
      // Appending an empty string and then a newline leaves just a blank indented line where the
      // if ends.
      _builderContext.append("");
      _builderContext.appendNewLine();
    }

    // Runs in both branches and balances the increaseIndent done right after the outer div opened.
    _builderContext.decreaseIndent();
    /*
            </div>
    */
    _builderContext.appendIndent();
    _builderContext.append("</div>");
    _builderContext.appendNewLine();

  }

  /**
   * Reads the flag without throwing on a null context, in which case it returns false.
   */
  public static boolean get$Checked(EditAutoReplyRegexes_HtmlTemplateComponent _ctx) {
    if(_ctx != null) {
      return _ctx.checked;
    }
    return false;
  }

  /**
   * For a non-null context it stores value and returns it; for null it stores nothing and returns
   * false whatever value was given.
   */
  public static boolean set$Checked(EditAutoReplyRegexes_HtmlTemplateComponent _ctx, boolean value) {
    if(_ctx != null) {
      _ctx.checked = value;
      return value;
    }
    return false;
  }
}
