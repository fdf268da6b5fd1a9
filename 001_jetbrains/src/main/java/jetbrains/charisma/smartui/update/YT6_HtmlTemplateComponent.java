/*
 * Renders a static what's-new popup as HTML by appending text straight into a TBuilderContext. The
 * output has two blocks: a sidebar of fragment links, then a list of feature sections whose
 * element ids those links point at. Literal markup is written as is. Computed pieces are escaped
 * with HtmlStringUtil.html: checked ids, help URLs built from YouTrackInit.helpBaseUrl, classpath
 * image URIs and localized labels. The builder keeps track of indentation, so each increaseIndent
 * is paired with a decreaseIndent as its element closes. The report images are routed through
 * getImagePath, which reads the hosting configuration at render time.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose only state is what TemplateComponent holds. The subclass adds a fixed
 * renderTemplate body and one URL helper that the body calls on itself.
 */
public class YT6_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Attaches under a parent component with no action controller, so the parent and the given
   * template name identify this instance. A null parameter map is allowed by the annotation.
   */
  public YT6_HtmlTemplateComponent (final @NotNull TemplateComponent parentTemplateComponent, final @NotNull String templateName, final @Nullable Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the parent-only form above, but calls the super overload that takes no parameter map.
   */
  public YT6_HtmlTemplateComponent (final @NotNull TemplateComponent parentTemplateComponent, final @NotNull String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level form: an action controller is supplied and the parent slot is passed as null.
   */
  public YT6_HtmlTemplateComponent (final @NotNull TemplateActionController templateActionController, final @NotNull String templateName, final @Nullable Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Supplies both controller and parent, with every argument forwarded unchanged to the super
   * constructor.
   */
  public YT6_HtmlTemplateComponent (final @NotNull TemplateActionController templateActionController, final @NotNull TemplateComponent parentTemplateComponent, final @NotNull String templateName, final @Nullable Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with neither controller nor parent. The template name is fixed to "YT6"
   * instead of being passed in.
   */
  public YT6_HtmlTemplateComponent (final @Nullable Map<String, Object> templateParameters) {
    super(null, null, "YT6", templateParameters);
  }

  /**
   * Like the form above, but with no parameter map, using the three-argument super overload.
   */
  public YT6_HtmlTemplateComponent () {
    super(null, null, "YT6");
  }

  /**
   * Writes the whole popup in one pass, top to bottom, so the order of calls is the order of the
   * markup. Each line follows the same pattern: appendIndent, then append, then appendNewLine.
   * Nesting is expressed through increaseIndent and decreaseIndent, and every increase here is
   * matched by a decrease before the end. The indent level therefore finishes where it started,
   * which keeps any sibling output after this component correctly indented.
   */
  protected void renderTemplate(final @NotNull Map<String, Object> rootMap, final @NotNull TBuilderContext builderContext) {
    // Sidebar wrapper. The three nested divs opened here are closed in reverse order by the three
    // decreaseIndent calls further down.
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__sidebar-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__sidebar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__sidebar__title\">YouTrack 6</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__sidebar__list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each sidebar href is a bare fragment that repeats, as a literal, a name later passed to
    // builderContext.checkId for a section id. Renaming a section means changing both places,
    // including the exact case, as with "StateTransitionReport".
    builderContext.appendIndent();builderContext.append("<a href=\"#liveDashboard\" class=\"new-features-popup__sidebar__list_i\">Live Dashboard</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#newReports\" class=\"new-features-popup__sidebar__list_i\">New Reports</a>");
    builderContext.appendNewLine();
    // Appending an empty string between an indent and a newline gives a blank separator line in
    // the output without adding any element.
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    // The extra _sub class marks the four report links as children of the New Reports entry. They
    // are still siblings in the markup, not a nested list.
    builderContext.appendIndent();builderContext.append("<a href=\"#issueDistributionReport\" class=\"new-features-popup__sidebar__list_i new-features-popup__sidebar__list_i_sub\">Issue Distribution</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#timeLineReport\" class=\"new-features-popup__sidebar__list_i new-features-popup__sidebar__list_i_sub\">Timeline</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#StateTransitionReport\" class=\"new-features-popup__sidebar__list_i new-features-popup__sidebar__list_i_sub\">State transition</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#timeReport\" class=\"new-features-popup__sidebar__list_i new-features-popup__sidebar__list_i_sub\">Time Management</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#multipleIssueDrafts\" class=\"new-features-popup__sidebar__list_i\">Multiple Issue Drafts</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#newImageEditor\" class=\"new-features-popup__sidebar__list_i\">New Image Editor</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#andOperator\" class=\"new-features-popup__sidebar__list_i\">AND Operator in Search Queries</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#customizableKeyboardShortcuts\" class=\"new-features-popup__sidebar__list_i\">Customizable Keyboard Shortcuts</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<a href=\"#userManagement\" class=\"new-features-popup__sidebar__list_i\">User Management</a>");
    builderContext.appendNewLine();
    // Unwinds the three indent levels opened for the sidebar, one per closing div, so the popup
    // list below starts back at the outer level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    // Main list of feature sections. Its indent level is released only by the final decreaseIndent
    // just before the closing div at the end of the method.
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The id is written in three pieces: a literal opening of the attribute, the value from
    // checkId passed through HtmlStringUtil.html, and a literal that closes the quote and the rest
    // of the tag.
    builderContext.appendIndent();builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("liveDashboard")));builderContext.append("\" class=\"new-features-popup__list__i__title\">Live Dashboard</div>");
    builderContext.appendNewLine();
    // Constant strings are appended verbatim, so apostrophes and ampersands in them are already
    // written as entities (&#39;, &amp;). New literal text must be escaped by hand, while computed
    // values go through HtmlStringUtil.html before landing in an attribute.
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">The Live Dashboard allows you to overview and quickly access your current tasks as well as project and team activities. Personalize your Dashboard by adding various widgets and dragging them around to organize everything just the way you want. Access your Dashboard by clicking on YouTrack logo at the top left. <a href=\"");
    // The help link is built by plain concatenation, so helpBaseUrl has to end in whatever
    // separator the page name needs. For example, a base ending in "/" gives
    // ".../YouTrack+Live+Dashboard". The joined string is escaped as a whole before it goes into
    // href.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "YouTrack+Live+Dashboard"));builderContext.append("\" target=\"_blank\">Read more</a>.</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__pic\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<a href=\"");
    // The same classpath URI is computed twice: once as the link target, which opens the full
    // image in a new tab, and once as the inline img source. Unlike the report images below, these
    // calls do not go through getImagePath.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/dashboard.png", true)));builderContext.append("\" class=\"yt-link-action\" title=\"Click to open in a separate tab\" target=\"_blank\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<img class=\"new-features-popup__list__i__pic\" src=\"");
    // Only the width is fixed here. With no height attribute the browser keeps the image's own
    // aspect ratio.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/dashboard.png", true)));builderContext.append("\" width=\"600\" alt=\"\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div id=\"");
    // Section id for New Reports. The four list items below get their own ids, so the sidebar can
    // jump to each report type directly.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("newReports")));builderContext.append("\" class=\"new-features-popup__list__i__title\">New Reports</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("YouTrack 6 is oriented on expanding project management functionality. The heart of these expansion is the set of new reports, which come in four types:");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<ul class=\"new-feature__list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<li id=\"");
    // Ids are set on the li elements themselves, so a sub-link scrolls to the specific list item
    // and not to the section title.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueDistributionReport")));builderContext.append("\" class=\"new-feature__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("Issue Distribution reports show you how the issues are distributed by projects, assignees, priority, states and subsystems, fix versions and so on.");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<img class=\"new-features-popup__list__i__pic\" src=\"");
    // The image path is resolved through the component currently held by the builder, cast to this
    // class. The cast throws ClassCastException if another component type is current during this
    // render. The result of getImagePath is escaped, then closed with fixed 600 by 400 dimensions.
    builderContext.append(HtmlStringUtil.html(((YT6_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getImagePath(UrlUtil.getClasspathResourceUri("static/images/examples/issueDistribution.png", true))));builderContext.append("\" width=\"600\" height=\"400\" alt=\"\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<li id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("timeLineReport")));builderContext.append("\" class=\"new-feature__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("Timeline reports help you track your progress over time.");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<img class=\"new-features-popup__list__i__pic\" src=\"");
    // Same lookup as the issue distribution image. The declared 600 by 700 size is written
    // verbatim and is not checked against the actual file.
    builderContext.append(HtmlStringUtil.html(((YT6_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getImagePath(UrlUtil.getClasspathResourceUri("static/images/examples/verifyRate.png", true))));builderContext.append("\" width=\"600\" height=\"700\" alt=\"\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<li id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("StateTransitionReport")));builderContext.append("\" class=\"new-feature__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("State transition reports help you monitoring the changes between particular states.");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<img class=\"new-features-popup__list__i__pic\" src=\"");
    // Same cast and path rewrite, with a declared size of 600 by 200.
    builderContext.append(HtmlStringUtil.html(((YT6_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getImagePath(UrlUtil.getClasspathResourceUri("static/images/examples/verifiedDistribution.png", true))));builderContext.append("\" width=\"600\" height=\"200\" alt=\"\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<li id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("timeReport")));builderContext.append("\" class=\"new-feature__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("The Time report shows the total time your team spent on different activities during some iteration, and compares it the original estimation.");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<img class=\"new-features-popup__list__i__pic\" src=\"");
    // Same cast and path rewrite as the other report images, with a declared size of 600 by 400.
    builderContext.append(HtmlStringUtil.html(((YT6_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getImagePath(UrlUtil.getClasspathResourceUri("static/images/examples/time.png", true))));builderContext.append("\" width=\"600\" height=\"400\" alt=\"\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</ul>");
    builderContext.appendNewLine();
    // This paragraph sits after the ul but inside the same text div, so it shares the section's
    // indent level. The br moves the Read more link onto its own line.
    builderContext.appendIndent();builderContext.append("<div>Want to share a report with your team or the whole company? Tune its visibility settings by choosing a user group to share the report with. Clone the report to create a similar one. <br/><a href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "YouTrack+Reports"));builderContext.append("\" target=\"_blank\">Read more</a>.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div id=\"");
    // A title and a single text div with the help link inline. This section needs only one indent
    // level, released by the decreaseIndent before its closing div.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("multipleIssueDrafts")));builderContext.append("\" class=\"new-features-popup__list__i__title\">Multiple Issue Drafts</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">Create as many drafts as you need. Whenever you have an idea, just start creating another issue and all your drafts will be safely kept for you. Next time open the New Issue form and pick a draft from the Drafts drop-down list. That&#39;s it. <a href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Issue+Drafts"));builderContext.append("\" target=\"_blank\">Read more</a>.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("newImageEditor")));builderContext.append("\" class=\"new-features-popup__list__i__title\">New Image Editor</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<p>We&#39;ve replaced the old screenshot applet with a built-in Image Editor. Take a screenshot, upload it into the Image Editor and tweak it on the spot: crop, add highlights, add text, or blur any areas that you don&#39;t want others to see.</p>");
    builderContext.appendNewLine();
    // The help link is appended inside the second paragraph, so the closing literal ends with a
    // closing p instead of a closing div.
    builderContext.appendIndent();builderContext.append("<p>Please note that you have a special setting in your profile to switch to the new Image Editor. <br/><a href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Image+Editor"));builderContext.append("\" target=\"_blank\">Read more</a>.</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("andOperator")));builderContext.append("\" class=\"new-features-popup__list__i__title\">AND Operator in Search Queries</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<p>The AND operator in search queries allows you to find issues matching several combined conditions or search multiple values within a single field or attribute. For example:</p>");
    builderContext.appendNewLine();
    // A sample query built from alternating key and value spans. Literal text such as the braces
    // is written directly, because braces need no escaping in HTML content.
    builderContext.appendIndent();builderContext.append("<p><span class=\"mono-space new-feature__command-key\">for:</span> <span class=\"mono-space new-feature__command-value\">me</span> <span class=\"mono-space new-feature__command-key\">in:</span> <span class=\"mono-space new-feature__command-value\">Idea</span> <span class=\"mono-space new-feature__command-key\">tag:</span> <span class=\"mono-space new-feature__command-value\">important</span> <span class=\"mono-space new-feature__command-key\">AND</span> <span class=\"mono-space new-feature__command-key\">tag:</span> <span class=\"mono-space new-feature__command-value\">{to be documented}</span></p>");
    builderContext.appendNewLine();
    // The parentheses and the comma separator get their own mono-space spans without the key or
    // value class, so only the query tokens themselves take the key and value styling.
    builderContext.appendIndent();builderContext.append("<p><span class=\"mono-space new-feature__command-key\">project:</span> <span class=\"mono-space new-feature__command-value\">JT</span> <span class=\"mono-space new-feature__command-key\">#Unresolved</span> <span class=\"mono-space new-feature__command-key\">Fix for:</span> <span class=\"mono-space new-feature__command-value\">6.0</span> <span class=\"mono-space new-feature__command-key\">AND</span> <span class=\"mono-space\">(</span><span class=\"mono-space new-feature__command-key\">tag: </span> <span class=\"mono-space new-feature__command-value\">Urgent</span> <span class=\"mono-space new-feature__command-key\">OR</span> <span class=\"mono-space new-feature__command-key\">Priority:</span> <span class=\"mono-space new-feature__command-value\">Critical</span><span class=\"mono-space\">, </span><span class=\"mono-space new-feature__command-value\">Show-stopper</span><span class=\"mono-space\">)</span></p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("customizableKeyboardShortcuts")));builderContext.append("\" class=\"new-features-popup__list__i__title\">Customizable Keyboard Shortcuts</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">Keyboard shortcuts is a great way to save your time when using the tracker. With YouTrack 6 you can make a unique shortcuts set for your server, and forget about conflicting with the system shortcuts. <a href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Customizing+Keyboard+Shortcuts"));builderContext.append("\" target=\"_blank\">Read more</a>.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("userManagement")));builderContext.append("\" class=\"new-features-popup__list__i__title\">User Management</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i__text\">YouTrack 6 comes with the completely reworked and redesigned user management, which makes configuring and managing all about user accounts and access easier and faster. <a href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+User+Access"));builderContext.append("\" target=\"_blank\">Read more</a>.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The query-string separators are written as &amp; because this literal bypasses
    // HtmlStringUtil.html.
    builderContext.appendIndent();builderContext.append("<a target=\"_blank\" href=\"http://www.vendor.example/youtrack/whatsnew/index.html?utm_source=YouTrack_6&amp;utm_medium=Baloon&amp;utm_content=What%27s_new&amp;utm_campaign=YouTrack6\">");
    // The label text is resolved at render time through the bean named "localizer" and then
    // escaped. The arrow entity is appended outside HtmlStringUtil.html so that it renders as a
    // character and is not escaped a second time.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("YT4.Learn_more")));builderContext.append("&rarr;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("<div class=\"new-features-popup__list__i\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Like the learn-more link, the href is a hand-written literal, so its query separator must
    // already be an entity.
    builderContext.appendIndent();builderContext.append("<a target=\"_blank\" href=\"http://www.youtube.com/watch?v=9wdhzA9i8R0&amp;feature=youtu.be\">");
    // Uses the same localizer lookup as above, here with the "YT6.Watch_demo" key. If that bean
    // cannot be cast to Localizer, rendering fails at this line, after the earlier markup has
    // already been appended.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("YT6.Watch_demo")));builderContext.append("&rarr;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    // Releases the indent level opened for the main list, which brings the total indent change for
    // the whole method back to zero.
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();builderContext.append("");
    builderContext.appendNewLine();
  }

  // Hosted instances serve example images without the classpath prefix
  public String getImagePath(final @NotNull String url) {
    // String.replace removes every occurrence of "/_classpath", not only a leading one. For
    // example, "/_classpath/static/x.png" becomes "/static/x.png" on a hosted instance. Otherwise,
    // or when the substring is absent, the URL comes back unchanged. The hosting check is made on
    // each call, so a configuration change takes effect on the next render.
    return ConfigurationUtil.isYoutrackHosted()? url.replace("/_classpath", "") : url;
  }
}
