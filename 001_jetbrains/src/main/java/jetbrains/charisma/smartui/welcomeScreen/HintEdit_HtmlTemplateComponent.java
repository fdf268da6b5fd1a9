/*
 * Renders a fixed hint about creating and editing issues as one HTML table row. The left cell
 * holds a localized heading, a list of tips, a help link and an embedded Bookmarklet child
 * template. The right cell holds a linked demo image. Shortcut labels come from key strokes in the
 * key container, or from localized key names, and are written by callbacks into braced
 * placeholders of the localized messages. The Bookmarklet child is handled in two places.
 * renderTemplate reuses or creates it and renders it inline. doBuildComponentTree reuses or
 * creates it and builds its component tree without producing markup. Both look up an existing
 * child by name before creating a new one.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HintEdit_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested use: no action controller, with the parent supplying the template name and parameters.
   */
  public HintEdit_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public HintEdit_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Top-level use with an action controller and no parent component.
   */
  public HintEdit_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public HintEdit_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The name-less constructors default the template name to "HintEdit", which is what the
   * factory's no-argument create gets.
   */
  public HintEdit_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintEdit", templateParameters);
  }
  public HintEdit_HtmlTemplateComponent() {
    super(null, null, "HintEdit");
  }
  /**
   * All output goes through builderContext. Indent depth climbs to four levels inside a list item
   * and is unwound in the same nested order, ending where it began.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Create/Edit_Issue", builderContext);
    builderContext.append("</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Press_{shortcut}_or_click_the_New_Issue_button_in_the_top_menu_to_create_new_issue_from_within_YouTrack", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        // The label is the presentation of the key stroke bound to "NewIssue", escaped as text
        // inside the shortcut span.
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
        builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A fresh empty parameter map is made on each render. A reused child has its parameters
    // replaced by this empty map rather than keeping those from the previous render.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "Bookmarklet";
      // A child built earlier under the name "Bookmarklet" is fetched, so an existing instance is
      // reused. A new one is created only when none is found.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so the child is built with null
      // controller, parent and name. It is also not registered below.
      childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("Bookmarklet");
    // The current component is read again, and the child is registered under its own template name
    // only when a current component exists.
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child's markup is written into the same context at the current indent, between this li's
    // open and close tags.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Writes an indented blank line after the child's output, before the li is closed.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This item has no inner newline or indent change, so its text sits on the same line as its li
    // tags.
    builderContext.append("<li>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Modify_issue_attributes_right_in_the_list_of_issues_by_clicking_them_and_selecting_new_values", builderContext);
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Press_{shortcut}_an_issue_to_switch_to_issue_editing_mode_without_even_leaving_the_list_of_issues", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation()));
        builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Press_{shortcut}_or_click_issue_summary_to_open_the_issue_in_a_new_page", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.append("<span class=\"shortcut\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Enter", builderContext);
        builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // Closes the ul level opened after the heading, leaving the context two levels deep inside td.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.See_{Help}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"reference\"");
        builderContext.append(" target=\"_blank\" href=\"");
        // The help link is the shared help base URL plus a fixed page name, escaped for the href
        // attribute.
        builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Quick+Start+Guide.+Creating+and+Editing+Issues"));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintEdit.Help_Create_Edit_Issues", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    });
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
    builderContext.append(HtmlStringUtil.html("http://www.youtube.com/watch?v=GxBXL97kWJs"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The demo image is resolved as a classpath resource URI. Its fixed 300 by 165 size follows
    // below.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-edit-demo.png", true)));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(300));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(165));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    // localizedMsg returns text, which is escaped here because it fills the alt and title
    // attributes.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HintEdit.Edit_Demo", builderContext)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HintEdit.YouTrack_Edit_Demo", builderContext)));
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
    builderContext.appendIndent();
    // Emits a trailing indented blank line after the closing tr.
    builderContext.append("");
    builderContext.appendNewLine();
  }
  /**
   * Builds the component tree without rendering. It finds or creates the Bookmarklet child just as
   * renderTemplate does, though the null test is written the other way round, then recurses into
   * the child's tree. Unlike the render path, the child is registered with its parent inside the
   * same branch that found the parent.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "Bookmarklet";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the one-argument constructor is used, so the child's name comes
      // from that constructor rather than from childTemplateName.
      childTemplateComponent = new Bookmarklet_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
