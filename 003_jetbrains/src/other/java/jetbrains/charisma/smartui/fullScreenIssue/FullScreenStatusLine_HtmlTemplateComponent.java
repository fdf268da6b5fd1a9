/*
 * Renders the status bar shown above a full-screen issue as a div of class statusLine, and
 * provides a static factory that reuses or creates the component for a parent template.
 * renderTemplate reads everything from the template parameters. A PageData under "pageData" drives
 * the optional previous/next list and the position counter, while a FilterData under "filterData"
 * and an Entity under "issue" feed the back-to-search link. Markup is appended in document order
 * through the TBuilderContext. Indentation is raised after each opening tag and lowered before its
 * closing tag, so each increaseIndent has a matching decreaseIndent.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FullScreenStatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes straight to TemplateComponent. Forms taking a TemplateComponent set it
   * as parent, forms taking a TemplateActionController set the controller, and null is passed for
   * whichever is absent.
   */
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a caller-supplied name, the template name is fixed to "FullScreenStatusLine". The
   * no-argument form also omits the parameter map, which getTemplateComponent then sets through
   * setTemplateParameters.
   */
  public FullScreenStatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FullScreenStatusLine", templateParameters);
  }

  public FullScreenStatusLine_HtmlTemplateComponent() {
    super(null, null, "FullScreenStatusLine");
  }


  /**
   * Rendering runs under an InheritTransactionExecutor, the same executor IssueChangeHeader
   * installs.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing needs preparing before rendering, so this hook is left empty.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Looks up the "id" parameter, passing the labeled input name for fullScreenStatusLine as the
    // second argument. The result is registered as the refresh element id before any markup is
    // written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullScreenStatusLine"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns before appending anything, so neither
    // the div nor its closing tag is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullScreenStatusLine"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the same "id" key and labeled input name as the lookup above. Its result
    // goes through HtmlStringUtil.html before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullScreenStatusLine"))));
    builderContext.append("\"");
    builderContext.append(" class=\"statusLine\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // pageData is fetched from the parameter map and cast again at each use. If the entry is
    // missing, the cast yields null and this first call throws NullPointerException. When
    // showNextPrev() is false the whole ul is skipped, leaving only the back link inside the div.
    if (((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).showNextPrev()) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"issuesFound clearfix\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The previous-issue item is emitted only when hasPrev() is true; otherwise the counter item
      // becomes the first li.
      if (((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).hasPrev()) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotoPrevIssueLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotoPrevIssueLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Go to previous issue (Ctrl-Left)"));
        builderContext.append("\"");
        builderContext.append(" class=\"backButton\"");
        builderContext.append(" href=\"");
        // The href targets the Issue template keyed by issueId; prevIssue() is wrapped as an
        // IssueImpl to obtain that id. projectKey and query from pageData are added as further
        // parameters, each converted through the typeConvertManager bean.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).prevIssue(), "Issue")).getId(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).prevIssue()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", ((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).getProjectKey(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", ((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).getQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Showing issue #<b>");
      // The counter shows indexOfIssue() and size(). When exactSize() is false a "+" follows the
      // size, so index 3 of an inexact size 50 renders as "Showing issue #3 of 50+ found".
      builderContext.append(HtmlStringUtil.html(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).indexOfIssue()));
      builderContext.append("</b> of <b>");
      builderContext.append(HtmlStringUtil.html(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).size()));
      builderContext.append(HtmlStringUtil.html(!(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).exactSize()) ? "+" : ""));
      builderContext.append("</b> found");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // Mirrors the previous-issue item, built from nextIssue() and emitted only when hasNext() is
      // true.
      if (((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).hasNext()) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotoNextIssueLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotoNextIssueLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Go to next issue (Ctrl-Right)"));
        builderContext.append("\"");
        builderContext.append(" class=\"nextButton\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).nextIssue(), "Issue")).getId(((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).nextIssue()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", ((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).getProjectKey(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", ((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).getQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // Closes the ul opened under showNextPrev, undoing its increaseIndent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backToSearch"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToSearch"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title joins the GoBack keystroke's description and presentation from the keyContainer
    // bean. A description D with presentation P gives "D (P)".
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoBack").getDescription() + " (" +
      ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("GoBack").getPresentation() + ")"));
    builderContext.append("\"");
    builderContext.append(" class=\"back\"");
    builderContext.append(" href=\"");
    // The href targets the Issues template with q set to the page query and projectKey set to the
    // shortName of the filterData project, with null passed as the fallback argument. p is set to
    // getIssuePageNumber(). "#issueid=" plus the id of the "issue" parameter is appended after the
    // URI, and the combined string is escaped as one value.
    builderContext.append(HtmlStringUtil.html(
      UrlUtil.getHtmlTemplateUri("Issues", "projectKey"
          , new QueryParameter("q", ((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).getQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
          , new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
          , new QueryParameter("p", ((PageData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pageData")).getIssuePageNumber(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
        ) + "#issueid=" + ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Back to Search");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Pairs with the increaseIndent after the opening div, returning indentation to its level
    // before rendering began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * No bindings are populated; the rendered markup holds only links and text.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the component a parent template renders under templateName. With a current component
   * present, the one getOldChildTemplateComponent returns is reused when non-null; otherwise a new
   * child of the current component is made. With no current component, a parentless instance named
   * FullScreenStatusLine is created. In every branch the given parameters are set on the component
   * before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (oldChildTemplateComponent != null) {
        templateComponent = oldChildTemplateComponent;
      } else {
        templateComponent = new FullScreenStatusLine_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new FullScreenStatusLine_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
