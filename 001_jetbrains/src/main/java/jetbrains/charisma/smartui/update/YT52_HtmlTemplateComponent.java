/*
 * Writes a fixed HTML fragment of feature notes into the TBuilderContext passed to renderTemplate,
 * regardless of rootMap or the template parameters. All features sit in one new-feature div. Each
 * feature is a title paragraph and a text paragraph, some followed by images whose URIs are
 * classpath resources passed through HtmlStringUtil.html. Lines are written as appendIndent,
 * append, appendNewLine, with four increaseIndent calls matched by four decreaseIndent calls.
 * After the div, a more-link and blank lines close the output. The constructors only forward to
 * TemplateComponent, with null and the default name filled in where an argument is left out.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class YT52_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Passes a null controller and keeps the caller's template name, which the factory's
   * three-argument create relies on.
   */
  public YT52_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public YT52_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public YT52_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public YT52_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Both controller and parent are null, and the name is fixed to "YT52".
   */
  public YT52_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "YT52", templateParameters);
  }
  /**
   * Used by the factory's no-argument create; no parameter map is given.
   */
  public YT52_HtmlTemplateComponent() {
    super(null, null, "YT52");
  }
  
  /**
   * rootMap is not read. Every call emits the same markup, relative to the builder's depth on
   * entry.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // content belongs to YT52, write:
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      // The quotation marks around the title words are written as &quot; entities; the literals
      // are already HTML-encoded.
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-title\">&quot;Work item&quot; type</p>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("Specify the type of work that&#39;s been done when you add a work item. This allows you to track the time spent on different kinds of activities inside a single issue in the Time Report, such as: development, testing, documentation, etc. You can specify your own work types globally in system Settings ");builderContext.appendNewLine();
        // Each arrow entity sits on its own output line, and the line breaks and indents around it
        // collapse to spaces. For example, "Settings ", the arrow, and "Time Tracking or..."
        // render as "Settings → Time Tracking or...".
        builderContext.appendIndent();builderContext.append("&rarr;");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("Time Tracking or per project in Settings ");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("&rarr;");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append(" ProjectName ");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("&rarr;");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append(" Time Tracking. Adding a work item type is supported via commands as well, for example, add work development 4h.");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</p>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p>");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<span class=\"new-feature__img-title\">Specify work item type</span>");builderContext.appendNewLine();
        // As with each image here, the tag stays on one output line: the newline comes only after
        // the closing quote of src, so the URI stays inside the attribute.
        builderContext.appendIndent();builderContext.append("<img data-index=\"0\" width=\"600\" height=\"430\" src=\"");
        builderContext.append(
          HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/work_type.png", true))
        );
        builderContext.append("\"/>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</p>");builderContext.appendNewLine();
      // Appending an empty string still writes the indent and a newline. The result is a blank
      // line in the HTML source, which the browser ignores between block elements.
      builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p>");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<span class=\"new-feature__img-title\">Time report grouped by work type</span>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<img data-index=\"0\" width=\"600\" height=\"430\" src=\"");
        // Same pattern as the first image, for the "demo/work_type-report.png" resource.
        builderContext.append(
          HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/work_type-report.png", true))
        );
        builderContext.append("\"/>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</p>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-title\">Enhanced helpdesk support: multiple To and CC recipients</p>");builderContext.appendNewLine();
      // The inline link opens in a new window because of target="_blank"; it is part of the
      // literal and is not encoded further.
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Carry on a conversation with several customers added to the support email thread via YouTrack email notifications &mdash; without creating user accounts for them. To become even more functional as a helpdesk, YouTrack now allows sending notifications to multiple unregistered recipients specified in the To or CC field of the email sent to your support. <a target=\"_blank\" href=\"http://blog.vendor.example/youtrack/2014/04/helpdeskers-support-multiple-customers-via-a-single-youtrack-thread/\">Read the blog post for more details and instructions</a>.</p>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-title\">Custom date format</p>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Now you can choose the date representation format globally in the system Settings or per User in your User Profile. You may include time, make your date follow the MM/DD/YYYY format, use a short date with or without time, or use a medium or long date format. The user&#39;s setting, however, will overwrite the global format.</p>");builderContext.appendNewLine();
      // This image is written directly at feature depth, not wrapped in a paragraph with a caption
      // span like the two above.
      builderContext.appendIndent();builderContext.append("<img data-index=\"0\" width=\"353\" height=\"314\" src=\"");
      builderContext.append(
        HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/date_format.png", true))
      );
      builderContext.append("\"/>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-title\">Epic as a default issue type</p>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">We&#39;ve made Epic a default issue type, to let you practice better Agile out of the box. For more details read the full story: <a target=\"_blank\" href=\"http://blog.vendor.example/youtrack/2014/03/multi-level-agile-boards-or-how-we-support-epics/\">Multi-Level Agile Boards, or How We Support Epics</a>.</p>");builderContext.appendNewLine();
    // The depth returns to its entry value before the wrapping div closes.
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    // The more-link sits outside the new-feature div, after the depth has returned to the outer
    // level. Its query string uses &amp; because it is inside an attribute.
    builderContext.appendIndent();builderContext.append("<p class=\"new-feature-more\">Watch <a target=\"_blank\" href=\"http://www.youtube.com/watch?v=oy8f1DXWMaw&amp;utm_source=YouTrack_5.2&amp;utm_medium=Baloon&amp;utm_content=Demo&amp;utm_campaign=YouTrack\">What&#39;s New</a> demo.</p>");builderContext.appendNewLine();
    // The two empty appends end the output with two lines holding only the entry indent.
    builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");builderContext.appendNewLine();
  }
  
}
