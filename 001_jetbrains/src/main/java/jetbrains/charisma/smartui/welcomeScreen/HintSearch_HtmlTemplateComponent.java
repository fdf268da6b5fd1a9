/*
 * Renders one table row for a search hint panel. The left cell holds a heading, a three-item list
 * and a sentence linking two help pages, and the right cell holds a demo image linking to an
 * external video. Everything is appended directly to the TBuilderContext, while the shared indent
 * level is raised and lowered to mirror the nesting. Messages whose text must hold markup receive
 * closures of type _FunctionTypes._void_P1_E0<TBuilderContext> as arguments, and each closure
 * appends its own anchor or span to the builder it is given. Besides the localizer, the code reads
 * the central manager's application name, a key container's shortcut presentation and a static
 * help base URL.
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

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The constructors mirror those of the overview component: each forwards to TemplateComponent with
 * null for any controller or parent not supplied, and the forms without a name use "HintSearch".
 */
public class HintSearch_HtmlTemplateComponent extends TemplateComponent {
  public HintSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HintSearch_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HintSearch_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HintSearch_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public HintSearch_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintSearch", templateParameters);
  }

  public HintSearch_HtmlTemplateComponent() {
    super(null, null, "HintSearch");
  }

  /**
   * Indent changes are balanced, six increases against six decreases, so the builder leaves at the
   * indent level it entered with; the closures passed to the localizer only call appendIndent and
   * never change the level.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<td>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>");
    // Unlike the overview panel, the heading text sits on the same line as its h2 tags, with no
    // indent change inside them.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintSearch.Search", builderContext, new Object[0]);
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<ul>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    // The first list item's message is given three arguments in this order: the application name
    // from CentralManager, already run through HtmlStringUtil.html, then two closures that each
    // write an example query link.
    CentralManager centralManager = (CentralManager) ServiceLocator.getBean("centralManager");
    localizer.localizedMsgForTemplateContent("HintSearch.Tell_{YouTrack}_what_you_re_looking_for_using_search_queries_such_as_{1}_or_{2}", builderContext, new Object[]{HtmlStringUtil.html(centralManager.getApplicationName()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Each closure uses the builder passed to invoke, which shadows the outer builderContext,
      // and declares its own localizer; it writes a complete anchor with no indent or newline so
      // that it can sit inside a sentence.
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // cn holds the component's reference path for the label "searchExample1" and is appended
        // as is, while the id goes through checkId with the fully labeled input name and then
        // HtmlStringUtil.html; the second closure repeats this with "searchExample2".
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample1")
        })));
        builderContext.append("\"");
        builderContext.append(" class=\"shortcut\"");
        // href="javascript:void(0)" makes the link do nothing on its own, so the anchor does not
        // navigate anywhere.
        builderContext.append(" href=\"javascript:void(0)\">");
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("HintSearch.for_me_unresolved", new Object[0])));
        builderContext.append("</a>");
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{
          builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample2")
        })));
        builderContext.append("\"");
        builderContext.append(" class=\"shortcut\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("HintSearch.critical_updated_{this_week}", new Object[0])));
        builderContext.append("</a>");
      }
    }});
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    // The completion hint gets one closure argument that writes a shortcut span; the span's text
    // is the presentation of the key stroke registered under "ForceComplete" in the keyContainer
    // bean, so it follows whatever binding that container holds.
    localizer.localizedMsgForTemplateContent("HintSearch.Use_smart_query_completion_in_the_search_box_to_reduce_typing_press_{shortcut}_to_invoke_the_completion_list_at_will", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        IKeyContainer keyContainer = (IKeyContainer) ServiceLocator.getBean("keyContainer");
        builderContext.append(HtmlStringUtil.html(keyContainer.getKeyStroke("ForceComplete").getPresentation()));
        builderContext.append("</span>");
      }
    }});
    builderContext.append("</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // This item puts its message on its own indented line between the li tags, raising the indent
    // for it and lowering it again before </li>.
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    localizer.localizedMsgForTemplateContent("HintSearch.Save_searches_and_share_them_with_other_users_to_create_an_additional_navigation_layer", builderContext, new Object[0]);
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // This second decrease goes from list-item level back to the cell's content level, so the
    // closing ul and the help sentence after it line up with the heading.
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</ul>");
    builderContext.appendNewLine();
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    // The help sentence gets two closures, each writing an indented reference anchor that opens in
    // a new window and ends with a newline, so the links break onto their own lines in the output.
    localizer.localizedMsgForTemplateContent("HintSearch.See_{Help}_and_{another_Help}_for_details", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"reference\"");
        builderContext.append(" target=\"_blank\" href=\"");
        // The help base URL and the page path are joined with no separator added, so helpBaseUrl
        // must supply any slash the path needs; the combined address then goes through
        // HtmlStringUtil.html.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Searching+for+Issues"));
        builderContext.append("\">");
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        localizer.localizedMsgForTemplateContent("HintSearch.Help_Search_for_Issues", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"reference\"");
        builderContext.append(" target=\"_blank\" href=\"");
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Using+Saved+Searches"));
        builderContext.append("\">");
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        localizer.localizedMsgForTemplateContent("HintSearch.Help_Saved_Searches", builderContext, new Object[0]);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});

    // Lowers the indent from cell content back to cell level before closing the left cell.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("<td>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"demo\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html("http://www.youtube.com/watch?v=fzkKcG7KIhI"));
    builderContext.append("\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The right cell repeats the overview panel's layout: a 300 by 165 classpath image inside a
    // new-window link, with alt and title taken from localizedMsg, given the builder context as
    // their only argument and passed through HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-search-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(300));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(165));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("HintSearch.Search_Demo", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    localizer = (Localizer) ServiceLocator.getBean("localizer");
    builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("HintSearch.YouTrack_Search_Demo", new Object[]{builderContext})));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // As in the overview row, the output ends with an indented empty line.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }
}
