/*
 * Renders the navigation hint of the welcome screen as an HTML table row. The left cell lists
 * keyboard shortcuts and a help link, and the right cell shows a demo image inside a named div.
 * renderTemplate writes all markup into the TBuilderContext and looks up four key bindings from
 * the keyContainer bean at render time. getTemplateComponent chooses between reusing a stored
 * child, creating a child, or creating a root instance. The component binds nothing back from
 * requests.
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

public class Hint2_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors vary only in which of controller, parent and parameters are supplied;
   * whichever controller or parent is missing reaches the base class as null.
   */
  public Hint2_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Hint2_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Hint2_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Hint2_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name fix it as Hint2, which is the name a root instance from
   * getTemplateComponent receives.
   */
  public Hint2_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Hint2", templateParameters);
  }

  public Hint2_HtmlTemplateComponent() {
    super(null, null, "Hint2");
  }

  @Override
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Output starts at the context's current indent, and the 9 increaseIndent calls are matched by
    // 9 decreaseIndent calls, so the context's indent is back where it began once the row is
    // written.
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Navigate</h2>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Navigation is easier with keyboard shortcuts:");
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
    // Esc and Enter are written as fixed text, while the other two items take their keys from
    // keyContainer and change with the configured bindings.
    builderContext.append("<span class=\"shortcut\">Esc</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" switches focus between the search box and the list of issues.");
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
    builderContext.append("<span class=\"shortcut\">");
    // The presentations for MoveToSearchFieldFromIssueList and MoveToIssueListFromSearchField are
    // joined with a slash inside one shortcut span, each escaped separately.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveToSearchFieldFromIssueList").getPresentation()));
    builderContext.append("/");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("MoveToIssueListFromSearchField").getPresentation()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" arrow keys navigate up and down the list of issues.");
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
    builderContext.append("<span class=\"shortcut\">");
    // The keyContainer bean is looked up again for each key; the CollapseIssue and ExpandIssue
    // presentations are joined the same way as the previous pair.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseIssue").getPresentation()));
    builderContext.append("/");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("ExpandIssue").getPresentation()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" arrow keys help collapse/expand issue details, such as issue description and comments.");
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
    builderContext.append("<span class=\"shortcut\">Enter</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" opens the highlighted issue in a separate page.");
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
    // The help link is helpBaseUrl followed by a page name and is escaped for the href attribute;
    // it opens in a new window or tab.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Navigate"));
    builderContext.append("\">Help: Navigate</a> for details.");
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
    // The cn attribute carries this component's ref path for demo2, so the div can be found as a
    // named element of the component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("demo2"));
    builderContext.append("\"");
    // Template parameter attributes are written while the div tag is still open, so this call has
    // to stay before the closing '>'.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is the full labeled input name for demo2, checked through checkId and escaped for the
    // quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demo2"))));
    builderContext.append("\"");
    builderContext.append(" class=\"demo\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The demo image address comes from a classpath resource path resolved by UrlUtil and is
    // escaped before being placed in src.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-navigation-demo.png", true)));
    builderContext.append("\" alt=\"YouTrack Navigate Demo\" title=\"YouTrack Navigate Demo\"/>");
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
    // After the closing tr, the output ends with one indented empty line at the starting level.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * The body is empty because the template contains no form fields whose values would need
   * binding.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Supplies the instance a parent template renders. With a current component in the context, it
   * reuses the old child stored under templateName and builds a new child only when that lookup
   * returns null. With no current component, it builds a root named Hint2 and ignores
   * templateName; for example, templateName "nav" still yields a component named Hint2. Whatever
   * instance is chosen, templateParameters replace its parameters before it is returned.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Hint2_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Hint2_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
