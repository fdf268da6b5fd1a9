/*
 * Renders the bookmarklet hint: an HTML link whose href is "javascript:" followed by the
 * ScriptletBookmark content and whose text is the localized create-issue label with the
 * application name. The template parameter shortDescription picks the form. True gives a single
 * localized message around the link. False gives an introductory message followed by
 * browser-specific instructions: drag to the toolbar for most browsers, or add to Favorites for
 * Internet Explorer. Each localized message that shows the link receives it as a callback argument
 * that appends the markup to the builder context.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.smartui.workspace.ScriptletBookmark;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class Bookmarklet_HtmlTemplateComponent extends TemplateComponent {
  public Bookmarklet_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Bookmarklet_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Bookmarklet_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Bookmarklet_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "Bookmarklet"; the others pass controller, parent and
   * name through unchanged.
   */
  public Bookmarklet_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Bookmarklet", templateParameters);
  }

  public Bookmarklet_HtmlTemplateComponent() {
    super(null, null, "Bookmarklet");
  }

  /**
   * renderTemplate unboxes this parameter as a Boolean, so it must hold a value; when none is
   * given, the long form is rendered.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("shortDescription") == null) {
      getTemplateParameters().put("shortDescription", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // True selects the one-line form, where the link is the only content placed into the message.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("shortDescription")) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.{Create_{YouTrack}_issue}_Bookmarklet", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Invoked with the builder context to write the link; it reaches the private
        // getCreateIssueText through the current template component, cast to this class.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" class=\"action\"");
          builderContext.append(" href=\"");
          // The whole href value, prefix included, goes through HtmlStringUtil.html before it is
          // placed inside the double-quoted attribute.
          builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((Bookmarklet_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateIssueText()));
          builderContext.append("</a>");
        }
      }});
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Use_bookmarklet_to_create_an_issue_from_any_page_in_your_browser_even_without_opening_YouTrack", builderContext, new Object[]{});
      // Every browser except Internet Explorer gets the drag-to-toolbar instructions, and Internet
      // Explorer gets the Favorites message instead.
      if (UserAgentUtil.getUserBrowser() != UserBrowser.INTERNET_EXPLORER) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Drag_{0}_to_the_browser_toolbar", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" class=\"action\"");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((Bookmarklet_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateIssueText()));
            builderContext.append("</a>");
          }
        }});
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Bookmarklet.Add_this_link_{0}_to_your_Favorites", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // This variant lays the link out over three indented lines: the opening tag, the label
          // one indent deeper, and the closing tag.
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" class=\"action\"");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(((Bookmarklet_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateIssueText()));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        }});
        // Writes an indented empty line after the Favorites message.
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Looks up both beans by name on each call and fills the application name from centralManager
   * into the localized label.
   */
  private String getCreateIssueText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bookmarklet.Create_{application_name}_issue", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()});
  }
}
