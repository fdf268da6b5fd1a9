/*
 * Renders one new-feature announcement block about related changes in comments. It holds a bold
 * heading, a descriptive paragraph, an image loaded from a classpath resource, and a learn-more
 * link into the help pages. Text comes from the localizer bean by key and is written between
 * literal tags. Both URLs pass through HtmlStringUtil.html before being placed in attributes. The
 * indent is raised after each block's opening tag and lowered before its closing tag.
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
import webr.framework.url.UrlUtil;

public class FeatureRelatedChanges_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form with a null action controller; the factory's three-argument create uses it.
   */
  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form under the fixed name "FeatureRelatedChanges", with null controller and parent.
   */
  public FeatureRelatedChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureRelatedChanges", templateParameters);
  }

  public FeatureRelatedChanges_HtmlTemplateComponent() {
    super(null, null, "FeatureRelatedChanges");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<strong>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureRelatedChanges.Related_changes_in_comments", builderContext, new Object[0]);
      builderContext.append("</strong>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureRelatedChanges.All_issue_changes_related_to_a_comment_are_shown_now_along_with_the_comment", builderContext, new Object[0]);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The image URI is resolved from a classpath path and escaped before going into the quoted
      // src attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/features/related-changes.png", true)));
      builderContext.append("\"");
      // The img tag closes itself, so it takes no indent level of its own.
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"new-feature-more\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The help page name is appended to the base help URL, then escaped for the href
        // attribute.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Commenting+Issues"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureRelatedChanges.Learn_more", builderContext, new Object[0]);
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
    // Returns the indent to the level it had before the outer div opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
