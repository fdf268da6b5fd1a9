/*
 * Renders the "DashboardLink" template: a div of class "new-feature" holding a bold localized
 * heading and a localized paragraph. The constructors pass the action controller, parent, template
 * name and parameters on to TemplateComponent, and they use null when a caller omits the
 * controller or the parent. The constructors that take no name fix the template name to
 * "DashboardLink".
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class DashboardLink_HtmlTemplateComponent extends TemplateComponent {
  public DashboardLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DashboardLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DashboardLink_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DashboardLink_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone component with no controller or parent, under the fixed template name.
   */
  public DashboardLink_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DashboardLink", templateParameters);
  }

  public DashboardLink_HtmlTemplateComponent() {
    super(null, null, "DashboardLink");
  }

  /**
   * Writes through builderContext alone and ignores rootMap, so the output never varies with
   * parameters.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent must be matched by the decreaseIndent before the closing div, or later
    // output stays indented.
    builderContext.increaseIndent();
    {

      builderContext.appendIndent();
      builderContext.append("<strong>");
      // The localizer appends the message for this key directly into builderContext rather than
      // returning a string.
      Localizer.class.cast(((Object) ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("DashboardLink.Looking_for_your_dashboard", builderContext);
      builderContext.append("</strong>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<p>");
      Localizer.class.cast(((Object) ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("DashboardLink.Just_click_the_YouTrack_logo", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
