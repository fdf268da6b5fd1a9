/*
 * Renders a fixed announcement about viewing only linked issues that have comments or attachments.
 * The output is a localized paragraph, a screenshot loaded from the classpath, and a "Learn more"
 * help link inside a nested div. The constructors forward controller, parent, name and parameters
 * to TemplateComponent; the map-only and no-argument forms fix the template name to
 * "LinkedIssuesHas". renderTemplate appends all markup to the caller's TBuilderContext and leaves
 * its indent level as it found it.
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

public class LinkedIssuesHas_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested form with a parent and no controller; the given template name is kept.
   */
  public LinkedIssuesHas_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "LinkedIssuesHas", templateParameters);
  }

  public LinkedIssuesHas_HtmlTemplateComponent() {
    super(null, null, "LinkedIssuesHas");
  }

  /**
   * Indent levels open for the outer div, the new-feature-more div and the anchor, and close in
   * reverse order: anchor, inner div, outer div.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The paragraph tags and the localized message share one output line, with no indent change
    // between them.
    builderContext.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkedIssuesHas.Now_you_can_view_only_those_linked_issues_which_have_either_comments_or_attachments_in_a_snap_just_click_related_link_right_in_the_Linked_issues_tab", builderContext, new Object[0]);
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // The screenshot has no float or inline style, so it is laid out in normal flow below the
    // paragraph.
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/features/has-links.png", true)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature-more\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Joins the configured help base URL to a fixed page name and passes the result through
    // HtmlStringUtil.html before it goes into href.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Linking+Issues"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkedIssuesHas.Learn_more", builderContext, new Object[0]);
    // The leading space separates the arrow entity from the localized link text.
    builderContext.append(" &rarr;");
    builderContext.appendNewLine();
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
