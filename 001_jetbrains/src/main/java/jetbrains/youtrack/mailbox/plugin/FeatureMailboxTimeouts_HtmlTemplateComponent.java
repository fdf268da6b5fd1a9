/*
 * Renders a short localized HTML notice about mailbox connection and socket timeouts, followed by
 * a documentation link. The constructors only forward controller, parent, name and parameters to
 * the base component, defaulting the name to FeatureMailboxTimeouts. renderTemplate writes the
 * markup in document order, keeping indent increases and decreases paired around each nested
 * element.
 */
package jetbrains.youtrack.mailbox.plugin;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FeatureMailboxTimeouts_HtmlTemplateComponent extends TemplateComponent {
  public FeatureMailboxTimeouts_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FeatureMailboxTimeouts_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String controlName) {
    super(null, parentTemplateComponent, controlName);
  }

  public FeatureMailboxTimeouts_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FeatureMailboxTimeouts_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parameters-only form, with both controller and parent null.
   */
  public FeatureMailboxTimeouts_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FeatureMailboxTimeouts", templateParameters);
  }

  public FeatureMailboxTimeouts_HtmlTemplateComponent() {
    super(null, null, "FeatureMailboxTimeouts");
  }

  @Override
  protected void renderTemplate(Map<String, Object> __injectionsMap__, final TBuilderContext builderContext) {

  	builderContext.appendIndent();
  	builderContext.append("<div");
  	builderContext.append(" class=\"new-feature\"");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	// Three nesting levels open from here on: the outer div, the more div and the link. They close
  	// in reverse order, and the three decreases at the end bring the net indent change back to
  	// zero.
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<p");
  	// The localizer then writes the notice text into the builder directly inside the paragraph.
  	builderContext.append(">");
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureMailboxTimeouts.Set_connection_and_socket_timeouts_to_close_connection_if_configuration_is_incorrect_or_the_mailbox_is_unavailable", builderContext, new Object[]{});
  	builderContext.append("</p>");
  	builderContext.appendNewLine();
  	builderContext.appendIndent();
  	builderContext.append("<div");
  	builderContext.append(" class=\"new-feature-more\"");
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("<a");
  	builderContext.append(" href=\"");
  	// The href is the configured help base URL with a fixed page-and-anchor suffix concatenated
  	// on, with no separator added, so the base URL must end with its own separator. The combined
  	// string goes through HtmlStringUtil.html before it is placed inside the double-quoted
  	// attribute.
  	builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Mailbox+Integration#MailboxIntegration-ConfiguringConnectiontoaMailbox"));
  	builderContext.append("\"");
  	// No target attribute is written, so the browser opens this link in the current window.
  	builderContext.append(">");
  	builderContext.appendNewLine();
  	builderContext.increaseIndent();
  	builderContext.appendIndent();
  	((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FeatureMailboxTimeouts.Learn_more", builderContext, new Object[]{});
  	// The arrow entity is appended raw on the same line as the localized link text.
  	builderContext.append("&rarr;");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</a>");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</div>");
  	builderContext.appendNewLine();
  	builderContext.decreaseIndent();
  	builderContext.appendIndent();
  	builderContext.append("</div>");
  	builderContext.appendNewLine();

  }
}
