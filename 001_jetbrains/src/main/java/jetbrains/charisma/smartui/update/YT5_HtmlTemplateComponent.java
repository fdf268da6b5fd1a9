/*
 * Renders a fixed what's-new HTML fragment: an image carousel with four toggle buttons, followed
 * by several sections of static feature text. The constructors only forward a controller, parent,
 * template name and parameters to TemplateComponent, and renderTemplate writes everything into the
 * TBuilderContext it receives without reading rootMap. Three kinds of value are computed at render
 * time: image URIs resolved from the classpath, a help link built from YouTrackInit.helpBaseUrl,
 * and a localized link label fetched through ServiceLocator. A small jQuery script that switches
 * the visible image is written between startContentBlock and endContentBlock under the
 * __JAVASCRIPT_CONTENT__ key rather than inline with the markup.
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

public class YT5_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Parent-based constructor that passes a null action controller, so the component is attached to
   * a parent rather than a controller; YT5_HtmlTemplateFactory.create(parent, name, params) uses
   * this one, and the template name is whatever the caller passes.
   */
  public YT5_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters){
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above but without a parameter map; the template name again comes from
   * the caller.
   */
  public YT5_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName){
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Controller-based constructor: the parent is null, so the component hangs off the given action
   * controller instead of another template.
   */
  public YT5_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters){
    super(templateActionController, null, templateName, templateParameters);
  }

  public YT5_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters){
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors fix the template name to "YT5" and pass null for both controller and parent;
   * the no-argument form below is the one YT5_HtmlTemplateFactory.create() calls.
   */
  public YT5_HtmlTemplateComponent(Map<String, Object> templateParameters){
    super(null, null, "YT5", templateParameters);
  }

  public YT5_HtmlTemplateComponent(){
    super(null, null, "YT5");
  }

  /**
   * Output is written strictly in call order. Static strings already contain HTML entities (&#39;,
   * &quot;, &rarr;) and are appended verbatim, so new text must be written pre-escaped. Only
   * computed values go through HtmlStringUtil.html. Every increaseIndent has a matching
   * decreaseIndent, so the indent level is back where it started when the method returns.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext __tb_context) {
    // Opens the outer new-feature div, which stays open through every later section and is closed
    // only by the final </div>; the increaseIndent right after it is balanced by the last
    // decreaseIndent.
    __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature\">"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      // The align-center div holds the carousel images and buttons; its closing tag is written
      // only after the script block has been ended.
      __tb_context.appendIndent(); __tb_context.append("<div class=\"align-center\">"); __tb_context.appendNewLine();
      __tb_context.increaseIndent();
        // Each img carries a data-index from 0 to 3 that the toggle script matches against the
        // button with the same data-index, so adding an image needs a span with the same index and
        // vice versa. The src is a computed classpath URI and goes through HtmlStringUtil.html
        // because it lands inside a double-quoted attribute.
        __tb_context.appendIndent(); __tb_context.append("<img data-index=\"0\" width=\"600\" height=\"424\" src=\""); __tb_context.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/localization.png", true))); __tb_context.append("\" class=\"new-feature-img\"/>"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<img data-index=\"1\" width=\"600\" height=\"424\" src=\""); __tb_context.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/agile5.png", true))); __tb_context.append("\" class=\"new-feature-img\"/>"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<img data-index=\"2\" width=\"600\" height=\"424\" src=\""); __tb_context.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/issue5.png", true))); __tb_context.append("\" class=\"new-feature-img\"/>"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<img data-index=\"3\" width=\"600\" height=\"424\" src=\""); __tb_context.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/create5.png", true))); __tb_context.append("\" class=\"new-feature-img\"/>"); __tb_context.appendNewLine();
        // Only the button with data-index 0 starts with sb-btn-pressed, so Localization is the
        // initially selected button. The edge classes sb-border-left3 and sb-border-right3 sit on
        // the first and last buttons, so reordering the buttons means moving those classes too.
        __tb_context.appendIndent(); __tb_context.append("<span data-index=\"0\" class=\"sb-btn sb-btn-pressed sb-border-left3 new-feature-img-toggler\">Localization</span><span data-index=\"1\" class=\"sb-btn new-feature-img-toggler\">Updated Agile</span><span data-index=\"2\" class=\"sb-btn new-feature-img-toggler\">Issue</span><span data-index=\"3\" class=\"sb-btn sb-border-right3 new-feature-img-toggler\">Create Issue</span>"); __tb_context.appendNewLine();
      // No decreaseIndent comes before this line, so the blank line and the script are written at
      // the inner indent level of the image block.
      __tb_context.appendIndent(); __tb_context.appendNewLine();
      // Every line appended from here until endContentBlock goes to the block keyed
      // __JAVASCRIPT_CONTENT__ instead of the surrounding markup.
      __tb_context.startContentBlock("__JAVASCRIPT_CONTENT__");
      // Wrapping the code in $(function () {...}) makes it run once the document is ready, after
      // the img and span elements above exist.
      __tb_context.appendIndent(); __tb_context.append("$(function () {"); __tb_context.appendNewLine();
      __tb_context.increaseIndent();
        // imgs is collected once at ready time, so imgs.hide() only affects images that were
        // present when the handler was bound.
        __tb_context.appendIndent(); __tb_context.append("var imgs = $(\".new-feature-img\");"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("$(\".new-feature-img-toggler\").click(function () {"); __tb_context.appendNewLine();
        __tb_context.increaseIndent();
          // Clicking the already pressed button does nothing; otherwise the pressed class moves to
          // the clicked button, every image is hidden and only the one with the same data-index is
          // shown. For example, clicking Issue (data-index 2) leaves just the issue5.png image
          // visible.
          __tb_context.appendIndent(); __tb_context.append("if (!$(this).hasClass(\"sb-btn-pressed\")) {"); __tb_context.appendNewLine();
          __tb_context.increaseIndent();
            __tb_context.appendIndent(); __tb_context.append("$(\".new-feature-img-toggler\").removeClass(\"sb-btn-pressed\");"); __tb_context.appendNewLine();
            __tb_context.appendIndent(); __tb_context.append("$(this).addClass(\"sb-btn-pressed\");"); __tb_context.appendNewLine();
            __tb_context.appendIndent(); __tb_context.append("imgs.hide();"); __tb_context.appendNewLine();
            // $(this).data("index") reads the button's data-index attribute, so for the third
            // button the selector built here is .new-feature-img[data-index='2'].
            __tb_context.appendIndent(); __tb_context.append("$(\".new-feature-img\" + \"[data-index='\" + $(this).data(\"index\") + \"']\").show();"); __tb_context.appendNewLine();
          __tb_context.decreaseIndent();
          __tb_context.appendIndent(); __tb_context.append("}"); __tb_context.appendNewLine();
        // A bare appendNewLine with no appendIndent writes an empty line inside the click handler.
        __tb_context.appendNewLine();
        __tb_context.decreaseIndent();
        __tb_context.appendIndent(); __tb_context.append("});"); __tb_context.appendNewLine();
      __tb_context.decreaseIndent();
      __tb_context.appendIndent(); __tb_context.append("});"); __tb_context.appendNewLine();
      // Ends the script block, so output from the next line on goes back to the main markup.
      __tb_context.endContentBlock();
    // After this decreaseIndent the level is still one above the starting level, matching the
    // outer div that is still open; the </div> below closes align-center.
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p class=\"new-feature-title\">Localization</p>"); __tb_context.appendNewLine();
    // The href is helpBaseUrl with a fixed page name appended, escaped as a whole because it is
    // computed; all the surrounding prose is static and already uses entities such as &rarr; and
    // &#39;.
    __tb_context.appendIndent(); __tb_context.append("<p class=\"new-feature-p\">Ladies and Gentlemen, please welcome the most voted feature in YouTrack ever!<br/>Change the System Language on the <span class=\"bold\">Administration </span>&rarr;<span class=\"bold\"> Settings</span> page to work with YouTrack in French, German, Russian or Spanish. What&#39;s more, if your language isn&#39;t available yet, you can <a href=\""); __tb_context.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Translating+YouTrack+UI")); __tb_context.append("\" target=\"_blank\">translate YouTrack on your own</a>. Or, you could even create a personal YouTrack with specific slang.</p>"); __tb_context.appendNewLine();
  // appendIndent followed by append("") yields a line holding only indentation, used here and
  // below as a spacer between sections.
  __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
  // Counting tags shows this and each later new-feature div is nested inside the outer div opened
  // first, not written as a sibling of it.
  __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature\">"); __tb_context.appendNewLine();
  __tb_context.increaseIndent();
    __tb_context.appendIndent(); __tb_context.append("<p class=\"new-feature-title\">Agile board enhanced</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p class=\"new-feature-p\">To sum up what you get with the enhancements we&#39;ve made in this version: Basically, you can create almost any board you need.</p>"); __tb_context.appendNewLine();
  __tb_context.decreaseIndent();
  __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
  // Two-column section: new-feature-col1 and new-feature-col2 are each opened and closed inside
  // it, each with its own increaseIndent and decreaseIndent pair.
  __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature\">"); __tb_context.appendNewLine();
  __tb_context.increaseIndent();
    __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature-col1\">"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<strong>Cross-project Agile Board</strong>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<p>If you have several projects, which are entwined with each other, complement each other, then you might want to have the Agile Board with all of these projects at once. Now you can do so: Click &quot;Create Board&quot; and select projects that will be associated with the board.</p>"); __tb_context.appendNewLine();
    // No indent change happens at the spacer lines, so the later headings and paragraphs stay at
    // the column's level until the decreaseIndent after the last paragraph.
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Multiple Boards</strong>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p>In previous versions you could have only one board per project. With YouTrack 5.0 you have no limitations in number of boards: create and keep as many boards as you like. Just click the Create button and choose Board to create a new one. Track your projects on multiple boards.</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Personal Task Board</strong>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p>Create new board: Select projects and define a search query to narrow down the issues to be shown on your board, set board visibility to &quot;Me only&quot;, - et voila, enjoy your own personal task board within YouTrack!</p>"); __tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature-col2\">"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<strong>New Backlog Management</strong>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<p>From now on the backlog is represented as a tree with multiple levels. Even subtasks of subtasks can be dragged to the board directly from the backlog.</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Swimlane Context</strong>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p>YouTrack supports different contexts for grouping issues in swimlanes. If previously you were limited to standard organization context when an issue is a swimlane with its sub-tasks within, now you can set issue attributes as Swimlanes. For example, choose Priority field and its &quot;Critical&quot; and &quot;Show-stopper&quot; values as Swimlane, and on the Board you will see two swimlanes with issues of these priorities, and all others as orphans.</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Contrast Darcula TV scheme for the Board</strong>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p>To make your Agile board visible as much as possible, especially during meetings, try the new Darcula-style view. Specifically designed for TV, it is  contrast and highly visible from a distance.</p>"); __tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  __tb_context.decreaseIndent();
  __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
  // In this section only the first list sits inside new-feature-col1; the second list follows
  // after that column closes and is still inside the section div.
  __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature\">"); __tb_context.appendNewLine();
  __tb_context.increaseIndent();
    __tb_context.appendIndent(); __tb_context.append("<p class=\"new-feature-title\">Restyled UI: new full screen issue, issues list, &quot;create&quot; and &quot;edit&quot; screens</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature-col1\">"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<ul>"); __tb_context.appendNewLine();
      __tb_context.increaseIndent();
        __tb_context.appendIndent(); __tb_context.append("<li>Unified design and layouts for full screen, edit and create issue screens</li>"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<li>Field labels are permanently visible</li>"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<li>Attach files by dragging them to the issue</li>"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<li>Clear but still detailed comments view</li>"); __tb_context.appendNewLine();
      __tb_context.decreaseIndent();
      __tb_context.appendIndent(); __tb_context.append("</ul>"); __tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<ul>"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<li><span class=\"bold\">Generate issue template URL</span> and send it to your customer or collaborator. You also can use this URL for yourself for further issues reporting</li>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<li>Restyled edit and delete issue icons</li>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<li>Updated menu components design</li>"); __tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</ul>"); __tb_context.appendNewLine();
  __tb_context.decreaseIndent();
  __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
  // Wiki Markup and Screenshot Tool go inside new-feature-col1, while Similar issues and Clone
  // Issue are written after the column closes and sit directly in the section div.
  __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature\">"); __tb_context.appendNewLine();
  __tb_context.increaseIndent();
    __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature-col1\">"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<strong>Wiki Markup</strong>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<p>"); __tb_context.appendNewLine();
      __tb_context.increaseIndent();
        __tb_context.appendIndent(); __tb_context.append("New wiki for visual descriptions and comments:"); __tb_context.appendNewLine();
        __tb_context.appendIndent(); __tb_context.append("<ul>"); __tb_context.appendNewLine();
        __tb_context.increaseIndent();
          __tb_context.appendIndent(); __tb_context.append("<li>Insert HTML tags</li>"); __tb_context.appendNewLine();
          __tb_context.appendIndent(); __tb_context.append("<li>Mention YouTrack users by typing @ before username</li>"); __tb_context.appendNewLine();
          __tb_context.appendIndent(); __tb_context.append("<li>Distinguish long paragraphs with new list formatting</li>"); __tb_context.appendNewLine();
        __tb_context.decreaseIndent();
        __tb_context.appendIndent(); __tb_context.append("</ul>"); __tb_context.appendNewLine();
      __tb_context.decreaseIndent();
      __tb_context.appendIndent(); __tb_context.append("</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Screenshot Tool</strong>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<ul>"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<li>Brand new look and feel</li>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<li>Add comments just in the screenshot itself</li>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<li>New highlight tool</li>"); __tb_context.appendNewLine();
      __tb_context.appendIndent(); __tb_context.append("<li>Lines and straight lines: Hold CTRL to draw straight lines</li>"); __tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</ul>"); __tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Similar issues</strong>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<p>While creating or editing an issue in full issue screen, you can view a list of issues similar to the current one. The list is refreshing as you type issue summary or description. This feature will help you to eliminate duplicates in your project: users will see right away if a similar issue has already been reported. Also, it allows you to easily link relevant issues.</p>"); __tb_context.appendNewLine();
    __tb_context.appendIndent(); __tb_context.append("<strong>Clone Issue</strong>"); __tb_context.appendNewLine();
    // The inline style on the clone span is part of the static literal, so its quotes have to stay
    // escaped inside the Java string.
    __tb_context.appendIndent(); __tb_context.append("<p>Clone issues with one simple command: Select issue and apply the <span class=\"mono-space\" style=\"border-bottom: 2px solid #808080\">clone</span> command! You will get the copy with a blink of an eye. You can also clone several issues at once.</p>"); __tb_context.appendNewLine();
  __tb_context.decreaseIndent();
  __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  __tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
// Written at the context's current indent level; placing the call at column zero in the source has
// no effect on the output, since appendIndent uses the tracked level.
__tb_context.appendIndent(); __tb_context.append(""); __tb_context.appendNewLine();
    // The learn-more link ends the fragment; its href is a fixed absolute address opened in a new
    // tab, and only its label is computed.
    __tb_context.appendIndent(); __tb_context.append("<div class=\"new-feature-more\">"); __tb_context.appendNewLine();
    __tb_context.increaseIndent();
      __tb_context.appendIndent(); __tb_context.append("<a target=\"_blank\" href=\"http://www.product-vendor.example/whatsnew/\">"); 
      // The label comes from the bean named localizer, looked up on every render and cast to
      // Localizer, using key YT4.Learn_more with an empty argument array; it is escaped because
      // the translated text is computed, while the arrow after it is a static entity.
      __tb_context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("YT4.Learn_more", new Object[0])));
      __tb_context.append("&rarr;</a>");__tb_context.appendNewLine();
    __tb_context.decreaseIndent();
    __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  // This decreaseIndent pairs with the one after the outer opening div, and the </div> below
  // closes that outer div, so both the indent level and the tag nesting end where they started.
  __tb_context.decreaseIndent();
  __tb_context.appendIndent(); __tb_context.append("</div>"); __tb_context.appendNewLine();
  }
}
