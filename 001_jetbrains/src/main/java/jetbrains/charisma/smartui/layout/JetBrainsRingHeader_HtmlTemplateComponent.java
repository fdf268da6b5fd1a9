/*
 * Emits the ring header block for a page, but only when ConfigurationUtil.showRingStripe() is
 * true; otherwise renderTemplate writes nothing. When enabled, it first writes a script tag that
 * loads the JavaScript URL held by the ringHeaderConfig bean. It then writes the header markup
 * produced by RingHeaderTemplate. Every constructor only forwards to TemplateComponent, and none
 * of them holds any state of its own.
 */
package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.RingHeaderConfig;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.common.ui.RingHeaderTemplate;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class JetBrainsRingHeader_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments to TemplateComponent unchanged and uses null for
   * whichever of the action controller or parent it is not given.
   */
  public JetBrainsRingHeader_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JetBrainsRingHeader_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JetBrainsRingHeader_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JetBrainsRingHeader_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name bind to the name "JetBrainsRingHeader".
   */
  public JetBrainsRingHeader_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "JetBrainsRingHeader", templateParameters);
  }

  public JetBrainsRingHeader_HtmlTemplateComponent() {
    super(null, null, "JetBrainsRingHeader");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (ConfigurationUtil.showRingStripe()) {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\" src=\"");
      // The URL is escaped with HtmlStringUtil.html because it is written inside the double-quoted
      // src attribute.
      builderContext.append(HtmlStringUtil.html(((RingHeaderConfig) ServiceLocator.getBean("ringHeaderConfig")).getJsUrl()));
      builderContext.append("\">");
      builderContext.append("</script>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The header markup is appended without escaping, as the string that RingHeaderTemplate
      // renders from a default RingHeaderBuilder.
      builderContext.append(RingHeaderTemplate.build(RingHeaderTemplate.RingHeaderBuilder.create()).renderToString());
      builderContext.appendNewLine();
    }
  }
}
