/*
 * Writes a localized sentence saying a key will be used for authentication, with a nested
 * localized phrase linking to the SslManagement page. Message parts are supplied as closures. The
 * outer message receives one that writes a paragraph, and the paragraph's message receives one
 * that writes the link; each writes into the builder it is handed.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class SslKeySelectDescription_HtmlTemplateComponent extends TemplateComponent {

  /**
   * As in the other template components, the constructors only vary what they pass to the
   * superclass. The map-only and no-argument forms use the path "SslKeySelectDescription".
   */
  public SslKeySelectDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templatePath, Map<String, Object> params) {
    super(null, parentTemplateComponent, templatePath, params);
  }

  public SslKeySelectDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String containerId) {
    super(null, parentTemplateComponent, containerId);
  }

  public SslKeySelectDescription_HtmlTemplateComponent(TemplateActionController controller, String templatePath, Map<String, Object> params) {
    super(controller, null, templatePath, params);
  }

  public SslKeySelectDescription_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templatePath, Map<String, Object> params) {
    super(controller, parentTemplateComponent, templatePath, params);
  }

  public SslKeySelectDescription_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SslKeySelectDescription", params);
  }

  public SslKeySelectDescription_HtmlTemplateComponent() {
    super(null, null, "SslKeySelectDescription");
  }

  @Override
  protected void renderTemplate(Map<String, Object> $params, TBuilderContext $tb) {
    $tb.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SslKeySelectDescription.The_key_will_be_used_for_authentication_{key_management_is_available_here}", $tb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      // Writes the outer message's argument: a paragraph wrapping the inner localized phrase,
      // whose own argument is the link closure below.
      public void invoke(TBuilderContext $tb) {
        $tb.append("<p");
        $tb.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SslKeySelectDescription._key_management_is_available_{here}", $tb, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext $tb) {
              $tb.append("<a");
              $tb.append(" href=\"");
              // The link target is the template URI for SslManagement, with an empty second
              // argument and no query parameters, HTML-escaped for the href attribute.
              $tb.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("SslManagement", "", new QueryParameter[0])));
              $tb.append("\">");
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SslKeySelectDescription.here", $tb, new Object[]{});
              $tb.append("</a>");
            }
          }
        });
        $tb.append("</p>");
      }
    }});
    $tb.appendNewLine();
  }
}
