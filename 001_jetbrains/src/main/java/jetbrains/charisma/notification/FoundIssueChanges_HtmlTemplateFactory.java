/*
 * Factory that lets the template runtime create FoundIssueChanges HTML template components, either
 * with default settings or attached to a parent.
 */
package jetbrains.charisma.notification;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FoundIssueChanges_HtmlTemplateFactory implements ITemplateFactory {
  public FoundIssueChanges_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new FoundIssueChanges_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and parameters straight through to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new FoundIssueChanges_HtmlTemplateComponent(parent, templateName, params);
  }

}
