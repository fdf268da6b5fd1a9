/*
 * Renders the printable view of one issue. It writes a header with the application logo and a link
 * to the issue's full page, then nests a "PrintIssueContent" child component for the same issue.
 * The issue entity comes from the "issue" template parameter. When an action controller is
 * present, initTemplateParameters fills that parameter by converting the action's "issue" string.
 * onEnter sets the localized title that the logo's alt and title attributes read, so it has to run
 * before renderTemplate. renderTemplate and doBuildComponentTree create or reuse the same child
 * with identical parameters; the first writes markup and the second only builds the component
 * tree.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PrintIssue_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Localized product title used for the logo's alt and title text; it stays null until onEnter
   * assigns it.
   */
  private String title;

  public PrintIssue_RootHtmlTemplateComponent(TemplateActionController taController, String templateName, Map<String, Object> templateParameters) {
    super(taController, null, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateActionController taController, TemplateComponent parentViewComponent, String templateName, Map<String, Object> templateParameters) {
    super(taController, parentViewComponent, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateComponent parentViewComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentViewComponent, templateName, templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent(TemplateComponent parentViewComponent, String templateName) {
    super(null, parentViewComponent, templateName);
  }

  /**
   * Constructors that take no template name default it to "PrintIssue", and those without a
   * controller or parent pass null for it to the superclass.
   */
  public PrintIssue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssue", templateParameters);
  }

  public PrintIssue_RootHtmlTemplateComponent() {
    super(null, null, "PrintIssue");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Puts the issue's title under "title" for the layout. The entity is wrapped as the "Issue"
    // persistent class, and the same entity is passed back to getTitle.
    MapSequence.fromMap(templateParameters).put("title", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getTitle(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access depends only on whether the current component's issue grants the READ operation;
    // nothing else is checked here.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(OperationImpl.READ.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
  }

  protected void onEnter() {
    // The title is looked up once on entry and then reused for both logo attributes during
    // rendering.
    this.title = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrintIssue.JetBrains_Issue_Bug_Tracker");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"print-header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img");
    builderContext.append(" src=\"");
    // The logo URL comes from the shared "applicationMetaData" entity bean, not from the issue,
    // and is HTML-escaped before it goes into the src attribute.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // The logo is always rendered at a fixed 125 by 25 size, whatever the image's own dimensions
    // are.
    builderContext.append(HtmlStringUtil.html(125));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\"");
    builderContext.append(" class=\"logo\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's ref path for "fullVersion", and the id below is
    // derived from the full labeled input name of that same key, so both refer to one link.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullVersion"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullVersion"))));
    builderContext.append("\"");
    builderContext.append(" class=\"link\"");
    builderContext.append(" href=\"");
    // The href points to the "Issue" template with an issueId query parameter. The value is the
    // issue's id, serialized through the typeConvertManager bean and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrintIssue.Issue_Full_Version", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The child gets the same issue entity, the flag "fsi" set to true and an explicit null
    // "filterData" entry, so the key is present even without a filter.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("fsi", true);
    childTemplateParameters.put("filterData", null);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a parent, a child kept under "PrintIssueContent" from an earlier build is reused with
    // fresh parameters, and a new child is created only if none exists. Without a parent, the
    // child is created with a null controller, parent and template name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintIssueContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set in both branches, so the child can be found by "PrintIssueContent" even
    // when it has no parent.
    childTemplateComponent.setRefName("PrintIssueContent");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // The child is registered under its template name only when a parent exists; a parentless
      // child is built but stays attached to nothing.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building the child after the header has been written puts the issue content below the header
    // in the output.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    childTemplateParameters.put("fsi", true);
    childTemplateParameters.put("filterData", null);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "PrintIssueContent";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Same reuse logic as in renderTemplate, but here the child is added to the parent in both
      // branches and no ref name is set.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new PrintIssueContent_HtmlTemplateComponent(childTemplateParameters);
    }
    // Builds the child's subtree without writing any markup.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = this.templateActionController;
    // Only a request that carries an action controller gets a fresh parameter map; otherwise the
    // superclass supplies the parameters.
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // The action's "issue" parameter arrives as a string and is turned into an Entity by the
      // typeConvertManager bean, keyed by the Entity class name.
      MapSequence.fromMap(rootMap).put("issue", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("issue")), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
