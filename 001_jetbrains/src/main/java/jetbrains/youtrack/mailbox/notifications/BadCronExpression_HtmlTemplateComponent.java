/*
 * Emits a fixed HTML fragment of two paragraphs: one saying the minimal fetching interval is below
 * a limit shown in minutes, the other asking for the cron expression to be changed in the mailbox
 * settings. It has no fields and builds no children. renderTemplate writes straight to the
 * context, raising the indent for the first paragraph's inner lines.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadCronExpression_HtmlTemplateComponent extends TemplateComponent {

  public BadCronExpression_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }
  public BadCronExpression_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController) null, parentTemplateComponent, templateName);
  }
  public BadCronExpression_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
  }
  public BadCronExpression_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public BadCronExpression_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Root constructors fix the template name to BadCronExpression, the same name the notification
    // parent uses when it nests this fragment.
    super((TemplateActionController) null, (TemplateComponent) null, "BadCronExpression", templateParameters);
  }
  public BadCronExpression_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "BadCronExpression");
  }

  protected void renderTemplate(Map<String, Object> _params_, TBuilderContext _ctx_) {
    {
      _ctx_.appendIndent();
      _ctx_.append("<p");
      _ctx_.append(">");
      _ctx_.appendNewLine();
      // Raised here and lowered before the closing tag; the two calls must stay paired or every
      // later line shifts.
      _ctx_.increaseIndent();
      {
        _ctx_.appendIndent();
        _ctx_.append("The minimal fetching interval is less than ");
        _ctx_.appendNewLine();
        _ctx_.appendIndent();
        // Dividing by 60 gives the minute count shown; for an integer constant the division
        // truncates, e.g. 330 becomes 5. The number then goes through HtmlStringUtil.html before
        // being appended.
        _ctx_.append(HtmlStringUtil.html(MailboxImpl.MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK / 60));
        _ctx_.appendNewLine();
        _ctx_.appendIndent();
        _ctx_.append(" minutes.");
        _ctx_.appendNewLine();
      }
      _ctx_.decreaseIndent();
      _ctx_.appendIndent();
      _ctx_.append("</p>");
      _ctx_.appendNewLine();
      _ctx_.appendIndent();
      _ctx_.append("<p");
      // Second paragraph is written as one line with no inner indentation.
      _ctx_.append(">Please change cron expression in Common Settings of Mailbox Integration.</p>");
      _ctx_.appendNewLine();
    }
  }

}
