/*
 * Writes a fixed HTML fragment announcing new features into the TBuilderContext passed to
 * renderTemplate: section titles, then feature blocks built from nested divs, paragraphs and one
 * image. Nothing written depends on rootMap or on the template parameters. The only computed text
 * is an image URI, which comes from a classpath resource and passes through HtmlStringUtil.html.
 * Each output line is written as appendIndent, append, appendNewLine. All 13 increaseIndent calls
 * are matched by 13 decreaseIndent calls, so the builder's depth ends where it began. The
 * constructors only forward to TemplateComponent, filling in null and the default name where an
 * argument is left out.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Instances come from YT51_HtmlTemplateFactory or from direct construction. The constructors
 * differ only in which of controller, parent, name and parameter map they pass on.
 */
public class YT51_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Passes a null action controller and keeps the caller's template name. The factory's
   * three-argument create goes through here, so a component made that way carries whatever name it
   * was given, not "YT51".
   */
  public YT51_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Like the constructor above but with no parameter map, which leaves the map to
   * TemplateComponent's own three-argument constructor.
   */
  public YT51_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Passes null as the parent component, so only the action controller links this component to its
   * context.
   */
  public YT51_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  /**
   * Forwards all four arguments unchanged; the other constructors are this call with nulls or a
   * fixed name filled in.
   */
  public YT51_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Controller and parent are both null, and the template name is fixed to "YT51".
   */
  public YT51_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "YT51", templateParameters);
  }
  /**
   * The factory's no-argument create uses this constructor, so it gets the "YT51" name and no
   * parameters.
   */
  public YT51_HtmlTemplateComponent() {
    super(null, null, "YT51");
  }
  
  /**
   * Ignores rootMap and writes the same markup on every call, so changing the page means editing
   * the string literals below. The depth the builder has on entry is the base for all the nesting
   * here.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // content belongs to YT51, write:
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature-title\">New Features for Everyone</div>");builderContext.appendNewLine();
    // The first feature block holds two column divs followed by an image. The image sits inside
    // the block but outside both columns, and the block closes at the "</div>" after the
    // decreaseIndent below.
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"new-feature-col1\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        // Each feature is a strong heading followed by a new-feature-p paragraph, written at one
        // indent deeper than its column div.
        builderContext.appendIndent();builderContext.append("<strong>Reach a Person by @username</strong>");builderContext.appendNewLine();
        // The copy is written already HTML-encoded, with apostrophes as &#39; and dashes as
        // &mdash;. New text must be encoded the same way, because only the image URIs pass through
        // HtmlStringUtil.html.
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Talk to your colleagues and clients &#39;in person:&#39; mention their @usernames in issues and comments. YouTrack now supports this common scenario, with auto-completion and link to the user profile to help you reach the right person. Plus, if the new default &#39;NotifyUser&#39; workflow is attached to the project, your addressee will be notified.</p>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"new-feature-col2\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<strong>Reply to Comment</strong>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Reply to a comment by clicking <span class=\"reply-icon font-icon icon-reply-comment\" style=\"margin-right: 0\"></span>: Original commenter @username is added automatically to your reply. Or, highlight a particular phrase in a comment, click <span class=\"reply-icon font-icon icon-reply-comment\" style=\"margin-right: 0\"></span>, and the selected text will be quoted in your reply before the commenter&#39;s @username. Reply automatically gets the original comment visibility settings.</p>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      // The img tag is spread over three appends, with no newline until the closing quote. This
      // keeps the URI between the quotes of src. An appendNewLine before the closing append would
      // put a line break and indent inside the attribute value.
      builderContext.appendIndent();builderContext.append("<img width=\"600\" height=\"228\" alt=\"\" src=\"");
      // The URI for "demo/user-suggest.png" is run through HtmlStringUtil.html before it goes into
      // the attribute. The literal text around it is already encoded and is not passed through any
      // function.
      builderContext.append(
        HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/user-suggest.png", true))
      );
      builderContext.append("\"/>");builderContext.appendNewLine();
    // Returns to the block's depth after the two columns and the image, ready for its closing tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    // The second block has the same two-column layout but no image.
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"new-feature-col1\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<strong>To Watch or Not to Watch</strong>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Take control of auto-watching settings: choose in your Profile whether to be added as an issue watcher only when it gets updated, or commented, or voted. By the way, that means you may choose to not auto-watch an issue at all, unless someone else adds you.</p>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"new-feature-col2\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<strong>Drag Attachments</strong>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Drag files to issues wherever you want to attach them: in the issues list, full issue screen, or Agile board. Plus, if you use Chrome, you can download attachments from YouTrack by dragging them to your desktop. Nice, huh?</p>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    // This block has one column: the heading and paragraph sit directly inside new-feature,
    // without col1 or col2 divs.
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<strong>Notification Digest for Issue Changes</strong>");builderContext.appendNewLine();
      // The paragraph body is split across three output lines around the dash entity. The browser
      // collapses the newlines and indents between them into single spaces, so "updated", the dash
      // and "not multiple" render with one space on each side.
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("Get a single notification when an issue is created or updated ");builderContext.appendNewLine();
        // The dash is on its own output line. The trailing space on the line before and the
        // leading space on the line after only add to the whitespace that collapses; they do not
        // double it.
        builderContext.appendIndent();builderContext.append("&mdash;");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append(" not multiple notifications for each type of issue change, like commented, re-assigned, updated, tagged, etc. Also, the digest scheme similarly optimizes notifications for changes in a cluster of duplicate issues. However, if your team had customized notification templates, then you&#39;ll be getting the old-style, per change-type, notifications. Just let you administrators know you want to switch to the new digest scheme.");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</p>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<strong>Right-to-left (RTL) Support</strong>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">YouTrack is now RTL languages-friendly. Its UI elements, all the issue fields, including summary, description, comments, and all drop-down lists support RTL.</p>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    // The ampersand in the title is written as &amp; because the string goes out unescaped.
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature-title\">Fresh Goodies for Project &amp; System Admins</div>");builderContext.appendNewLine();
    // The admin block's first column holds two features, each a heading plus paragraph; its second
    // column holds one.
    builderContext.appendIndent();builderContext.append("<div class=\"new-feature\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<div class=\"new-feature-col1\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<strong>Per-project notification templates</strong>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">");builderContext.appendNewLine();
        builderContext.increaseIndent();
          // Same split as the earlier digest paragraph: "project ", the dash and "now you can do
          // it!" render as "project — now you can do it!", because the line break and indent
          // between them collapse to spaces.
          builderContext.appendIndent();builderContext.append("Whether your project needs multi-language notifications, uniquely styled notifications, or even if you need to change just a couple of words in the default templates for your project ");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("&mdash;");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("now you can do it!");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</p>");builderContext.appendNewLine();
        // The second feature in the first column follows the closed paragraph, still at column
        // depth, before the column div closes.
        builderContext.appendIndent();builderContext.append("<strong>Workflow Code Preview in Browser</strong>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Click the workflow name to view its source code in your browser &mdash; no need to run workflow editor!</p>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<div class=\"new-feature-col2\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<strong>Archive Projects</strong>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<p class=\"new-feature-p\">Archive obsolete projects to keep your tracker clean and organized, with no risk of losing your data. Just like deleted projects, archived ones are excluded from the projects list, agile boards, search results and auto-completion. Of course, you can get these projects back any time you need them again.</p>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    // This closes the admin block, and the depth is now back to its value on entry. The more-link
    // after it is written at that outer level.
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    // Inside the href, each & of the query string is written as &amp;, as HTML requires in
    // attribute values. The browser turns them back into & before following the link.
    builderContext.appendIndent();builderContext.append("<p class=\"new-feature-more\">Watch <a href=\"https://www.youtube.com/watch?v=WO3ODKMdeaA&amp;feature=youtu.be&amp;utm_source=YouTrack_5.1&amp;utm_medium=Baloon&amp;utm_content=Demo&amp;utm_campaign=YouTrack\">What&#39;s New</a> demo.</p>");builderContext.appendNewLine();
  }
  
}
