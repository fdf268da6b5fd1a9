/*
 * Renders and edits the system settings form: the base URL, restricted mode and three numeric
 * limits (upload size, ordered issues, export items). onEnter calls reset, which loads every field
 * from the notificationsConfig and applicationMetaData entities obtained through ServiceLocator.
 * renderTemplate writes the HTML for those fields and binds each input back to its field through a
 * ValuePopulator. check validates only baseUrl and, on failure, queues a JavaScript response that
 * highlights the input. save writes all five fields back to the same entities, so the fields are
 * the state these steps share and an edited value reaches storage only through a populator
 * followed by save.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component behind the "System" template, whose instance fields hold the edited settings
 * between reset, rendering, validation and save.
 */
public class System_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Base URL as edited in the form; it is required and may not end with a slash or backslash, and
   * it is stored on the notificationsConfig entity rather than on applicationMetaData.
   */
  private String baseUrl;
  /**
   * Restricted mode flag; reset reads it through ApplicationMetaDataAux and save writes it through
   * ApplicationMetaDataImpl.setRestrictedMode, not as a plain attribute.
   */
  private boolean isRestrictedMode;
  /**
   * Upload size limit, kept as a primitive long here and boxed to Long only when written to the
   * applicationMetaData entity.
   */
  private long maxUploadFileSize;
  private int maxOrderedIssues;
  /**
   * Export limit; its form input is named maxExportIssues, not maxExportItems, so the render code
   * and the posted parameter name must change together.
   */
  private int maxExportItems;

  /**
   * Constructors differ only in which of controller, parent and parameters they pass; a missing
   * controller or parent is passed to the superclass as null.
   */
  public System_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public System_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public System_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public System_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Root component with no controller or parent, bound to the template named "System".
   */
  public System_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "System", templateParameters);
  }

  public System_HtmlTemplateComponent() {
    super(null, null, "System");
  }

  /**
   * Fluent setter: stores the value and returns this, so calls can be chained while building the
   * component.
   */
  public System_HtmlTemplateComponent append$BaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  /**
   * Null-tolerant static getter: a null instance yields null instead of throwing.
   */
  public static String get$BaseUrl(System_HtmlTemplateComponent instance) {
    String returnedValue = null;
    if (instance != null) {
      returnedValue = instance.baseUrl;
    }
    return returnedValue;
  }

  /**
   * Null-tolerant static setter: with a null instance nothing is written and null is returned;
   * otherwise the field is set and the same value is echoed back.
   */
  public static String set$BaseUrl(System_HtmlTemplateComponent instance, String value) {
    String returnedValue = null;
    if (instance != null) {
      instance.baseUrl = value;
      returnedValue = value;
    }
    return returnedValue;
  }

  /**
   * Validates baseUrl only and returns at the first failure, so at most one highlight response is
   * queued per call; the three numeric limits and the restricted mode flag are not checked here.
   */
  public boolean check() {
    // Emptiness is tested first because the endsWith calls below would throw on a null baseUrl; a
    // null or zero-length value fails here with the localized Errors.Required message.
    if (isEmpty_voem50_a0a0d(baseUrl)) {
      // The JavaScript is built as a string and queued as an eval command response; it looks up
      // the baseUrl widget by its id and calls highlight with the message, which is escaped with
      // JsStringUtil.stringLiteral so it stays a valid JavaScript string literal.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "baseUrl"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, System_HtmlTemplateComponent.this)));
      return false;
    }
    // A trailing separator is rejected: a value ending in "/app/" or "\app\" fails, while one
    // ending in "/app" passes. This matches the prefill script below, which cuts the page location
    // before its last slash and so never proposes a trailing slash.
    if (baseUrl.endsWith("/") || baseUrl.endsWith("\\")) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "baseUrl"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("System.Base_URL_can_t_end_with_a_slash")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, System_HtmlTemplateComponent.this)));
      return false;
    }
    return true;
  }

  /**
   * Loads all five fields from storage, overwriting any unsaved edits; it is called from onEnter,
   * so each entry into the component starts from the stored values.
   */
  public void reset() {
    Entity notificationsConfig = (Entity) ServiceLocator.getBean("notificationsConfig");
    baseUrl = (String) PrimitiveAssociationSemantics.get(notificationsConfig, "baseUrl", String.class, null);
    ApplicationMetaDataAux applicationMetaDataAux = (ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux");
    isRestrictedMode = applicationMetaDataAux.isRestrictedMode();
    Entity applicationMetaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    // The stored Long and Integer values are cast and unboxed into the primitive fields.
    maxUploadFileSize = (Long) PrimitiveAssociationSemantics.get(applicationMetaData, "maxUploadFileSize", Long.class, null);
    maxOrderedIssues = (Integer) PrimitiveAssociationSemantics.get(applicationMetaData, "maxOrderedIssues", Integer.class, null);
    maxExportItems = (Integer) PrimitiveAssociationSemantics.get(applicationMetaData, "maxExportItems", Integer.class, null);
  }

  /**
   * Writes every field back, including the restricted mode flag and limits that are only rendered
   * after setup is complete; whatever values reset loaded are written back unchanged for fields
   * that were not shown.
   */
  public void save() {
    Entity notificationsConfig = (Entity) ServiceLocator.getBean("notificationsConfig");
    PrimitiveAssociationSemantics.set(notificationsConfig, "baseUrl", baseUrl, String.class);
    final Entity applicationMetaData = (Entity) ServiceLocator.getBean("applicationMetaData");
    // Restricted mode is changed through the persistent class instance for ApplicationMetaData,
    // which receives the entity as an argument, instead of through PrimitiveAssociationSemantics
    // like the other attributes.
    ApplicationMetaDataImpl applicationMetaDataImpl = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData");
    applicationMetaDataImpl.setRestrictedMode(isRestrictedMode, applicationMetaData);
    PrimitiveAssociationSemantics.set(applicationMetaData, "maxUploadFileSize", Long.valueOf(maxUploadFileSize), Long.class);
    PrimitiveAssociationSemantics.set(applicationMetaData, "maxOrderedIssues", Integer.valueOf(maxOrderedIssues), Integer.class);
    PrimitiveAssociationSemantics.set(applicationMetaData, "maxExportItems", Integer.valueOf(maxExportItems), Integer.class);
  }

  /**
   * Emits the form as nested divs and a fieldset. The base URL row appears only when
   * ConfigurationUtil does not report a hosted installation, and the restricted mode and limit
   * rows only when setupComplete is true on applicationMetaData. Each increaseIndent is paired
   * with a decreaseIndent so the closing tags at the end line up with their openers.
   */
  protected void renderTemplate(final Map<String, Object> renderingParams, final TBuilderContext builderContext) {
    // The element id comes from an "id" request or template parameter, falling back to the full
    // labeled input name of "system"; it is also registered as the refresh element id before
    // anything is rendered.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("system"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is emitted and the method returns
    // early.
    if (tryRenderHidden(renderingParams, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("system"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Ids go through checkId and are HTML-escaped; the same pattern repeats for every labeled
    // element below.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("system"))));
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
    builderContext.append("<div class=\"admin-settings-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.System", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The whole base URL row, including the prefill script, is skipped for hosted installations.
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrlLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrlLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same input name that the input below uses for
      // its id, so the label points at that input.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Base_URL", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("baseUrl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input ring-input admin-settings-text-wide\"");
      builderContext.append(" type=\"text\" value=\"");
      // registerInputValue receives the current baseUrl and a populator; its returned string is
      // HTML-escaped into the value attribute. When the framework invokes populate, the posted
      // parameter is converted to String and written straight into this component's baseUrl field.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(baseUrl, new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = (BoundValue<String>) _bv;
          baseUrl = (String) __bv.getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("baseUrl"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Enter_application_installation_URL_It_will_be_used_for_links_in_e-mails_{Guess_URL}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetBaseURL"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetBaseURL"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Guess_URL", builderContext);
          builderContext.append("</a>");
        }
      });
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Before setup is complete, prefill the base URL from the current page location
      if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) && isEmpty_voem50_a0a0a9a0a0f0f0d0f0c0c(baseUrl)) {
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script goes into the "__JAVASCRIPT_CONTENT__" content block rather than inline into
        // the HTML, and endContentBlock closes that block.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("var location = window.location.href;");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "baseUrl"))));
        // Sets the input to the page location cut before its last slash; for a location ending in
        // "/app/system" the value ends in "/app", with no trailing slash, so it passes check.
        builderContext.append("\", []).value = location.substring(0, location.lastIndexOf(\"/\"));");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
    }

    // setupComplete is read again here instead of reusing the earlier read, and the value is
    // unboxed directly from the stored Boolean.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-data\">");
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedMode"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox value is registered like the text inputs, and the checked attribute is
      // written only when InputUtil.toBoolean of the returned string is true. Unlike the baseUrl
      // populator, this populator casts the current template component to
      // System_HtmlTemplateComponent, so it assumes that the current component is this class.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRestrictedMode, new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
          ((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isRestrictedMode = (Boolean) __bv.getParameterValue(boolean.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isRestrictedModeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedModeLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isRestrictedMode")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Restricted_Mode", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Check_to_get_less_features_but_better_performance_tracking_of_viewed_issues_and_new_comments_is_disabled", builderContext);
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
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxUploadFileSizeLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxUploadFileSizeLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxUploadFileSize")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Max_Upload_File_Size", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxUploadFileSize"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxUploadFileSize"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxUploadFileSize"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input ring-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The long field is boxed for BoundValue; the populator asks for a long conversion of the
      // posted text and stores the result back into the primitive field.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Long.valueOf(((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).maxUploadFileSize), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Long> __bv = (BoundValue<Long>) _bv;
          ((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).maxUploadFileSize = (Long) __bv.getParameterValue(long.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxUploadFileSize"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Max_uploads_file_size_in_bytes_Applied_to_issue_attachments", builderContext);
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxOrderedIssuesLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxOrderedIssuesLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxOrderedIssues")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Max_ordered_issues", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxOrderedIssues"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxOrderedIssues"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxOrderedIssues"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input ring-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The same binding pattern is used for an int field: the value is boxed with
      // Integer.valueOf, and the posted text is converted to int.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Integer.valueOf(((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).maxOrderedIssues), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Integer> __bv = (BoundValue<Integer>) _bv;
          ((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).maxOrderedIssues = (Integer) __bv.getParameterValue(int.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxOrderedIssues"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Max_amount_of_issues_custom_order_will_be_maintained_for_in_a_single_watch_folder_{more_details}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The help link is YouTrackInit.helpBaseUrl followed by a fixed page name, HTML-escaped
          // into href.
          builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Customizing+Order+of+Issues"));
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.more_details", builderContext);
          builderContext.append("</a>");
        }
      });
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssuesLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssuesLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label, the input name and the input id all use "maxExportIssues", while the populator
      // below writes the maxExportItems field.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Max_Issues_to_Export", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("maxExportIssues"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(Integer.valueOf(((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).maxExportItems), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Integer> __bv = (BoundValue<Integer>) _bv;
          ((System_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).maxExportItems = (Integer) __bv.getParameterValue(int.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("maxExportIssues"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("System.Max_amount_of_items_in_reports_Issues_in_CSV_Issues_in_HTML_and_in_Print_Issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // Closes the fieldset, the wrapper div and the outer div, undoing the three increaseIndent
    // calls made before the title.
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
  }

  /**
   * Entering the component reloads every field from storage via reset.
   */
  protected void onEnter() {
    reset();
  }

  /**
   * Treats only null and zero-length strings as empty; a string of one space counts as non-empty.
   * It is used for the prefill condition in renderTemplate.
   */
  public static boolean isEmpty_voem50_a0a0a9a0a0f0f0d0f0c0c(String s) {
    return s == null || (s.length() == 0);
  }

  /**
   * Same test as the helper above, used by check; a whitespace-only base URL therefore passes the
   * required check.
   */
  public static boolean isEmpty_voem50_a0a0d(String s) {
    return s == null || (s.length() == 0);
  }
}
