/*
 * Creates OpenIdData components. create() gives a standalone one named "OpenIdData", and
 * create(parent, name, params) builds a child of parent whose params supply the "user" entity that
 * onEnter queries by.
 */
package jetbrains.charisma.openid.web;

public class OpenIdData_HtmlTemplateFactory implements jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory {

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create() {
    return new jetbrains.charisma.openid.web.OpenIdData_HtmlTemplateComponent();
  }

  public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent create(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parent, String name, java.util.Map<String, Object> params) {
    return new jetbrains.charisma.openid.web.OpenIdData_HtmlTemplateComponent(parent, name, params);
  }

}
