/*
 * Renders one table row of a hint about keyboard navigation. The left cell holds a localized
 * heading, intro text, a list of four shortcut tips and a help link, and the right cell holds a
 * preview image. Every text comes from the localizer bean. Where a message has a placeholder, an
 * anonymous builder callback is passed as its argument and writes the highlighted shortcut span in
 * its place. Key labels are looked up by action name in the keyContainer bean, so they show
 * whatever strokes that bean holds at render time.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Hint2_HtmlTemplateComponent extends TemplateComponent {
  public Hint2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    super(null, parentTemplateComponent_p, templateFileName_p, templateParameters_p);
  }
  public Hint2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent_p, String templateFileName_p) {
    super(null, parentTemplateComponent_p, templateFileName_p);
  }
  public Hint2_HtmlTemplateComponent(TemplateActionController actionController_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    super(actionController_p, null, templateFileName_p, templateParameters_p);
  }
  public Hint2_HtmlTemplateComponent(TemplateActionController actionController_p, TemplateComponent parentTemplateComponent_p, String templateFileName_p, Map<String, Object> templateParameters_p) {
    super(actionController_p, parentTemplateComponent_p, templateFileName_p, templateParameters_p);
  }
  /**
   * The last two constructors fix the template name to "Hint2". The others take the file name and
   * parent or controller from the caller.
   */
  public Hint2_HtmlTemplateComponent(Map<String, Object> templateParameters_p) {
    super(null, null, "Hint2", templateParameters_p);
  }
  public Hint2_HtmlTemplateComponent() {
    super(null, null, "Hint2");
  }
  /**
   * There is no id parameter, refresh id or hidden check here, so the row is always written in
   * full.
   */
  @Override
  protected void renderTemplate(Map<String, Object> arguments, TBuilderContext __p__) {
    {
      // <tr 
      // here first block tells UI navigation basics 
      __p__.appendIndent();
      __p__.append("<tr>");
      __p__.appendNewLine();
      __p__.increaseIndent();
      {
        // <td 
        __p__.appendIndent();
        __p__.append("<td>");
        __p__.appendNewLine();
        __p__.increaseIndent();
        {
          // <h2 
          __p__.appendIndent();
          // The heading text is written inline between the h2 tags. The intro message after it is
          // emitted with no surrounding element and no indent.
          __p__.append("<h2>");
          {
            Localizer l = (Localizer) ServiceLocator.getBean("localizer");
            l.localizedMsgForTemplateContent("Hint2.Navigate", __p__, new Object[0]);
          }
          __p__.append("</h2>");
          __p__.appendNewLine();
          {
            Localizer l = (Localizer) ServiceLocator.getBean("localizer");
            l.localizedMsgForTemplateContent("Hint2.Navigation_is_easier_with_keyboard_shortcuts", __p__, new Object[0]);
          }
          // <ul 
          __p__.appendIndent();
          __p__.append("<ul>");
          __p__.appendNewLine();
          __p__.increaseIndent();
          {
            // <li 
            __p__.appendIndent();
            __p__.append("<li>");
            {
              Localizer l = (Localizer) ServiceLocator.getBean("localizer");
              // The message key holds a placeholder, and the single callback argument renders the
              // span with the localized Esc label, so the span lands wherever the placeholder sits
              // in the localized sentence.
              l.localizedMsgForTemplateContent("Hint2.{Esc}_switches_focus_between_the_search_box_and_the_list_of_issues", __p__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext __p__) {
                  {
                    __p__.append("<span class=\"shortcut\">");
                    {
                      Localizer l = (Localizer) ServiceLocator.getBean("localizer");
                      l.localizedMsgForTemplateContent("Hint2.Esc", __p__, new Object[0]);
                    }
                    __p__.append("</span>");
                  }
                }
              }});
            }
            __p__.append("</li>");
            __p__.appendNewLine();
            // <li 
            __p__.appendIndent();
            __p__.append("<li>");
            {
              Localizer l = (Localizer) ServiceLocator.getBean("localizer");
              l.localizedMsgForTemplateContent("Hint2.{shortcut}_arrow_keys_navigate_up_and_down_the_list_of_issues", __p__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext __p__) {
                  {
                    __p__.append("<span class=\"shortcut\">");
                    {
                      Localizer l = (Localizer) ServiceLocator.getBean("localizer");
                      // Two HTML-escaped key presentations, looked up by action name, fill the two
                      // placeholders of the inner message in the order given. The outer callback
                      // wraps the result in the shortcut span.
                      l.localizedMsgForTemplateContent("Hint2.{from_issue_list}/{to_issue_list}", __p__, new Object[]{HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveToSearchFieldFromIssueList").getPresentation()), HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveToIssueListFromSearchField").getPresentation())});
                    }
                    __p__.append("</span>");
                  }
                }
              }});
            }
            __p__.append("</li>");
            __p__.appendNewLine();
            // <li 
            __p__.appendIndent();
            __p__.append("<li>");
            {
              Localizer l = (Localizer) ServiceLocator.getBean("localizer");
              l.localizedMsgForTemplateContent("Hint2.{shortcut}_arrow_keys_help_collapse/expand_issue_details_such_as_issue_description_and_comments", __p__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext __p__) {
                  {
                    __p__.append("<span class=\"shortcut\">");
                    {
                      Localizer l = (Localizer) ServiceLocator.getBean("localizer");
                      // Uses the same two-placeholder pattern as above, with the collapse and
                      // expand strokes from the keyContainer bean.
                      l.localizedMsgForTemplateContent("Hint2.{shortcut}/{shortcut}", __p__, new Object[]{HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getPresentation()), HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getPresentation())});
                    }
                    __p__.append("</span>");
                  }
                }
              }});
            }
            __p__.append("</li>");
            __p__.appendNewLine();
            // <li 
            __p__.appendIndent();
            __p__.append("<li>");
            {
              Localizer l = (Localizer) ServiceLocator.getBean("localizer");
              l.localizedMsgForTemplateContent("Hint2.{shortcut}_opens_the_highlighted_issue_in_a_separate_page", __p__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext __p__) {
                  {
                    __p__.append("<span class=\"shortcut\">");
                    {
                      Localizer l = (Localizer) ServiceLocator.getBean("localizer");
                      // The Enter label is a localized message, not a stroke looked up in the
                      // keyContainer bean like the two items above.
                      l.localizedMsgForTemplateContent("Hint2.Enter", __p__, new Object[0]);
                    }
                    __p__.append("</span>");
                  }
                }
              }});
            }
            __p__.append("</li>");
            __p__.appendNewLine();
            __p__.decreaseIndent();
          }
          __p__.appendIndent();
          __p__.append("</ul>");
          __p__.appendNewLine();
          {
            Localizer l = (Localizer) ServiceLocator.getBean("localizer");
            // The help link is also a callback argument, so its anchor sits where the message's
            // Help placeholder falls. Its href is the help base URL with a fixed page name
            // appended, HTML-escaped.
            l.localizedMsgForTemplateContent("Hint2.See_{Help}_for_details", __p__, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext __p__) {
                {
                  __p__.appendIndent();
                  __p__.append("<a");
                  __p__.append(" class=\"reference\"");
                  __p__.append(" target=\"_blank\" href=\"");
                  __p__.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Navigating+Between+Issues"));
                  __p__.append("\">");
                  {
                    Localizer l = (Localizer) ServiceLocator.getBean("localizer");
                    l.localizedMsgForTemplateContent("Hint2.Help_Navigate", __p__, new Object[0]);
                  }
                  __p__.append("</a>");
                  __p__.appendNewLine();
                }
              }
            }});
          }
          __p__.decreaseIndent();
        }
        __p__.appendIndent();
        __p__.append("</td>");
        __p__.appendNewLine();
        // <td 
        // here demo 
        __p__.appendIndent();
        __p__.append("<td>");
        __p__.appendNewLine();
        __p__.increaseIndent();
        {
          // <div cn="demo2" id="demo2" class="demo" 
          // <img src="{img.url}" width="{img.width}" height="{img.height}" alt="{img.alt}" 
          __p__.appendIndent();
          __p__.append("<div");
          __p__.append(" cn=\"");
          __p__.append(__p__.getCurrentTemplateComponent().getRefPath("demo2"));
          __p__.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__p__);
          __p__.append(" id=\"");
          __p__.append(HtmlStringUtil.html(__p__.checkId("id", __p__.getCurrentTemplateComponent().getFullLabeledInputName("demo2"))));
          __p__.append("\"");
          __p__.append(" class=\"demo\"");
          __p__.append(">");
          __p__.appendNewLine();
          __p__.increaseIndent();
          {
            __p__.appendIndent();
            __p__.append("<img src=\"");
            // The image URI is resolved from a classpath resource. Width 300 and height 165 pass
            // through html() like any other attribute value.
            __p__.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-navigation-demo.png", true)));
            __p__.append("\"");
            __p__.append(" width=\"");
            __p__.append(HtmlStringUtil.html(300));
            __p__.append("\"");
            __p__.append(" height=\"");
            __p__.append(HtmlStringUtil.html(165));
            __p__.append("\"");
            __p__.append(" alt=\"");
            // alt and title use localizedMsg, which returns a string instead of writing into the
            // builder, so the text can be HTML-escaped before it lands inside the attribute
            // quotes.
            __p__.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Hint2.Navigate_Demo", new Object[]{__p__})));
            __p__.append("\"");
            __p__.append(" title=\"");
            __p__.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Hint2.YouTrack_Navigate_Demo", new Object[]{__p__})));
            __p__.append("\"");
            __p__.append("/>");
            __p__.appendNewLine();
            __p__.decreaseIndent();
          }
          __p__.appendIndent();
          __p__.append("</div>");
          __p__.appendNewLine();
        }
        __p__.decreaseIndent();
        __p__.appendIndent();
        __p__.append("</td>");
        __p__.appendNewLine();
      }
      __p__.decreaseIndent();
      __p__.appendIndent();
      __p__.append("</tr>");
      __p__.appendNewLine();
    }
    // An indented blank line follows the row and ends the template output.
    __p__.appendIndent();
    __p__.append("");
    __p__.appendNewLine();
  }
}
