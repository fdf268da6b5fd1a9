/*
 * Supplies DescriptionMobile root components to the template framework: one method builds a
 * parentless component named "DescriptionMobile", the other attaches one to a given parent, name
 * and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DescriptionMobile_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new DescriptionMobile_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DescriptionMobile_RootHtmlTemplateComponent(parent, name, params);
  }
}
