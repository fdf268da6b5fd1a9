/*
 * Renders a static HTML panel that presents the chat bot: a localized title, an image taken from
 * the classpath, an intro paragraph, a list of example requests and a link to the help page.
 * onEnter looks up the localized title before rendering, and renderTemplate then writes the markup
 * into the TBuilderContext, using that title three times. Each list item takes a localized
 * sentence whose {0} placeholder is filled by a callback that appends a monospace example. The
 * constructors without a template name use "JabberBot".
 */
package jetbrains.youtrack.jabber.plugin;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class JabberBot_HtmlTemplateComponent extends TemplateComponent {

  public JabberBot_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JabberBot_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JabberBot_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JabberBot_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public JabberBot_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JabberBot", templateParameters);
  }

  public JabberBot_HtmlTemplateComponent() {
    super(null, null, "JabberBot");
  }

  /**
   * Set by onEnter. renderTemplate reads it as the panel title and as the image's title and alt
   * text.
   */
  private String jabberBotLabel;

  /**
   * The title must be loaded here, before renderTemplate runs. Otherwise the title, tooltip and
   * alt text receive no localized label.
   */
  protected void onEnter() {
    this.jabberBotLabel = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("JabberBot.Jabber_Bot");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature\">");
    builderContext.appendNewLine();
    // Every increaseIndent has a matching decreaseIndent further down, so the output returns to
    // the starting indentation once the outer div is closed.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-feature-title\">");
    // The label is HTML-escaped before it is written, here and in both image attributes.
    builderContext.append(HtmlStringUtil.html(jabberBotLabel));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<img title=\"");
    builderContext.append(HtmlStringUtil.html(jabberBotLabel));
    builderContext.append("\" src=\"");
    // The image path is turned into a URI by the classpath resource lookup, and the result is
    // escaped before it goes into src.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/jabberbot.png", true)));
    builderContext.append("\" alt=\"");
    builderContext.append(HtmlStringUtil.html(jabberBotLabel));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Now_you_can_really_chat_with_YouTrack_via_jabber_send_search_requests_and_apply_commands_in_reply_to_the_jabber_notification_or_simply_by_starting_a_chat_with_YouTrack", builderContext);
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Search_for_issues_with_a_standard_search_query_denoted_with_slash_mark_For_example_type_{0}_to_get_the_top_10_unresolved_issues_assigned_to_you", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"mono-space\">/for:me #unresolved</span>");
      }
    });
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Get_issue_details_by_providing_its_ID_denoted_with_slash_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"mono-space\">/JWS-479</span>");
      }
    });
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Apply_commands_to_specific_issues_For_example_type_{0}_to_close_issue_JWS-578_as_duplicate_of_JWS-577", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"mono-space\">JWS-578 duplicates JWS-577</span>");
      }
    });
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Get_the_current_usage_statistics_of_YouTrack_server_with_{0}_request", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"mono-space\">/stat</span>");
      }
    });
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Ask_for_help_by_typing_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"mono-space\">/help</span>");
      }
    });
    // The help link goes inside the last list item, before that item's closing tag on the line
    // further down.
    builderContext.append("<br/><a href=\"");
    // The link target is the configured help base URL with this help page name appended, escaped
    // for the attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Applying+Commands+and+Search+Queries+via+Jabber"));
    builderContext.append("\" target=\"_blank\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("JabberBot.Read_more_about_interacting_with_YouTrack_via_Jabber", builderContext);
    builderContext.append("&rarr;</a></li>");
    builderContext.appendNewLine();
    // Closes the list's indentation level before writing the closing ul tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // Returns to the indentation used before the outer div was opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
