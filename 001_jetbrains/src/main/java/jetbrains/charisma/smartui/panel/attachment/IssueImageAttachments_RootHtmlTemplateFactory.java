/*
 * Builds IssueImageAttachments_RootHtmlTemplateComponent instances: create() gives a standalone
 * component named IssueImageAttachments, and the three-argument form attaches one to a parent with
 * the given name and parameters.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueImageAttachments_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueImageAttachments_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueImageAttachments_RootHtmlTemplateComponent(parent, name, params);
  }

}
