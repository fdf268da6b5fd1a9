/*
 * Renders, validates and stores the license settings used during setup and on the settings page,
 * as a server-side HTML template component. reset fills the instance fields from the application
 * metadata entity, a classpath agreement text and the checker's free-pack credentials.
 * renderTemplate writes the form, and its inputs are bound back to those fields through
 * ValuePopulator callbacks; two click handlers change the fields and queue a refresh. check trims
 * and validates the credentials and queues client-side highlights or error messages, and save
 * writes the fields back to the entity. doBuildComponentTree repeats the child-template choices
 * made while rendering, so the two must keep the same conditions.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.plugins.LicenseTemplates;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Form state lives in the instance fields: reset fills them, bound inputs and the click handlers
 * change them, check trims and validates them, and save persists them.
 */
public class LicenseContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by all instances; check logs license errors at info level and checker failures at error
   * level, and isErrorAboutUser logs failed message lookups.
   */
  protected static Log log = LogFactory.getLog(LicenseContent_HtmlTemplateComponent.class);
  /**
   * Set by reset when the agreement need not be shown, or by the agreement checkbox. While this is
   * false and setup is incomplete, renderTemplate shows the agreement block and
   * checkLicenseAcception fails.
   */
  private boolean licenseAccepted;
  /**
   * Agreement text loaded in reset from a classpath resource and shown read-only. Its populator
   * can still overwrite it with a posted value of the same input.
   */
  private String licenseAgreement;
  /**
   * Editable user name. check trims it in place, so a save that follows a successful check stores
   * the trimmed value.
   */
  private String username;
  /**
   * Editable license key, trimmed in place by check just like the user name.
   */
  private String licenseKey;
  private boolean showLicenseLimits;
  /**
   * Stored inverted in the entity as hideLicenseExpirationWarning, both in reset and in save.
   */
  private boolean warnAboutLicenseExpiration;
  /**
   * Free-pack user name from CharismaLicenseChecker.getFreeLicense. reset throws if it is null or
   * empty, so after a successful reset it is never empty.
   */
  private String freeUserName;
  /**
   * Free-pack key, paired with freeUserName. The switch handler copies both into the editable
   * fields, and isFreeLicense compares against both.
   */
  private String freeLicenseKey;

  /**
   * The constructors differ only in which of controller, parent, template name and parameters
   * reach TemplateComponent; any argument not taken is passed as null.
   */
  public LicenseContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LicenseContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LicenseContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LicenseContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance under the template name "LicenseContent", with neither controller nor
   * parent.
   */
  public LicenseContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LicenseContent", templateParameters);
  }

  public LicenseContent_HtmlTemplateComponent() {
    super(null, null, "LicenseContent");
  }

  /**
   * Registers two click handlers. Each changes form state and then queues HtmlTemplate.refresh of
   * this component, so the next render shows the change.
   */
  protected void initEventHandlers() {
    // Agreement checkbox: stores the posted checkbox state, so ticking it while setup is
    // incomplete hides the agreement block on refresh.
    addEventHandler(new TemplateEventHandler(getWidget("acceptLicenseAgreement").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Reads the labeled input value of the widget named by the "acceptLicenseAgreement"
        // parameter as a Boolean and unboxes it into the field.
        licenseAccepted = ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(
          (String) ParameterUtil.getParameterString("acceptLicenseAgreement")).getWidgetId(), Boolean.class));
        Widget.addCommandResponseSafe(LicenseContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(
          LicenseContent_HtmlTemplateComponent.this));
      }
    }));

    // Free-pack switch: replaces whatever was typed with the free credentials without validating
    // them. Validation happens only when check runs later.
    addEventHandler(new TemplateEventHandler(getWidget("switchToFree").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Both fields are overwritten together, so isFreeLicense becomes true on the refreshed
        // render and the switch button is no longer offered.
        username = freeUserName;
        licenseKey = freeLicenseKey;
        Widget.addCommandResponseSafe(LicenseContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(
          LicenseContent_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Every entry discards unsaved edits by reloading from the entity. An empty free-pack license
   * makes the reset throw here.
   */
  protected void onEnter() {
    reset();
  }

  /**
   * Emits one outer div whose id is the refresh target. Inside it go the agreement block (only
   * during an unfinished setup without acceptance), then either the external license template or
   * the local credentials form with an optional limits section.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter and defaults to the full labeled input name of
    // "licenseContent". It is registered as the refresh element so HtmlTemplate.refresh replaces
    // this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "licenseContent"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, nothing more is written, not even the outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
      "licenseContent"))));
    builderContext.append("\"");
    builderContext.append(">");

    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Example: on a fresh install that is neither hosted nor bundled, reset leaves licenseAccepted
    // false and setupComplete is false, so the block is written. After the box is ticked, the
    // handler sets the field to true and the refreshed render skips the block.
    if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) && !licenseAccepted) {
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
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseAgreementLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "licenseAgreementLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The for attribute repeats the id lookup used for the textarea, so the label points at the
      // same element.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "licenseAgreement")));
      builderContext.append("\"></label>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      // Read-only textarea whose body is the agreement text. The value is registered as a bound
      // input, so a posted value can flow back into licenseAgreement.
      builderContext.append("<textarea");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseAgreement"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "licenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" readonly=\"true\"");
      builderContext.append(" class=\"jt-input ring-input licenseAgreement\"");
      builderContext.append(">");
      // registerInputValue pairs the current field value with a populator that writes a posted
      // value back, and returns the string to display. The lookup uses the full labeled input name
      // of "licenseAgreement"; the result is HTML-escaped because it lands inside the element
      // body.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(
        licenseAgreement, new ValuePopulator() {

          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = (BoundValue<String>) _bv;
            licenseAgreement = __bv.getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("licenseAgreement"), true), false)));
      builderContext.append("</textarea>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptLicenseAgreement"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "acceptLicenseAgreement"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input acceptLicense\"");
      builderContext.append(" type=\"checkbox\"");

      // The checked attribute is written only when the registered value converts to true through
      // InputUtil.toBoolean. The populator writes the posted box state back to licenseAccepted as
      // a primitive boolean.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(
        licenseAccepted, new ValuePopulator() {

          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
            licenseAccepted = __bv.getParameterValue(boolean.class);
          }
        }), ParameterUtil.getParameterStringWithPost(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("acceptLicenseAgreement"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }

      builderContext.append("/>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("acceptLicenseAgreementLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "acceptLicenseAgreementLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "acceptLicenseAgreement")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.Accept_license_agreement", builderContext, new Object[0]);
      builderContext.append("</label>");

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

    }

    // When hosted and a license extension template is configured, the external template replaces
    // the whole local form. doBuildComponentTree tests the same condition, so both passes agree on
    // which child exists.
    if (((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate() != null && ConfigurationUtil.isYoutrackHosted()) {
      // The only parameter handed to the external template is returnUrl, built by getURL.
      Map<String, Object> childTemplateParameters = new StringHashMap();

      childTemplateParameters.put("returnUrl", ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getURL());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "ext";
        // An existing child under the ref name "ext" is reused and only its parameters are
        // replaced, so its state survives re-rendering. Otherwise a new child is created under
        // this component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created detached and given its parameters
        // afterwards.
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The child template name is known only at run time, so its script dependencies are added
      // here explicitly.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);


      childTemplateComponent.setRefName("ext");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child with the current component under its template name, so a later
        // render can find it again.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Writes the child's HTML into the same builder, inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    } else {
      // Local form: a title, the user-name and key inputs, a build-dependent hint, and, once setup
      // is complete and the credentials pass, the limits section.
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SetupContent.License.Label", builderContext, new Object[0]);
      builderContext.append("</div>");

      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Appending an empty string after the indent leaves an indented blank line between the title
      // and the first field pair.
      builderContext.append("");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usernameLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "usernameLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "username")));
      builderContext.append("\">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.License_User_Name", builderContext, new Object[0]);

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("username"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "username"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input ring-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The user-name value is bound in the same way as the agreement text. A posted value
      // replaces username through the populator, and the escaped result fills the value attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(
        username, new ValuePopulator() {

          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = (BoundValue<String>) _bv;
            username = __bv.getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("username"), true), false)));
      builderContext.append("\"/>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");

      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");

      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("licenseLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "licenseLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "license")));
      builderContext.append("\">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.License_Key", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("license"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
        "license"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input admin-settings-text-wide ring-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The key input is bound under the input name "license", not "licenseKey". check highlights
      // the widget found by that same name.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(
        licenseKey, new ValuePopulator() {

          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = (BoundValue<String>) _bv;
            licenseKey = __bv.getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("license"), true), false)));
      builderContext.append("\"/>");

      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");

      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Hint text, chosen three ways. An EAP build gets a link to a key page. Otherwise,
      // credentials that differ from the free pack get a switch button and a purchase link, and
      // the free pack itself gets evaluation and purchase links.
      if (ConfigurationUtil.isEap()) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.You_can_get_an_EAP_key_{here}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("http://wiki.example/display/EAP+Build+Installation"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.here", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});

      } else if (!((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isFreeLicense()) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.{0}_{1}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            // The button's ref path is "switchToFree", which ties its click to the handler
            // registered in initEventHandlers.
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("switchToFree"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
              "switchToFree"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.Switch_to_YouTrack_Free_Pack", builderContext, new Object[0]);
            builderContext.append("</button>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("http://shop.example/buy"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.Purchase_YouTrack", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});
      } else {

        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.You_are_using_YouTrack_Free_Pack_You_can_{request_evaluation_key}_or_{purchase}_extended_edition", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("http://forms.example/evaluation?licenseRequest=YTD00ES"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.request_evaluation_key", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("http://shop.example/buy"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.purchase", builderContext, new Object[0]);
            builderContext.append("</a>");
          }
        }});
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");

      builderContext.appendNewLine();
      // check(false) queues no field highlights here, but it still trims username and licenseKey
      // in place. If the checker throws, it still queues the internal-error message even during
      // rendering.
      if (((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null)) && ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).check(false)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-data\">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The limits child gets an empty parameter map. It is looked up and registered under its
        // template name "LicenseLimitationsInfo".
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "LicenseLimitationsInfo";
          // Reusing an existing child keeps its state across refreshes; only its parameters are
          // reset.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the four-argument constructor is called with controller,
          // parent and template name all null.
          childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("LicenseLimitationsInfo");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The limits child renders in place, before the warnings checkbox, inside the
        // "jt-fieldset-data" div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
        builderContext.append(">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabled"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isWarningsEnabled"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
          "isWarningsEnabled"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");

        // This binding reads and writes warnAboutLicenseExpiration through the builder's current
        // template component cast to this class, not through this directly. The cast fails if the
        // current component is of another type.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(
          ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).warnAboutLicenseExpiration, new ValuePopulator() {

            public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
              BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
              ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).warnAboutLicenseExpiration = __bv.getParameterValue(boolean.class);
            }
          }), ParameterUtil.getParameterStringWithPost(
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isWarningsEnabled"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }

        builderContext.append("/>");

        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isWarningsEnabledLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
          "isWarningsEnabledLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName(
          "isWarningsEnabled")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.Enable_License_Warnings", builderContext, new Object[0]);
        builderContext.append("</label>");

        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseContent.Show_warnings_to_admin_on_exceed_license_restrictions", builderContext, new Object[0]);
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
      // Closes the fieldset and wrapper opened for the local form. The outer div is closed after
      // the if/else.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</fieldset>");

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");

      builderContext.appendNewLine();

    }
    // The outer div is closed in both branches, so every path after tryRenderHidden returns
    // balanced markup.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");

    builderContext.appendNewLine();

  }

  /**
   * Builds the child-component tree without writing HTML, making the same choice as
   * renderTemplate. Either the external "ext" child or, failing that condition, the limits child
   * is built, never both.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate() != null && ConfigurationUtil.isYoutrackHosted()) {
      Map<String, Object> childTemplateParameters = new StringHashMap();

      // The returnUrl parameter matches the one passed during rendering, so a reused child sees
      // the same value.
      childTemplateParameters.put("returnUrl", ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getURL());

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((LicenseTemplates) ServiceLocator.getBean("licenseExt")).getLicenseExtTemplate();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = "ext";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ext");
      // Builds only the child's tree. Its HTML is produced later by renderTemplate.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);


    } else if ((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null) && ((LicenseContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).check(false)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "LicenseLimitationsInfo";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The order is reversed compared with renderTemplate, but the result is the same: an
        // existing child is reused, otherwise a new one is created.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registers the child under its template name, where getOldChildTemplateComponent will
        // look for it next time.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, a detached child is created from the parameters alone.
        childTemplateComponent = new LicenseLimitationsInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    }
  }

  /**
   * Validates in a fixed order and returns false at the first failure: empty user name, empty key,
   * checker error or checker exception, then memory. Client feedback is queued only when
   * highlightErrors is true, except after a checker exception, which always queues the
   * internal-error message.
   */
  public boolean check(boolean highlightErrors) {
    // Trimming writes back to the fields: " abc " becomes "abc", while "   " becomes "" and then
    // fails the empty test. A null stays null and counts as empty.
    username = trimUsername(username);
    licenseKey = trimLicenseKey(licenseKey);

    if (isEmptyUsername(username)) {
      if (highlightErrors) {
        // Queues a JavaScript eval response that calls highlight on the object found for the
        // "username" widget id, with the localized "required" text. Both strings are escaped as
        // JavaScript literals.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(
              builderContext.getCurrentTemplateComponent(), "username"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
              "Errors.Required")));
            builderContext.append("\");");

            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      return false;
    }

    // The key test runs only after the user name passes, so at most one required-field highlight
    // is queued per call.
    if (isEmptyLicenseKey(licenseKey)) {
      if (highlightErrors) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(
              builderContext.getCurrentTemplateComponent(), "license"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
              "Errors.Required")));
            builderContext.append("\");");

            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
      return false;
    }

    String licenseError;
    // Throwable is caught so that any checker failure becomes a false result, an error log entry
    // and a generic localized message instead of propagating.
    try {
      licenseError = CharismaLicenseChecker.getLicenseError(username, licenseKey);
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Error on setup screen", e);
      }
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "LicenseContent_TemplateController.Internal_error")));
      return false;
    }

    // A non-null string from the checker means the credentials were rejected. It is logged at info
    // level whatever the value of highlightErrors.
    if (licenseError != null) {
      if (log.isInfoEnabled()) {
        log.info("License error: " + licenseError);
      }
      if (highlightErrors) {
        // When not hosted, the field to highlight is chosen by isErrorAboutUser, and the raw error
        // is also shown as a message. When hosted, only a message is shown, with a localized
        // update-or-buy hint appended after a <br/>.
        if (!ConfigurationUtil.isYoutrackHosted()) {
          if (isErrorAboutUser(licenseError)) {
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("username")), HtmlTextComponent.highlight(
              getWidget(ParameterUtil.getParameterString("username")).getWidgetId(), licenseError));
          } else {
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("license")), HtmlTextComponent.highlight(
              getWidget(ParameterUtil.getParameterString("license")).getWidgetId(), licenseError));
          }
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, licenseError));
        } else {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, licenseError + "<br/>" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "LicenseContent.Update_or_buy_license")));
        }
      }
      return false;
    }

    // The memory check runs only after the license itself is valid, so a valid license can still
    // make check return false.
    if (CharismaLicenseChecker.isNotEnoughPermGen()) {
      if (highlightErrors) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "LicenseChecker.Not_enough_permanent_generation_memory_Please_refer_to_documentation_on_how_to_increase_it")));
      }
      return false;
    }
    return true;
  }

  /**
   * Loads all form state from the application metadata entity and the checker. The free-pack test
   * comes last, so the other fields are already set when it throws.
   */
  public void reset() {
    Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
    licenseAgreement = getLicenseAgreement();
    // Acceptance is preset when the instance is hosted, when the "service.youtrack.bundledin"
    // parameter is set, or when setup is complete. Example: reopening settings after setup gives
    // true, so the agreement block is never shown again.
    licenseAccepted = ConfigurationUtil.isYoutrackHosted() || ConfigurationParameter.getParameter("service.youtrack.bundledin") != null || (Boolean) PrimitiveAssociationSemantics.get(amd,
      "setupComplete", Boolean.class, null);
    // The user name and key are stored as blobs on the entity and read back as strings.
    username = PrimitiveAssociationSemantics.getBlobAsString(amd, "username");
    licenseKey = PrimitiveAssociationSemantics.getBlobAsString(amd, "license");
    // The entity stores the inverse flag, so hideLicenseExpirationWarning = false leaves the
    // warnings checkbox ticked.
    warnAboutLicenseExpiration = !((Boolean) PrimitiveAssociationSemantics.get(amd, "hideLicenseExpirationWarning", Boolean.class, null));

    // The tuple carries the user name in _0 and the key in _1.
    Tuples._2<String, String> freeLicense = CharismaLicenseChecker.getFreeLicense();
    freeUserName = freeLicense._0();
    freeLicenseKey = freeLicense._1();

    // the free pack license is required for the "switch to free" action
    if (isEmptyFreeLicenseKey(freeLicenseKey) || isEmptyFreeUserName(freeUserName)) {
      // The RuntimeException carries a localized message and propagates out of reset, and so out
      // of onEnter.
      throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "LicenseContent_TemplateController.Free_pack_license_is_invalid"));
    }
  }

  /**
   * Writes the current fields without validating or trimming them itself; the values are trimmed
   * only if check ran on this instance first.
   */
  public void save() {
    Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
    PrimitiveAssociationSemantics.setBlob(amd, "username", username);
    PrimitiveAssociationSemantics.setBlob(amd, "license", licenseKey);
    // The warnings flag is negated again on the way back, matching the inversion in reset.
    PrimitiveAssociationSemantics.set(amd, "hideLicenseExpirationWarning", !warnAboutLicenseExpiration, Boolean.class);
  }

  /**
   * Picks the agreement resource by build type, one text for EAP, beta or RC builds and another
   * for the rest. It reads the resource through this class's class loader, and an IOException is
   * rethrown unchecked.
   */
  private String getLicenseAgreement() {
    try {
      String licenseFile = ConfigurationUtil.isEapOrBetaOrRC() ? "licenses/license-jetbrains-eap.txt" : "licenses/license-jetbrains.txt";
      InputStream is = getClass().getClassLoader().getResourceAsStream(licenseFile);
      // The IOUtils.toString overload without a charset decodes with the platform default charset.
      return IOUtils.toString(is);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns false and queues a JavaScript highlight on the agreement checkbox while
   * licenseAccepted is false. Otherwise it returns true and queues nothing.
   */
  public boolean checkLicenseAcception() {
    if (!licenseAccepted) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(
            builderContext.getCurrentTemplateComponent(), "acceptLicenseAgreement"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "LicenseContent.You_have_to_accept_license_agreement_to_use_YouTrack")));
          builderContext.append("\");");

          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      return false;
    }
    return true;
  }

  /**
   * Builds the URI of the "Settings" template, with no query parameters. It opens a non-local
   * builder thread context for UrlUtil and closes it in finally, even when URI building throws.
   */
  public String getURL() {
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      return UrlUtil.getHtmlTemplateUri("Settings", "", new QueryParameter[0]);
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * True only when both the key and the user name equal the free-pack values. The comparison is
   * null-safe, so two nulls count as equal.
   */
  private boolean isFreeLicense() {
    return isSameLicenseKey(licenseKey, freeLicenseKey) && isSameUserName(username, freeUserName);
  }

  /**
   * An error counts as a user-name error when it equals either of two localized messages. A failed
   * lookup of the first is logged and then the second is tried.
   */
  private boolean isErrorAboutUser(String errorText) {
    try {
      String userAwareError = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
        "LicenseChecker.User_name_is_invalid");
      // An empty or null localized text is skipped, so an empty error string cannot match it by
      // accident.
      if (userAwareError != null && userAwareError.length() > 0 && userAwareError.equals(errorText)) {
        return true;
      }
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Not found localization for license error", e);
      }
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.license.error.username_not_set").equals(
      errorText);
  }

  /**
   * Null-safe trim shared by check: null stays null, and " a " becomes "a".
   */
  public static String trimUsername(final String this_) {
    return (this_ == null ? null : this_.trim());
  }

  public static String trimLicenseKey(final String this_) {
    return (this_ == null ? null : this_.trim());
  }

  /**
   * Null and "" count as empty, but "  " does not. Callers trim first, as check does.
   */
  public static boolean isEmptyUsername(final String this_) {
    return this_ == null || this_.length() == 0;
  }

  public static boolean isEmptyLicenseKey(final String this_) {
    return this_ == null || this_.length() == 0;
  }

  public static boolean isEmptyFreeUserName(final String this_) {
    return this_ == null || this_.length() == 0;
  }

  /**
   * The same null-or-empty test that reset applies to the free-pack key.
   */
  public static boolean isEmptyFreeLicenseKey(final String this_) {
    return this_ == null || this_.length() == 0;
  }

  /**
   * Null-safe equality: two nulls give true, exactly one null gives false, and otherwise equals
   * decides.
   */
  private static boolean isSameUserName(final Object first, final Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  private static boolean isSameLicenseKey(final Object first, final Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
