/*
 * Renders one welcome-screen hint as an HTML table row. The left cell holds search tips and help
 * links, and the right cell holds a demo image. The TemplateComponent base drives the component:
 * renderTemplate writes markup into the TBuilderContext, and getTemplateComponent picks or builds
 * the instance a parent renders. The application name and one key binding are read from service
 * beans each time the row is rendered. Each nested element raises the indent and lowers it after
 * its closing tag, so the row closes at the level it opened.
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

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Hint1_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of controller, parent and parameters they receive; a
   * controller or parent that is left out is passed to the base class as null.
   */
  public Hint1_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Hint1_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Hint1_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Hint1_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the component is named Hint1, which is the name
   * getTemplateComponent uses when it creates a root instance.
   */
  public Hint1_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Hint1", templateParameters);
  }

  public Hint1_HtmlTemplateComponent() {
    super(null, null, "Hint1");
  }

  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Indentation starts at the context's current level, and the method pairs 8 increaseIndent
    // calls with 8 decreaseIndent calls, so the level after the closing tr matches the level
    // before the opening one.
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Search</h2>");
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
    builderContext.append("Tell ");
    // The application name comes from the centralManager bean on each render and is HTML-escaped
    // because it is runtime text placed inside literal markup.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    // Literal text is not escaped at run time, so the apostrophe is written already encoded as
    // &#39;.
    builderContext.append(" what you&#39;re looking for using search queries such as <a");
    // The cn attribute holds this component's ref path for searchExample1, which ties the anchor
    // to a named element of the component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample1"));
    builderContext.append("\"");
    // Template parameter attributes are appended while the anchor tag is still open, so this call
    // must come before the closing '>' is written.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the full labeled input name for searchExample1, passed through checkId and then
    // escaped for the quoted attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample1"))));
    builderContext.append("\"");
    builderContext.append(" class=\"shortcut\"");
    builderContext.append(" href=\"javascript:void(0)\">for: me #unresolved</a> or <a");
    // The second link repeats the first link's pattern under the name searchExample2, so the two
    // anchors get distinct ref paths and ids.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchExample2"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchExample2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"shortcut\"");
    builderContext.append(" href=\"javascript:void(0)\">#critical updated: {this week}</a>.");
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
    builderContext.append("Use smart query completion in the search box to reduce typing (press <span class=\"shortcut\">");
    // The key shown is whatever keyContainer presents for ForceComplete, so the hint text follows
    // the configured binding instead of a fixed key.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ForceComplete").getPresentation()));
    builderContext.append("</span> to invoke the completion list at will). ");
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
    builderContext.append("Save searches and share them with other users to create an additional navigation layer.");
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
    // Each help link is helpBaseUrl with a page name appended, escaped because it goes inside an
    // href attribute; target _blank opens it in a new window or tab.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Search+for+Issues"));
    builderContext.append("\">Help: Search for Issues</a> and <a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Saved+Searches"));
    builderContext.append("\">Help: Saved Searches</a> for details.");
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
    // The demo div is registered the same way as the links, under the name demo1, and receives the
    // same template parameter attributes and checked id.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("demo1"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demo1"))));
    builderContext.append("\"");
    builderContext.append(" class=\"demo\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The image address is built from a classpath resource path by UrlUtil and escaped for the src
    // attribute, so no fixed URL is written into the template.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-search-demo.png", true)));
    builderContext.append("\" alt=\"YouTrack Search Demo\" title=\"YouTrack Search Demo\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // After the row is closed, the output ends with one indented empty line at the starting level.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Nothing is populated here because the markup above holds no form fields, only links, a div and
   * an image.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the instance a parent template renders. When the context has a current component, it
   * reuses the old child that the context holds under templateName and creates a child only when
   * that lookup returns null. Without a current component, it creates a root named Hint1, and
   * templateName is then unused. For example, with no current component and templateName "x", the
   * result is named Hint1, not x. In every branch the given parameters replace the instance's
   * parameters.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Hint1_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Hint1_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
