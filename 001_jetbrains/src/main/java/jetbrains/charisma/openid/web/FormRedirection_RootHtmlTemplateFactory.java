/*
 * Creates FormRedirection root components for the template runtime. create() makes a standalone
 * one named "FormRedirection", and the three-argument form attaches one under a parent with the
 * given name and parameters, without a controller.
 */
package jetbrains.charisma.openid.web;

public class FormRedirection_RootHtmlTemplateFactory implements jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory {

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create() {
    return new jetbrains.charisma.openid.web.FormRedirection_RootHtmlTemplateComponent();
  }

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parent, String name, java.util.Map<String, Object> params) {
    return new jetbrains.charisma.openid.web.FormRedirection_RootHtmlTemplateComponent(parent, name, params);
  }

}
