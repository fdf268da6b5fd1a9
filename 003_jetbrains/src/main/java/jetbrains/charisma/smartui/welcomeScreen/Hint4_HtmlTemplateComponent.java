/*
 * Renders the "Commands" hint of the welcome screen as one HTML table row with two cells: the left
 * cell lists how to select issues and apply commands, and the right cell shows a command demo
 * image. renderTemplate appends fixed markup to the TBuilderContext and fills in the command
 * dialog key stroke, the help link and the demo container's cn and id attributes. The indentation
 * changes are balanced, seven increases against seven decreases. getTemplateComponent reuses an
 * earlier child of the current parent or creates a new instance, then applies the given
 * parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A hint template without inputs; doPopulateBindings is empty and all output comes from
 * renderTemplate.
 */
public class Hint4_HtmlTemplateComponent extends TemplateComponent {
  public Hint4_HtmlTemplateComponent(TemplateComponent parent, String inputName, Map<String, Object> parameters) {
    // With a parent but no action controller, null is passed to the superclass as the controller.
    super(null, parent, inputName, parameters);
  }

  public Hint4_HtmlTemplateComponent(TemplateComponent parent, String inputName) {
    super(null, parent, inputName);
  }

  public Hint4_HtmlTemplateComponent(TemplateActionController templateActionController, String inputName, Map<String, Object> parameters) {
    super(templateActionController, null, inputName, parameters);
  }

  public Hint4_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String inputName, Map<String, Object> parameters) {
    super(templateActionController, parent, inputName, parameters);
  }

  public Hint4_HtmlTemplateComponent(Map<String, Object> parameters) {
    // A root component with the fixed input name "Hint4" and no parent or controller.
    super(null, null, "Hint4", parameters);
  }

  public Hint4_HtmlTemplateComponent() {
    super(null, null, "Hint4");
  }

  @Override
  public void createExecutor() {
    // Each instance installs its own InheritTransactionExecutor.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The opening row, cell and list tags each raise the indent, and their closing tags lower it
    // again before being appended.
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Commands</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("To select several issues from the list, press <span class=\"shortcut\">Space</span> at each of them.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The shortcut span opens before "any letter or " and closes after the key stroke, so the
    // whole phrase shares the shortcut style.
    builderContext.append("Press <span class=\"shortcut\">any letter or ");
    // The CommandDialog key stroke presentation comes from the "keyContainer" bean at render time
    // and is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CommandDialog").getPresentation()));
    builderContext.append("</span> right in the list of issues to apply one or several commands to all selected issues.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The sample command is a static anchor with href "javascript:void(0)" styled as a shortcut;
    // the quotes around the example values are written as &quot; entities.
    builderContext.append("Commands are very similar to search queries: for example, to change state of selected issues to &quot;In Progress&quot; and assign them to tag &quot;Fix it today&quot;, type <a href=\"javascript:void(0)\" class=\"shortcut\">state In Progress tag Fix it today</a> in the Command window.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("See <a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help page name is appended to YouTrackInit.helpBaseUrl already URL-encoded, and the
    // combined URL is only HTML-escaped here.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Commands"));
    builderContext.append("\">Help: Commands</a> for details.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The label "demo4" supplies the cn reference path, appended without escaping, and in the next
    // steps the id via checkId on its full labeled input name.
    builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("demo4")));
    builderContext.append("\"");
    // Template parameter attributes are added inside the opening div tag, before its id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demo4"))));
    builderContext.append("\"");
    builderContext.append(" class=\"demo\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The commands demo image URL is resolved from a classpath resource and escaped for the src
    // attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-commands-demo.png", true)));
    builderContext.append("\" alt=\"YouTrack Commands Demo\" title=\"YouTrack Commands Demo\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // This final decreaseIndent brings the builder back to its entry indent before the closing row
    // tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // An indented empty string and a newline follow the row, so the output ends with one more
    // line.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters pParam) {

  }

  /**
   * Factory used while rendering a parent: it returns the parent's earlier child for inputName if
   * one exists, otherwise a new one, and in both cases sets the parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String inputName, Map<String, Object> parameters) {
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent component;
    if (parent != null) {
      component = builderContext.getOldChildTemplateComponent(inputName);
      if (component == null) component = new Hint4_HtmlTemplateComponent(parent, inputName);
    } else {
      // Without a current template component, the new root instance takes the name "Hint4" and the
      // inputName argument is not used.
      component = new Hint4_HtmlTemplateComponent();
    }
    component.setTemplateParameters(parameters);
    return component;
  }


}
