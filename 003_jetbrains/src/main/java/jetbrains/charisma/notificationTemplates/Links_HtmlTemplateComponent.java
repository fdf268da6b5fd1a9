/*
 * Renders an HTML fragment of inline list items for a notification. It writes one item holding the
 * "text" parameter, then one link item for each issue in the "to" parameter; each link points at
 * the issue's URL for the "dest" entity and is styled by whether the issue is resolved.
 * getTemplateComponent supplies the component and reuses a same-named child from the builder
 * context when one exists. renderTemplate reads everything straight from the template parameters
 * at render time, since doPopulateBindings binds nothing.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Links_HtmlTemplateComponent extends TemplateComponent {
  
  public Links_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public Links_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public Links_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public Links_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * The map-only and no-argument constructors fix the template name to "Links" and leave both
   * parent and action controller null.
   */
  public Links_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Links", templateParameters);
  }
  
  public Links_HtmlTemplateComponent() {
    super(null, null, "Links");
  }
  
  /**
   * Sets the executor field to a fresh InheritTransactionExecutor on every call, replacing any
   * executor set before.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  /**
   * Left empty because every value shown is read from the template parameters inside
   * renderTemplate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  
  /**
   * For two issues the output is a label item followed by two link items. Each increaseIndent is
   * paired with a decreaseIndent, so every item starts again at the indent it was opened with.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<li style=\"display: inline;font-size: 80%;line-height: 1.2em;list-style-image: none;list-style-position: outside;list-style-type: none;margin: 0 0.3em 0 0;padding: 0 0 0.38em;vertical-align: middle;text-align: left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The label text is appended without HtmlStringUtil.html, unlike the issue ids and URLs
    // written below.
    builderContext.append((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text"));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // The "to" value must be an Iterable of entities. If the key is missing, the cast succeeds on
    // null but the loop throws NullPointerException; an empty Iterable leaves only the label item.
    for(Entity issue: (Iterable<Entity>) ((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("to"))) {
      builderContext.appendIndent();
      builderContext.append("<li style=\"display: inline;font-size: 80%;line-height: 1.2em;list-style-image: none;list-style-position: outside;list-style-type: none;margin: 0 0.3em 0 0;padding: 0 0 0.38em;vertical-align: middle;text-align: left\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The IssueImpl behaviour object is fetched again for each call. Resolved issues get a grey
      // struck-through link and open ones a blue undecorated link; apart from the style attribute,
      // the two branches write identical markup.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" style=\"color: #676E75;text-decoration: line-through\"");
        builderContext.append(" href=\"");
        // The URL is computed for the "dest" entity and this issue, then HTML-escaped because it
        // sits inside a quoted attribute.
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dest"), issue)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" style=\"color: #084B96;text-decoration: none\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dest"), issue)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }
  
  /**
   * Looks for an existing child of the current component named templateName so that a rebuild
   * reuses it, and creates a new child under that parent only when none is found. With no current
   * component it creates a root "Links" component instead. Parameters are set last in every case,
   * so a reused component also receives the new values.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Links_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Links_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
  
}
