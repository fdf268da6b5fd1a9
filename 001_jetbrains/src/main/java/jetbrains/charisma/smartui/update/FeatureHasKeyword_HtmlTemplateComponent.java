/*
 * Renders one new-feature announcement block: a bold heading, a paragraph of explanatory text
 * followed by a bold example span, and a learn-more link into the help pages. Text comes from the
 * localizer bean by key and is written straight into the builder between literal tags. The link
 * target is the application's help base URL joined to a fixed page name. Indent levels are raised
 * after each opening tag and lowered before its closing tag, so they end where they began.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FeatureHasKeyword_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form with a null action controller; the factory's three-argument create uses it.
   */
  public FeatureHasKeyword_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form under the fixed name "FeatureHasKeyword", with null controller and parent.
   */
  public FeatureHasKeyword_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureHasKeyword", templateParameters);
  }

  public FeatureHasKeyword_HtmlTemplateComponent() {
    super(null, null, "FeatureHasKeyword");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The opening tag is built in three appends; the output equals one literal holding the class
    // attribute.
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<strong>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureHasKeyword.New_search_keyword_has", builderContext, new Object[0]);
      builderContext.append("</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      // Unlike the heading, the paragraph's content goes on its own lines, one indent level
      // deeper.
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureHasKeyword.To_search_for_issues_that_have_comments_attachments_links_votes_star_or_have_a_particular_field_use_the_has_keyword", builderContext, new Object[0]);
        // No indent is appended before the preceding message, so that text starts at the beginning
        // of its line; this indent then falls between the text and the span on the same line.
        builderContext.appendIndent();
        builderContext.append("<span class=\"bold\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureHasKeyword._has_comments_attachments_star", builderContext, new Object[0]);
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"new-feature-more\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The joined URL passes through HtmlStringUtil.html before it is placed inside the
        // double-quoted href.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Search+and+Command+Attributes"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureHasKeyword.Learn_more", builderContext, new Object[0]);
          // The arrow entity follows the link text inside the anchor.
          builderContext.append("&rarr;");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Restores the indent level raised after the outer div opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
