/*
 * Supplies EditAgreement_HtmlTemplateComponent instances through ITemplateFactory. create() uses
 * the no-argument constructor. The three-argument create passes the parent component, template
 * name and parameter map straight to the constructor.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditAgreement_HtmlTemplateFactory implements ITemplateFactory {

  public EditAgreement_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditAgreement_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new EditAgreement_HtmlTemplateComponent(parent, name, params);
  }

}
