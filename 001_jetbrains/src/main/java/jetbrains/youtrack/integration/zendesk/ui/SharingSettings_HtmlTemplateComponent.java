/*
 * Renders a read-only block of three checkboxes that show how an agreement entity is set up to
 * synchronize tags, custom field values and public comments. The agreement is passed in the
 * template parameters under "agreement". renderTemplate writes all markup through the shared
 * TBuilderContext, raising its indent level for each div it opens and lowering it where that div
 * closes. Each checkbox takes its checked state from a Boolean property of the agreement,
 * registered as an input value of the current template component. Each checkbox is paired with a
 * label whose text comes from the localizer bean.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors only forward to TemplateComponent. Those given no action controller or no
 * parent pass null for it, and those given no name use "SharingSettings", which is also what the
 * factory's no-argument create gets.
 */
public class SharingSettings_HtmlTemplateComponent extends TemplateComponent {
  public SharingSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(null, parentTemplateComponent, name, params);
  }
  public SharingSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }
  public SharingSettings_HtmlTemplateComponent(TemplateActionController actionController, String name, Map<String, Object> params) {
    super(actionController, null, name, params);
  }
  public SharingSettings_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(actionController, parentTemplateComponent, name, params);
  }
  public SharingSettings_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SharingSettings", params);
  }
  public SharingSettings_HtmlTemplateComponent() {
    super(null, null, "SharingSettings");
  }
  /**
   * Emits the whole fragment in one pass and reads "agreement" from the template parameters once
   * per checkbox, three times in all. If that value is present but not an Entity, the cast throws
   * ClassCastException before that checkbox's checked attribute is written.
   */
  protected void renderTemplate(Map<String, Object> __params__, TBuilderContext __builderContext__) {
    __builderContext__.appendIndent();
    __builderContext__.append("<div class=\"floatRight\">");
    __builderContext__.appendNewLine();
    // Every increaseIndent here is matched by a decreaseIndent where the element closes, so the
    // indent level ends where it started; an unmatched call would shift everything rendered after
    // this component.
    __builderContext__.increaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    __builderContext__.append(">");
    __builderContext__.appendNewLine();
    __builderContext__.increaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("<input");
    __builderContext__.append(" name=\"");
    // The name attribute is built from the component's full labeled input name for syncTags and
    // escaped with HtmlStringUtil.html before it goes into the quoted attribute.
    __builderContext__.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncTags"))));
    __builderContext__.append("\"");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("syncTags"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    // checkId is given the same labeled name as the name attribute, which ties the element id to
    // this input, and the result is escaped the same way.
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncTags"))));
    __builderContext__.append("\"");
    // Browsers leave disabled controls out of a form submission, so these checkboxes display the
    // stored agreement settings rather than collect edits.
    __builderContext__.append(" disabled=\"true\"");
    __builderContext__.append(" class=\"jt-input\"");
    __builderContext__.append(" type=\"checkbox\"");
    // The agreement's stored syncTags value, with null as the default, is wrapped in an InputValue
    // and registered with the component along with the posted-parameter name for this input. The
    // checked="checked" attribute is written only when the registered result converts to true.
    if (InputUtil.toBoolean(__builderContext__.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) __builderContext__.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "syncTags", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(__builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncTags"), true), false))) {
      __builderContext__.append(" checked=\"checked\"");
    }
    __builderContext__.append("/>");
    __builderContext__.appendNewLine();
    __builderContext__.appendIndent();
    __builderContext__.append("<label");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("syncTagsLabel"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncTagsLabel"))));
    __builderContext__.append("\"");
    __builderContext__.append(" for=\"");
    // The for attribute comes from the labeled input name syncTags, not syncTagsLabel, so the
    // label points at the checkbox rather than at itself.
    __builderContext__.append(ParameterUtil.getParameterString("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncTags")));
    __builderContext__.append("\">");
    ((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("SharingSettings.Synchronize_tags", __builderContext__);
    __builderContext__.append("</label>");
    __builderContext__.appendNewLine();
    // Closes the first pair: its indent is undone before the closing div so that this tag lines up
    // with its opening tag.
    __builderContext__.decreaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("</div>");
    __builderContext__.appendNewLine();
    __builderContext__.appendIndent();
    __builderContext__.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    __builderContext__.append(">");
    __builderContext__.appendNewLine();
    __builderContext__.increaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("<input");
    __builderContext__.append(" name=\"");
    // The second pair repeats the first with the input name syncCFValues. That name differs from
    // the entity property syncCustomFields, so renaming one does not rename the other.
    __builderContext__.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncCFValues"))));
    __builderContext__.append("\"");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("syncCFValues"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncCFValues"))));
    __builderContext__.append("\"");
    __builderContext__.append(" disabled=\"true\"");
    __builderContext__.append(" class=\"jt-input\"");
    __builderContext__.append(" type=\"checkbox\"");
    // The checked state comes from the agreement's syncCustomFields property, registered under the
    // syncCFValues input name.
    if (InputUtil.toBoolean(__builderContext__.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) __builderContext__.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "syncCustomFields", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(__builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncCFValues"), true), false))) {
      __builderContext__.append(" checked=\"checked\"");
    }
    __builderContext__.append("/>");
    __builderContext__.appendNewLine();
    __builderContext__.appendIndent();
    __builderContext__.append("<label");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("syncCFValuesLabel"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncCFValuesLabel"))));
    __builderContext__.append("\"");
    __builderContext__.append(" for=\"");
    __builderContext__.append(ParameterUtil.getParameterString("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("syncCFValues")));
    __builderContext__.append("\">");
    ((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("SharingSettings.Synchronize_custom_fields", __builderContext__);
    __builderContext__.append("</label>");
    __builderContext__.appendNewLine();
    __builderContext__.decreaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("</div>");
    __builderContext__.appendNewLine();
    __builderContext__.appendIndent();
    __builderContext__.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    __builderContext__.append(">");
    __builderContext__.appendNewLine();
    __builderContext__.increaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("<input");
    __builderContext__.append(" name=\"");
    // In the third pair, the input name and the ref path both use allowPublicComments.
    __builderContext__.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(__builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("allowPublicComments"))));
    __builderContext__.append("\"");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("allowPublicComments"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("allowPublicComments"))));
    __builderContext__.append("\"");
    __builderContext__.append(" disabled=\"true\"");
    __builderContext__.append(" class=\"jt-input\"");
    __builderContext__.append(" type=\"checkbox\"");
    // The value is read from the agreement property allowsPublicComments, spelled with an s, while
    // the input stays named allowPublicComments. Changing either spelling alone changes which
    // property is read or which input name is registered, but not both.
    if (InputUtil.toBoolean(__builderContext__.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) __builderContext__.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "allowsPublicComments", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(__builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("allowPublicComments"), true), false))) {
      __builderContext__.append(" checked=\"checked\"");
    }
    __builderContext__.append("/>");
    __builderContext__.appendNewLine();
    __builderContext__.appendIndent();
    __builderContext__.append("<label");
    __builderContext__.append(" cn=\"");
    __builderContext__.append(__builderContext__.getCurrentTemplateComponent().getRefPath("allowPublicCommentsLabel"));
    __builderContext__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext__);
    __builderContext__.append(" id=\"");
    __builderContext__.append(HtmlStringUtil.html(__builderContext__.checkId("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("allowPublicCommentsLabel"))));
    __builderContext__.append("\"");
    __builderContext__.append(" for=\"");
    __builderContext__.append(ParameterUtil.getParameterString("id", __builderContext__.getCurrentTemplateComponent().getFullLabeledInputName("allowPublicComments")));
    __builderContext__.append("\">");
    ((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("SharingSettings.Synchronize_comments", __builderContext__);
    __builderContext__.append("</label>");
    __builderContext__.appendNewLine();
    __builderContext__.decreaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("</div>");
    __builderContext__.appendNewLine();
    // Undoes the outer increase made at the opening floatRight div, leaving the indent level where
    // it was when rendering began.
    __builderContext__.decreaseIndent();
    __builderContext__.appendIndent();
    __builderContext__.append("</div>");
    __builderContext__.appendNewLine();
  }
}
