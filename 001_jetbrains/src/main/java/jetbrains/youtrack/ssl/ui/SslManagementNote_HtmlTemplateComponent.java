/*
 * Renders one informational paragraph for the SSL management page: a localized message whose
 * {documentation} placeholder is filled by a callback that writes a link to the help page. Each
 * constructor only forwards its controller, parent, template name and parameters to
 * TemplateComponent. The two constructors that take no name use "SslManagementNote" as the
 * template name. All output is appended to the shared TBuilderContext, so the paragraph appears
 * wherever the caller is currently rendering.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SslManagementNote_HtmlTemplateComponent extends TemplateComponent {

  public SslManagementNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SslManagementNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SslManagementNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SslManagementNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when no controller or parent is known, for example by a factory; the template name is
   * fixed to the component's own name.
   */
  public SslManagementNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SslManagementNote", templateParameters);
  }

  /**
   * Variant without parameters, used by the factory's no-argument create().
   */
  public SslManagementNote_HtmlTemplateComponent() {
    super(null, null, "SslManagementNote");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The paragraph is opened before the localized message so that the message and the link
    // written by the callback both end up inside it.
    builderContext.append("<p class=\"infoNote\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SslManagementNote.This_section_allows_you_to_manage_SSL_client_keys_and_trusted_certificates_A_client_key_is_used_to_identify_YouTrack_as_a_client_when_connecting_to_a_third-party_server_Adding_a_server_certificate_as_trusted_means_that_you_do_trust_the_server_that_possesses_a_respective_key_For_more_details_please_refer_to_the_{documentation}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      // Passed as the argument for the {documentation} placeholder. It writes into the same
      // builder, so the anchor is emitted at the placeholder's position in the translated
      // sentence, whatever word order the locale uses.
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The URL is the help base URL with the page name appended, HTML-escaped because it is
        // placed inside a quoted attribute.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "SSL+Key+Management"));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SslManagementNote.documentation", builderContext, new Object[0]);
        builderContext.append("</a>");
      }
    }});
    // Closed only after the localizer has written the whole message, including the callback's
    // anchor.
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
}
