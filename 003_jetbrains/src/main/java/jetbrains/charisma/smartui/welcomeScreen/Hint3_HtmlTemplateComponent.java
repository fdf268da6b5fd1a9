/*
 * Renders one welcome-screen hint as a two-cell HTML table row: the left cell holds the issue
 * creation and editing tips, the right cell holds a demo screenshot. renderTemplate writes
 * straight into the TBuilderContext, pairing every increaseIndent with a decreaseIndent so the
 * text after the row is at the indent it started at. Keyboard shortcut labels are looked up from
 * the "keyContainer" bean on each render. Named elements ("boolmarkletLink", "demo3") get their cn
 * and id attributes from the current template component. getTemplateComponent is the factory a
 * parent template uses to obtain or reuse an instance.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.smartui.workspace.ScriptletBookmark;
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
 * A template component with no bindings of its own; all its output is produced in renderTemplate.
 */
public class Hint3_HtmlTemplateComponent extends TemplateComponent {
  public Hint3_HtmlTemplateComponent(TemplateComponent parent, String inputName, Map<String, Object> parameters) {
    // With a parent but no controller, the controller argument is passed to the superclass as
    // null.
    super(null, parent, inputName, parameters);
  }

  public Hint3_HtmlTemplateComponent(TemplateComponent parent, String inputName) {
    super(null, parent, inputName);
  }

  public Hint3_HtmlTemplateComponent(TemplateActionController templateActionController, String inputName, Map<String, Object> parameters) {
    super(templateActionController, null, inputName, parameters);
  }

  public Hint3_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String inputName, Map<String, Object> parameters) {
    super(templateActionController, parent, inputName, parameters);
  }

  public Hint3_HtmlTemplateComponent(Map<String, Object> parameters) {
    // A root instance: no controller, no parent, and the fixed input name "Hint3", which
    // getTemplateComponent also gets through the no-argument form.
    super(null, null, "Hint3", parameters);
  }

  public Hint3_HtmlTemplateComponent() {
    super(null, null, "Hint3");
  }

  @Override
  public void createExecutor() {
    // Each instance gets a fresh InheritTransactionExecutor as its executor.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Indentation is tracked by the builder, so each opening tag is followed by increaseIndent and
    // each closing tag is preceded by decreaseIndent; nine of each appear here, and adding a tag
    // without its partner shifts everything the parent renders afterwards.
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h2>Create/Edit Issue</h2>");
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
    builderContext.append("Press <span class=\"shortcut\">");
    // The NewIssue key stroke's presentation text is fetched from the key container and
    // HTML-escaped before it goes inside the shortcut span.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
    builderContext.append("</span> or click the New Issue button in the top menu to create new issue from within YouTrack.");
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
    builderContext.append("Use bookmarklet to create an issue from any page in your browser, even without opening YouTrack. Drag <a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path of the "boolmarkletLink" label within the
    // current template component; this value is appended without escaping.
    builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("boolmarkletLink")));
    builderContext.append("\"");
    // Template parameter attributes are inserted between cn and id, so they land inside the
    // opening anchor tag.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from checkId applied to the full labeled input name of "boolmarkletLink", so it
    // is derived from this component's place in the template tree.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("boolmarkletLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"noteBrd\"");
    builderContext.append(" href=\"");
    // The href is the script text from ScriptletBookmark prefixed with "javascript:", and the
    // whole string is escaped by HtmlStringUtil.html before it is placed in the quoted attribute.
    builderContext.append(HtmlStringUtil.html("javascript:" + ScriptletBookmark.getContent()));
    // This text ends in "\n" and is followed by appendNewLine and an indented empty append, so the
    // list item closes with an extra blank line.
    builderContext.append("\">Create Issue</a> to the browser toolbar. For Internet Explorer users: add this link to your Favorites.\n");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>Modify issue attributes right in the list of issues by clicking them and selecting new values.\n</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Press <span class=\"shortcut\">");
    // The EditIssue key stroke is looked up the same way; the closing span tag comes after " or
    // double click", so that phrase is rendered with the shortcut class too.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("EditIssue").getPresentation()));
    builderContext.append(" or double click</span> an issue to switch to issue editing mode &mdash; without even leaving the list of issues!\n");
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
    builderContext.append("Press <span class=\"shortcut\">Enter</span> or click issue summary to open the issue in a new page.\n\n");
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
    builderContext.append("See ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"reference\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help link appends an already URL-encoded page name to YouTrackInit.helpBaseUrl; "%2C"
    // stands for a comma and is left as it is, and only HTML escaping is applied.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Contextual+Help.+Create%2C+Edit+Issue"));
    builderContext.append("\">Help: Create, Edit Issues</a>");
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
    // The demo container uses the label "demo3" for both its cn reference path and its id, in the
    // same way as the link above.
    builderContext.append((builderContext.getCurrentTemplateComponent().getRefPath("demo3")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("demo3"))));
    builderContext.append("\"");
    builderContext.append(" class=\"demo\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // The screenshot URL is resolved from a classpath resource path by UrlUtil and HTML-escaped
    // for the src attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("demo/charisma-edit-demo.png", true)));
    builderContext.append("\" alt=\"YouTrack Edit Demo\" title=\"YouTrack Edit Demo\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // This is the last decreaseIndent, which brings the builder back to the level it had on entry
    // before the row is closed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters pParam) {

  }

  /**
   * Returns the component to render under inputName: the existing child is reused when there is
   * one, and a new instance is built otherwise.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String inputName, Map<String, Object> parameters) {
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    TemplateComponent component;
    if (parent != null) {
      // Under a parent, the child built for the same inputName in an earlier pass is looked up
      // first, and a new child is created only if that lookup returns null.
      component = builderContext.getOldChildTemplateComponent(inputName);
      if (component == null) component = new Hint3_HtmlTemplateComponent(parent, inputName);
    } else {
      // With no current component there is no parent to attach to, so a root instance named
      // "Hint3" is made and inputName is ignored.
      component = new Hint3_HtmlTemplateComponent();
    }
    // Parameters are set on both reused and new components, so a reused child always renders with
    // the parameters of the current call.
    component.setTemplateParameters(parameters);
    return component;
  }


}
