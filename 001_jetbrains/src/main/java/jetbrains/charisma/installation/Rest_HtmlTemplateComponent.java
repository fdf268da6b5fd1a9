/*
 * Renders the REST settings form of the setup pages as HTML and holds its two editable values: a
 * flag that allows every origin, and a newline-separated list of allowed origins. onEnter loads
 * both values from the restSettings bean. renderTemplate then writes a checkbox and a textarea
 * whose values are registered with the template framework, and the anonymous populators write
 * posted values back into the same fields. getParsedOrigins turns the stored text into trimmed
 * origin entries, and the static accessors read or set the flag even when given a null instance.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.RestSettings;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Rest_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in whether an action controller and a parent component are passed
   * to the superclass; any that are omitted are passed as null.
   */
  public Rest_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String cn, Map<String, Object> params) {
    super(null, parentTemplateComponent, cn, params);

  }

  public Rest_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String cn) {
    super(null, parentTemplateComponent, cn);
  }

  public Rest_HtmlTemplateComponent(TemplateActionController actionController, String cn, Map<String, Object> params) {
    super(actionController, null, cn, params);
  }

  public Rest_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String cn, Map<String, Object> params) {
    super(actionController, parentTemplateComponent, cn, params);
  }

  /**
   * When neither a parent nor a controller is given, the component name defaults to "Rest".
   */
  public Rest_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "Rest", params);

  }

  public Rest_HtmlTemplateComponent() {
    super(null, null, "Rest");
  }

  /**
   * onEnter, the fluent and static setters, and the checkbox populator all write this field, and
   * rendering reads it. Whichever of them ran last decides whether the checkbox is checked and the
   * textarea is disabled.
   */
  private boolean allowAllOrigins;
  /**
   * The origins are kept as one string with one origin per line, which is the form the textarea
   * shows and the form getParsedOrigins splits.
   */
  private String allowedOrigins;


  /**
   * The flag is read as the Boolean association "allowAllOrigins" of the allowed-origins settings
   * and unboxed into the primitive field. Origin names are joined with "\n", so the list [a.com,
   * b.org] becomes "a.com\nb.org". Each origin then sits on its own textarea line, and
   * getParsedOrigins recovers the same two entries.
   */
  protected void onEnter() {

    allowAllOrigins = (Boolean) PrimitiveAssociationSemantics.get(((RestSettings) ServiceLocator.getBean("restSettings")).getAllowedOriginsSettings(), "allowAllOrigins", Boolean.class, null);
    allowedOrigins = IterableUtils.join(Sequence.fromIterable(((RestSettings) ServiceLocator.getBean("restSettings")).getAllowedOriginNames()), "\n");

  }

  /**
   * This fluent setter overwrites only the in-memory flag and returns this so calls can be
   * chained; it writes nothing back to the restSettings bean.
   */
  public Rest_HtmlTemplateComponent append$AllowAllOrigins(boolean allowAllOrigins) {
    this.allowAllOrigins = allowAllOrigins;
    return this;
  }


  /**
   * Writes the form markup into builderContext in document order. Each increaseIndent is matched
   * by a decreaseIndent before the closing tag at the same level, so adding or removing an element
   * means keeping these pairs balanced, or every later line is indented wrongly.
   */
  protected void renderTemplate(final Map<String, Object> loopVarMap, TBuilderContext builderContext) {

    // The outer div's id is also used as the refresh element id, and both are derived from the
    // same "rest" input name as the id attribute written below.
    String divId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rest")});
    setRefreshElementId(divId);

    // When tryRenderHidden reports true, the method returns at once and writes none of the markup
    // below.
    if (tryRenderHidden(loopVarMap, builderContext, divId)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rest"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rest")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"admin-settings-title\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetupContent.Rest.Label", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-data\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The name attribute is the posted parameter name built from "allowAllOrigins", the same name
    // used when the value is registered below, which lets a submitted form be matched back to this
    // checkbox.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowAllOrigins"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allowAllOrigins"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowAllOrigins")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue binds the current flag to the posted parameter, and "checked" is written
    // only when the value it returns converts to true through InputUtil.toBoolean. When the
    // framework calls populate, the posted parameter is read as a boolean and stored in
    // allowAllOrigins.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(allowAllOrigins, new ValuePopulator() {
      public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
        final BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
        {
          Rest_HtmlTemplateComponent.this.allowAllOrigins = (Boolean) __bv.getParameterValue(boolean.class);
        }
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowAllOrigins"), true, new Object[]{}), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allowAllOriginsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowAllOriginsLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute points at the id derived from the same "allowAllOrigins" name as the
    // checkbox, which ties the label to the box.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowAllOrigins")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rest.Allow_all_origins", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rest.If_checked_access_from_all_origins_will_be_permitted_Not_recommended_Please_refer_to_the_{documentations}_for_possible_security_risks", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link is helpBaseUrl followed by a fixed page and section anchor, and the whole URL
        // is HTML-escaped because it sits inside an attribute.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Basic+Settings#ManagingBasicSettings-RESTAPISettings"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rest.documentations", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    });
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
    // Appending an empty string only produces a blank indented line between the two field pairs.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allowedOriginsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowedOriginsLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute points at the id derived from the "allowedOrigins" name, which the
    // textarea below also uses.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowedOrigins")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rest.Allowed_origins", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowedOrigins"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("allowedOrigins"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowedOrigins")})));
    builderContext.append("\"");
    // The textarea is disabled while the flag is set. Under HTML rules, browsers do not submit
    // disabled controls, so the origin list is not posted in that state.
    if (allowAllOrigins) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input ring-input admin-settings-text-wide\"");
    builderContext.append(">");
    // The current origin text is registered the same way as the checkbox value, and the returned
    // value is HTML-escaped because it becomes the textarea's content. When populate runs, the
    // posted string replaces allowedOrigins, with one origin per line.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(allowedOrigins, new ValuePopulator() {
      public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
        final BoundValue<String> __bv = (BoundValue<String>) _bv;
        {
          Rest_HtmlTemplateComponent.this.allowedOrigins = (String) __bv.getParameterValue(String.class);
        }
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("allowedOrigins"), true, new Object[]{}), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rest.List_of_origins_to_allow_cross_origin_requests_from_For_more_information_about_this_setting_see_the_{documentation}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Basic+Settings#ManagingBasicSettings-RESTAPISettings"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Rest.documentation", builderContext, new Object[]{});
        builderContext.append("</a>");
      }
    });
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
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    return;
  }

  /**
   * Returns an empty sequence when the text is null or empty. Otherwise it splits on runs of CR
   * and LF characters and trims each piece, so "a.com\r\n\r\n b.org " gives "a.com" and "b.org". A
   * leading line break produces an empty first entry, trailing breaks produce none, and a line
   * holding only spaces becomes an empty string.
   */
  public Iterable<String> getParsedOrigins() {
    // The field is read once into a local variable, so the split works on the text stored at the
    // time of the call.
    String origins = allowedOrigins;
    if (origins == null || origins.length() == 0) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
    String[] result = origins.split("[\\n\\r]+");
    return Sequence.fromIterable(Sequence.fromArray(result)).select(new ISelector<String, String>() {
      public String select(String it) {
        return it == null ? null : it.trim();
      }
    });
  }

  /**
   * A null-tolerant read: a null instance reads as false.
   */
  public static boolean get$AllowAllOrigins(Rest_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.allowAllOrigins;
    } else {
      return false;
    }
  }

  /**
   * Stores the value and returns it. With a null instance, nothing is stored and false is returned
   * whatever value was passed.
   */
  public static boolean set$AllowAllOrigins(Rest_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.allowAllOrigins = value;
      return value;
    } else {
      return false;
    }
  }

}
