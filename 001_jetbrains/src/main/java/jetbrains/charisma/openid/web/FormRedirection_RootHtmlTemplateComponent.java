/*
 * Renders the root page named "FormRedirection", whose whole output is one indent followed by a
 * newline. Each constructor forwards the controller, parent, template name and parameters to
 * TemplateComponent. The map-only and no-argument forms fix the name to "FormRedirection" and
 * leave both controller and parent null. initTemplateParameters chooses its result by whether the
 * component holds a controller.
 */
package jetbrains.charisma.openid.web;

public class FormRedirection_RootHtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {

  public FormRedirection_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, final java.util.Map<java.lang.String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FormRedirection_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, final java.util.Map<java.lang.String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, final java.util.Map<java.lang.String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent(final java.util.Map<java.lang.String, Object> templateParameters) {
    super(null, null, "FormRedirection", templateParameters);
  }

  public FormRedirection_RootHtmlTemplateComponent() {
    super(null, null, "FormRedirection");
  }

  /**
   * Writes no markup at all: the indent and newline are the only text this page adds to the
   * builder.
   */
  protected void renderTemplate(final java.util.Map<java.lang.String, Object> rootMap, final webr.framework.textBuilder.TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }

  @Override
  protected java.util.Map<java.lang.String, Object> initTemplateParameters() {
    // With a controller attached, the parameters start as a new, empty StringHashMap, and nothing
    // is put into it before it is returned.
    jetbrains.mps.webr.runtime.templateComponent.TemplateActionController action = templateActionController;
    if (action != null) {
      java.util.Map<java.lang.String, Object> rootMap = new jetbrains.exodus.util.StringHashMap<Object>();

      return rootMap;
    }

    // Without a controller, parameter setup falls back to the superclass behaviour.
    return super.initTemplateParameters();
  }

}
