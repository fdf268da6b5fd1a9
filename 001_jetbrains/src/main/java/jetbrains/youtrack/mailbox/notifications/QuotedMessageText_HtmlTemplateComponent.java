/*
 * Renders the "messageText" parameter, a list of lines, as a gray-bordered blockquote with one
 * line per row. Each line goes through HtmlStringUtil.html and ends with <br/>, so the line breaks
 * survive in HTML. The indentation is raised for the lines and lowered again before the closing
 * tag.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The lines of the message being answered ("messageText"), quoted.
 */
public class QuotedMessageText_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form, built by IssueFromEmailSubmitted with the lines of the message being answered.
   */
  public QuotedMessageText_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  public QuotedMessageText_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "QuotedMessageText", templateParameters);
  }

  public QuotedMessageText_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "QuotedMessageText");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Parameters are read from the context's current component; the cast to List<String> is
    // unchecked, so another value type fails only when a line is used.
    List<String> lines = (List<String>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("messageText");
    builderContext.appendIndent();
    builderContext.append("<blockquote");
    builderContext.append(" style=\"border-left: 2px solid gray;padding-left: 5px;margin-left: 5px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Nests the lines one level deeper than the tags; decreaseIndent below must stay paired with
    // this call.
    builderContext.increaseIndent();
    // A null list still produces an empty blockquote. For example, ["Hi", "Bye"] gives two rows,
    // "Hi<br/>" and "Bye<br/>".
    if (lines != null) {
      for (String line : lines) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(line));
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</blockquote>");
    builderContext.appendNewLine();
  }

}
