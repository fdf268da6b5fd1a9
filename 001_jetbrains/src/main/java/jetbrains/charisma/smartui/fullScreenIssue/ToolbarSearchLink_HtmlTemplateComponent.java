/*
 * Renders one toolbar link as HTML text into a TBuilderContext. The output is an outer div holding
 * an anchor: its href targets the "Issues" template with the item's query as the q parameter, its
 * label is the item text, and a span carries the item size through a localized message. All item
 * data comes from the "item" template parameter, cast to LinksToolbarItem at each use. Type
 * conversion and localization come from beans looked up by name in ServiceLocator.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ToolbarSearchLink_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller and parent they supply, and the
   * absent one is passed to the superclass as null.
   */
  public ToolbarSearchLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument, the template name is fixed to "ToolbarSearchLink", the same prefix
   * the localization key uses further down.
   */
  public ToolbarSearchLink_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ToolbarSearchLink", templateParameters);
  }

  public ToolbarSearchLink_HtmlTemplateComponent() {
    super(null, null, "ToolbarSearchLink");
  }

  /**
   * Each element is opened with appendIndent and append, and its children follow an
   * increaseIndent. The matching decreaseIndent comes before its closing tag. The two increases
   * here are undone by the two decreases, so the indent level is the same on return as on entry.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" class=\"toolbarLink\"");
        builderContext.append(" href=\"");
        // The "item" parameter must be present and be a LinksToolbarItem, here and at every later
        // read; a missing value gives a NullPointerException and another type a
        // ClassCastException. The query goes into a QueryParameter named q with the
        // TypeConvertManager bean, and the whole URI passes through HtmlStringUtil.html before it
        // is placed in the attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", ((LinksToolbarItem) builderContext.getCurrentTemplateComponent()
                                                                                                                                                           .getTemplateParameters()
                                                                                                                                                           .get("item")).getQuery(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((LinksToolbarItem) builderContext.getCurrentTemplateComponent()
                                                         .getTemplateParameters()
                                                         .get("item")).getText()));
        builderContext.append(" <span");
        builderContext.append(" cn=\"");
        // The cn attribute holds the reference path of the child named "sizeSpan", and the id
        // below is built from the same name, so the two must change together.
        builderContext.append(builderContext.getCurrentTemplateComponent()
                                  .getRefPath("sizeSpan"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 receives the item text converted to a string by the TypeConvertManager bean.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((LinksToolbarItem) builderContext.getCurrentTemplateComponent()
                                                                                                                                  .getTemplateParameters()
                                                                                                                                  .get("item")).getText())));
        builderContext.append("\"");
        // Attributes taken from the template parameters are written while the span's start tag is
        // still open, after cn and p0 and before id.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        {
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent()
                                                                               .getFullLabeledInputName("sizeSpan"), ((LinksToolbarItem) builderContext.getCurrentTemplateComponent()
                                                                                                                                                       .getTemplateParameters()
                                                                                                                                                       .get("item")).getText())));
          builderContext.append("\"");
        }
        // The span body is not appended directly. The Localizer bean writes the message for key
        // "ToolbarSearchLink._{count}" into builderContext, with the item size passed through
        // HtmlStringUtil.html.
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ToolbarSearchLink._{count}", builderContext, HtmlStringUtil.html(((LinksToolbarItem) builderContext.getCurrentTemplateComponent()
                                                                                                                                                                                 .getTemplateParameters()
                                                                                                                                                                                 .get("item")).getSize()));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // Undoes the increase made after the opening div, so the closing tag lines up with it.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
