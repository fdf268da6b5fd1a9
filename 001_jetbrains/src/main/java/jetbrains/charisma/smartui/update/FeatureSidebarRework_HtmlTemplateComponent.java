/*
 * Renders a fixed HTML announcement for the reworked sidebar: a right-floated image, localized
 * instruction paragraphs, a two-item list and a help link, all inside one new-feature div. The
 * constructors only forward a controller, parent, template name and parameter map to
 * TemplateComponent, and the factory in this package builds instances through them. renderTemplate
 * writes every tag straight into the caller's TBuilderContext. Its increaseIndent and
 * decreaseIndent calls are balanced, so the builder's indent level after rendering is the same as
 * before. All visible text comes from the "localizer" bean, which writes the message for each key
 * directly into the same builder.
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

public class FeatureSidebarRework_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested form with no action controller; the caller's template name is kept as given rather than
   * replaced by "FeatureSidebarRework".
   */
  public FeatureSidebarRework_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above but without a parameter map, so it calls the superclass's
   * three-argument constructor.
   */
  public FeatureSidebarRework_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form with an action controller and no parent component.
   */
  public FeatureSidebarRework_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureSidebarRework_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Fixes the template name to "FeatureSidebarRework" with neither controller nor parent; the
   * no-argument constructor below does the same without a parameter map.
   */
  public FeatureSidebarRework_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "FeatureSidebarRework", templateParameters);
  }

  public FeatureSidebarRework_HtmlTemplateComponent() {
    super(null, null, "FeatureSidebarRework");
  }

  /**
   * Emits the markup in document order. Most blocks open with appendIndent and end with
   * appendNewLine, and every increaseIndent is matched by a decreaseIndent before the closing tag
   * of the element that opened it.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"new-feature\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The image path is resolved to a classpath resource URI and passed through
    // HtmlStringUtil.html before going inside the quoted src attribute; the inline float lets the
    // paragraphs flow beside the image.
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/features/sidebar-rework.png", true)));
    builderContext.append("\"");
    builderContext.append(" style=\"float: right\"");
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework.Customize_the_sidebar_and_select_which_tags_and_saved_searches_will_be_shown_for_you", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework.Click_the_icon_next_to_a_tag_or_a_saved_search_to_open_the_context_menu", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework.Click_1", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._Show_tag/saved_search", builderContext, new Object[0]);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._1_to_pin_the_item_to_your_sidebar", builderContext, new Object[0]);
    // Closes the li indent; the decreaseIndent calls after the second item unwind the ul and then
    // the enclosing paragraph, in reverse order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework.Click_2", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._Hide_tag/saved_search", builderContext, new Object[0]);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._2_to_hide_the_item_in_the_list", builderContext, new Object[0]);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._Click_3", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<span class=\"bold\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._N_more", builderContext, new Object[0]);
    builderContext.append("</span>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework._3_to_expand_the_list_of_all_available_tags_or_saved_searches", builderContext, new Object[0]);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework.By_default_only_tags_and_saved_searches_created_by_you_or_shared_by_default_are_pinned", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The link target is the configured help base URL joined to a fixed page name by plain
    // concatenation, then passed through HtmlStringUtil.html for the href attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Customizing+Sidebar"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureSidebarRework.Learn_more", builderContext, new Object[0]);
    // The arrow entity follows the localized link text with no space between them.
    builderContext.append("&rarr;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Closes the indent opened after the outer div's start tag, returning the builder to its
    // starting level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
