/*
 * Supplies AgreementProperties_HtmlTemplateComponent instances through ITemplateFactory. create()
 * builds a standalone component under its default template name. The three-argument create passes
 * the parent, name and parameters straight through.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AgreementProperties_HtmlTemplateFactory implements ITemplateFactory {

  public AgreementProperties_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AgreementProperties_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new AgreementProperties_HtmlTemplateComponent(parent, name, params);
  }

}
