/*
 * Renders a fixed HTML notice block made of three localized messages and a help link. The
 * constructors forward to TemplateComponent, passing null for a missing action controller or
 * parent. renderTemplate then writes the markup tag by tag through the TBuilderContext, and each
 * increaseIndent is matched by a decreaseIndent so nested tags line up.
 */
package jetbrains.charisma.customfields.plugin;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FeatureSingleToAsteriskRef_HtmlTemplateComponent extends TemplateComponent {

  public FeatureSingleToAsteriskRef_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureSingleToAsteriskRef_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureSingleToAsteriskRef_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureSingleToAsteriskRef_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors are used without a parent or controller, so they name the template
   * FeatureSingleToAsteriskRef themselves instead of taking a name.
   */
  public FeatureSingleToAsteriskRef_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureSingleToAsteriskRef", templateParameters);
  }

  public FeatureSingleToAsteriskRef_HtmlTemplateComponent() {
    super(null, null, "FeatureSingleToAsteriskRef");
  }

  /**
   * The output is an outer div.new-feature holding a strong heading, a paragraph and a nested
   * div.new-feature-more that wraps the link. rootMap is never read, so the output does not vary
   * with parameters.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"new-feature\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<strong>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSingleToAsteriskRef.Want_to_set_multiple_assignees", builderContext, new Object[0]);
      builderContext.append("</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSingleToAsteriskRef.Now_you_can_convert_custom_field_type_from_single_into_the_multi_value", builderContext, new Object[0]);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"new-feature-more\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The link target is the configured help base URL followed by a fixed page name. It is
      // passed through HtmlStringUtil.html so it can sit inside the double-quoted href attribute.
      builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Converting+Issue+Field+Types"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSingleToAsteriskRef.Learn_more", builderContext, new Object[0]);
      // The arrow entity is appended raw right after the localized link text.
      builderContext.append("&rarr;");
      builderContext.appendNewLine();
      // These three decreaseIndent calls undo the three increaseIndent calls above, closing the a,
      // the inner div and the outer div in that order. The builder therefore ends at the indent it
      // started with.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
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
  }
}
