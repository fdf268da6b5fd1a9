/*
 * Renders and edits the user-access part of an admin settings page: the guest account checkbox,
 * the self-registration checkbox and, while registration is on, the captcha switch and its two
 * keys. The six private fields hold the form state. reset(), called from onEnter(), loads them
 * from the license flags, the guest user, the "applicationMetaData" entity and the captcha config
 * entity. renderTemplate() writes the HTML and binds each input to a field through a
 * ValuePopulator that copies the submitted value back. save() writes the registration flag and the
 * captcha settings back to the entities. Two click handlers re-render the component so that
 * sections which depend on the checkboxes appear or disappear.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Users_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the guest user exists and is not banned, as computed by isGuestEnabled() in reset().
   * It drives the guest checkbox and the "manage guest permissions" link, and other code can also
   * read or change it through the static accessors at the bottom of the class.
   */
  private boolean guestEnabled;

  /**
   * The inverse of the stored "disableNewUsersRegistration" flag. While it is false,
   * renderTemplate() skips the whole captcha section and save() stores captcha as disabled.
   */
  private boolean newUserRegistrationEnabled;
  /**
   * Copied from the license flag BAN_GUEST_FORBIDDEN in reset(). When true, the guest checkbox
   * gets a disabled attribute, its label gets the "disabled" class and an explanatory note is
   * shown.
   */
  private boolean banGuestForbidden;
  /**
   * Mirrors the captcha config's "enabled" property. The public and private key inputs are
   * rendered only while this field and newUserRegistrationEnabled are both true.
   */
  private boolean enableCaptcha;
  /**
   * The captcha public key, loaded from and saved to the captcha config entity's "publicKey"
   * property.
   */
  private String publicKey;
  /**
   * The captcha private key, loaded from and saved to the captcha config entity's "privateKey"
   * property.
   */
  private String privateKey;

  /**
   * Nested use under a parent component, with no action controller and with explicit template
   * parameters.
   */
  public Users_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Users_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller, with no parent component.
   */
  public Users_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Users_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone use under the fixed template name "Users", with no controller and no parent.
   */
  public Users_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Users", templateParameters);
  }

  /**
   * Same as the constructor above, without template parameters.
   */
  public Users_HtmlTemplateComponent() {
    super(null, null, "Users");
  }

  @Override
  protected void initEventHandlers() {
    // Clicking the captcha checkbox only re-renders the component. The key inputs are emitted only
    // inside the enableCaptcha branch of renderTemplate(), so the refresh is what shows or hides
    // them.
    addEventHandler(new TemplateEventHandler(getWidget("enableCaptcha").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Users_HtmlTemplateComponent.this, HtmlTemplate.refresh(Users_HtmlTemplateComponent.this));
        return;
      }
    }));
    // Clicking the registration checkbox re-renders the component. When the field reads false at
    // that point, enableCaptcha is cleared first, so a later re-enable of registration shows the
    // captcha checkbox unticked instead of restoring the old value.
    addEventHandler(new TemplateEventHandler(getWidget("enableRegistration").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!newUserRegistrationEnabled) {
          enableCaptcha = false;
        }
        Widget.addCommandResponseSafe(Users_HtmlTemplateComponent.this, HtmlTemplate.refresh(Users_HtmlTemplateComponent.this));
        return;
      }
    }));

  }

  /**
   * Chainable setter for guestEnabled that returns this; it does not touch any stored user.
   */
  public Users_HtmlTemplateComponent append$GuestEnabled(boolean guestEnabled) {
    this.guestEnabled = guestEnabled;
    return this;
  }

  /**
   * Reloads every field from stored state each time the component is entered, so edits that were
   * never saved do not survive re-entry.
   */
  protected void onEnter() {
    reset();
  }

  /**
   * Emits the markup into builderContext, using appendIndent, increaseIndent and decreaseIndent so
   * that the nesting of the output matches the element nesting. Every increaseIndent has a
   * matching decreaseIndent before the closing tag, so any new element must keep that pairing.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" parameter and defaults to the full labeled input name for
    // "users". It is registered as the refresh element id, which is the element the click
    // handlers' HtmlTemplate.refresh calls re-render.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("users"));
    setRefreshElementId(id);
    // When the framework renders the component hidden for this id, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The outer div carries the ref path ("cn") and the checked, HTML-escaped id, so that this
    // element can be located on refresh.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("users"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("users"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A wrapper div and a fieldset hold a title label followed by one data div that contains every
    // setting pair.
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The title label uses the same cn/id pattern as inputs under the name "nullLabel", and its
    // text is the localized "Users.Users" message.
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"admin-settings-title\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Users", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-data\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Everything about captcha is emitted only while registration is enabled. With registration
    // off, neither the captcha checkbox nor the key inputs appear in the HTML.
    if (newUserRegistrationEnabled) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name is the component-qualified name for "enableCaptcha" as ParameterUtil
      // resolves it, HTML-escaped, so that the submitted value maps back to this input.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCaptcha"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableCaptcha"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCaptcha"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The current enableCaptcha of the rendering component is wrapped in a BoundValue together
      // with a populator that stores a submitted boolean back into that field. The value that
      // registerInputValue returns, given the posted parameter string, is turned into a boolean by
      // InputUtil.toBoolean and decides whether "checked" is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Users_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).enableCaptcha, new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> __bv = _bv;
          ((Users_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).enableCaptcha = (Boolean) __bv.getParameterValue(Boolean.TYPE);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCaptcha"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableCaptchaLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCaptchaLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute resolves the "id" parameter for the "enableCaptcha" name, so
      // that clicking the label targets that checkbox.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableCaptcha")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Captcha", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Enable_captcha_on_user_registration_page", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The key inputs appear only when captcha is on as well as registration. Both pairs carry
      // the jt-fieldset-required class.
      if (enableCaptcha) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("publicKeyLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("publicKeyLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // This label points at the public key input through the same id lookup that is used for
        // the input below.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("publicKey")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Public_Key", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("publicKey"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("publicKey"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("publicKey"))));
        builderContext.append("\"");
        // A plain text input is used for the public key, so its value is visible in the page.
        builderContext.append(" class=\"jt-input ring-input admin-settings-text-wide\"");
        builderContext.append(" type=\"text\" value=\"");
        // The value attribute is the HTML-escaped result of registering publicKey. The populator
        // stores the submitted string into the field of the component returned by
        // getCurrentTemplateComponent(), which is cast to this class.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Users_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).publicKey, new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = _bv;
            ((Users_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).publicKey = (String) __bv.getParameterValue(java.lang.String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("publicKey"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The description message has two placeholders, each filled by a callback that writes into
        // the same builder. The first callback emits a link labelled by "Users.ReCaptcha" and the
        // second emits a link labelled by "Users.here".
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Please_obtain_{ReCaptcha}_keys_for_your_domain_{here}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("https://www.google.com/recaptcha"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.ReCaptcha", builderContext);
            builderContext.append("</a>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("https://www.google.com/recaptcha/admin/create"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.here", builderContext);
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
        builderContext.appendIndent();
        // The private key pair mirrors the public key pair: a required label, then a wide text
        // input, but with no description div.
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("privateKeyLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("privateKeyLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // This for attribute points at the private key input's resolved id.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("privateKey")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Private_Key", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("privateKey"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("privateKey"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("privateKey"))));
        builderContext.append("\"");
        // Like the public key, the private key is rendered as type="text", not as a password
        // field.
        builderContext.append(" class=\"jt-input ring-input admin-settings-text-wide\"");
        builderContext.append(" type=\"text\" value=\"");
        // Registers privateKey the same way as publicKey: the current value is escaped into the
        // value attribute, and the populator writes the submitted string back into the field.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Users_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).privateKey, new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            BoundValue<String> __bv = _bv;
            ((Users_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).privateKey = (String) __bv.getParameterValue(java.lang.String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("privateKey"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // The guest pair is always rendered, whatever the registration and captcha settings are.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableGuest"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"))));
    builderContext.append("\"");
    // When the license forbids banning the guest, the checkbox is emitted with disabled="true", so
    // the user cannot change it in the page.
    if (banGuestForbidden) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Unlike the captcha inputs, this binding reads and writes guestEnabled on the enclosing
    // instance directly, without going through getCurrentTemplateComponent().
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(guestEnabled, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = _bv;
        Users_HtmlTemplateComponent.this.guestEnabled = (Boolean) __bv.getParameterValue(Boolean.TYPE);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableGuestLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuestLabel"))));
    builderContext.append("\"");
    // The class attribute is always written. It is "disabled" when banning the guest is forbidden
    // and empty otherwise, which gives class="".
    builderContext.append(" class=\"");
    if (banGuestForbidden) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableGuest")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Guest_account", builderContext);
    builderContext.appendIndent();
    // Appending an empty string between an indent and a newline leaves an indented blank line
    // after the localized label text.
    builderContext.append("");
    builderContext.appendNewLine();
    // The "manage guest permissions" link appears only when setup is complete and guestEnabled is
    // true. Both values are read at render time, so the link follows the field, including a value
    // set through the static setter.
    if (((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "setupComplete", Boolean.class, null)) && guestEnabled) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link targets the "EditUser" template with a "login" query parameter of "guest",
      // converted through the "typeConvertManager" bean.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", "guest", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Manage_guest_permissions", builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Allows_anonymous_access_By_default_guest_user_has_read-only_permissions", builderContext);
    // When banning the guest is forbidden, an infoNote div inside the description explains the
    // Free plan limitation.
    if (banGuestForbidden) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"infoNote\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Guest_account_cannot_be_banned_due_to_the_Free_plan_limitation_which_allows_No_Private_projects", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // An indented blank line separates the guest pair from the registration pair.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The registration pair follows the same checkbox, label and description layout as the captcha
    // checkbox. Its click handler is the one that clears enableCaptcha.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistration"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Binds newUserRegistrationEnabled on the enclosing instance. The submitted value, written
    // back by the populator, is what save() later inverts into "disableNewUsersRegistration".
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(newUserRegistrationEnabled, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = _bv;
        Users_HtmlTemplateComponent.this.newUserRegistrationEnabled = (Boolean) __bv.getParameterValue(Boolean.TYPE);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableRegistrationLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistrationLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableRegistration")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.User_Registration", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Users.Enable_user_registration_via_registration_page", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the open elements in reverse order, the data div, then the fieldset, the wrapper div
    // and the outer component div, each with its own decreaseIndent.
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
  }

  /**
   * Loads every field from stored state. For example, a stored disableNewUsersRegistration of true
   * yields newUserRegistrationEnabled false, and the next render then leaves out the captcha
   * section entirely. guestEnabled is derived from the guest user rather than from a stored flag.
   */
  public void reset() {
    banGuestForbidden = CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN);
    guestEnabled = isGuestEnabled();
    // The stored flag records that registration is disabled, so it is negated here and negated
    // again in save().
    newUserRegistrationEnabled = !((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "disableNewUsersRegistration", Boolean.class, null));
    // The captcha config entity is fetched once and then read for all three captcha properties.
    final Entity cfg = ((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getConfig();
    enableCaptcha = (Boolean) PrimitiveAssociationSemantics.get(cfg, "enabled", Boolean.class, null);
    publicKey = (String) PrimitiveAssociationSemantics.get(cfg, "publicKey", String.class, null);
    privateKey = (String) PrimitiveAssociationSemantics.get(cfg, "privateKey", String.class, null);
  }

  /**
   * Writes the form state back. For example, registration off with enableCaptcha still true stores
   * disableNewUsersRegistration true and captcha "enabled" false. Registration on with
   * enableCaptcha true stores false and true. guestEnabled and banGuestForbidden are not written
   * here.
   */
  public void save() {
    PrimitiveAssociationSemantics.set(((Entity) ServiceLocator.getBean("applicationMetaData")), "disableNewUsersRegistration", !newUserRegistrationEnabled, Boolean.class);

    final Entity cfg = ((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getConfig();
    // Captcha can be stored as enabled only together with registration, whatever enableCaptcha
    // holds.
    if (!newUserRegistrationEnabled) {
      PrimitiveAssociationSemantics.set(cfg, "enabled", false, Boolean.class);
    } else {
      PrimitiveAssociationSemantics.set(cfg, "enabled", enableCaptcha, Boolean.class);
    }
    // Both keys are written whether or not captcha ends up enabled, so their values stay in the
    // config while captcha is off.
    PrimitiveAssociationSemantics.set(cfg, "publicKey", publicKey, String.class);
    PrimitiveAssociationSemantics.set(cfg, "privateKey", privateKey, String.class);
  }

  /**
   * A missing guest user (checkGuest returns null) counts as disabled. Otherwise the guest counts
   * as enabled unless the User persistent class reports it as banned.
   */
  private boolean isGuestEnabled() {
    final Entity checkedGuest = ((UserService) ServiceLocator.getBean("userService")).checkGuest();
    return EntityOperations.equals(checkedGuest, null) ? false : !((UserImpl) DnqUtils.getPersistentClassInstance(checkedGuest, "User")).isBanned(checkedGuest);
  }

  /**
   * Null-tolerant read: a null instance yields false instead of throwing.
   */
  public static boolean get$GuestEnabled(Users_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.guestEnabled;
    }
    return false;
  }

  /**
   * Null-tolerant write that returns the value it stored. With a null instance nothing is stored
   * and false is returned, so a false result does not tell the caller whether the write happened.
   */
  public static boolean set$GuestEnabled(Users_HtmlTemplateComponent instance, boolean guestEnabled) {
    if (instance != null) {
      instance.guestEnabled = guestEnabled;
      return guestEnabled;
    }
    return false;
  }
}
