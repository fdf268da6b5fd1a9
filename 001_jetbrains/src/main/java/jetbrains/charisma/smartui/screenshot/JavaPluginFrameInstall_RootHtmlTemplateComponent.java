/*
 * Template component that renders a fixed HTML panel telling the user to install or enable the
 * Java plug-in of the browser, with a link that closes the window. The six constructors differ
 * only in what they pass to TemplateComponent. Given a parent, they pass a null action controller;
 * given a controller alone, a null parent; given no name, the template name
 * "JavaPluginFrameInstall". renderTemplate ignores rootMap and writes each line through
 * builderContext, indented and followed by a newline.
 */
package jetbrains.charisma.smartui.screenshot;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Page opened from the screenshot dialog when the browser lacks the Java plug-in: it asks the user to
 * install the plug-in and reopen the dialog.
 */
public class JavaPluginFrameInstall_RootHtmlTemplateComponent extends TemplateComponent {

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither controller nor parent given, the template name is fixed; the no-argument form
   * also leaves out the parameters map.
   */
  public JavaPluginFrameInstall_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "JavaPluginFrameInstall", templateParameters);
  }

  public JavaPluginFrameInstall_RootHtmlTemplateComponent() {
    super(null, null, "JavaPluginFrameInstall");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Every fragment is framed by appendIndent and appendNewLine, so the output follows the
    // current indentation of the builder.
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel\"><div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>Taking screenshots needs the Java plug-in of your browser. Install or enable it, then open the screenshot dialog again.</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Close link runs window.close() in the browser rather than going to another page.
    builderContext.append("<a href=\"javascript:window.close()\">Close</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div></div>");
    builderContext.appendNewLine();
  }
}
