/*
 * Renders a page of ten non-draft issues starting at offset "p", followed by paging links. When
 * built by the Light action, initTemplateParameters parses "p" from the action parameters, and
 * onEnter then defaults it to 0. renderTemplate reads "p" back from the builder context's current
 * template component to choose the slice and build the links. Each issue becomes two table rows:
 * one with its id and summary, both linking to the PrintIssue template, and one with its
 * description. getTemplateComponent creates or reuses the component when this template is included
 * from another one.
 */
package jetbrains.charisma.smartui.light;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Light_RootHtmlTemplateComponent extends TemplateComponent {
  public  Light_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public  Light_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public  Light_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public  Light_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name, the template name defaults to "Light".
   */
  public  Light_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Light", templateParameters);
  }

  public  Light_RootHtmlTemplateComponent() {
    super(null, null, "Light");
  }

  @Override
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Defaulting a missing "p" to 0 keeps the later skip, the +10 and the > 0 test from unboxing
    // null. A request with no p therefore shows the first ten issues.
    getTemplateParameters().put("p", ((((Integer)getTemplateParameters().get("p")) != null) ? ((Integer)getTemplateParameters().get("p")) : 0));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Starts from all "Issue" entities, removes drafts, skips the first p, then takes p + 10 - p,
    // which is 10. With p = 20 it skips 20 and renders the 21st to 30th issues. Fewer rows appear
    // when fewer issues remain.
    for (final Entity issue : QueryOperations.<Entity>take(QueryOperations.<Entity>skip(IssueImpl.removeDrafts(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll())), ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) + 10 - ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h1>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // Both cells link to the PrintIssue template. The issue entity is passed as the "issue"
      // query parameter through the typeConvertManager bean, and the URL is HTML-escaped before it
      // goes into the href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("PrintIssue", "", new QueryParameter("issue", issue, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      // The first cell shows the issue id returned by IssueImpl.getId, HTML-escaped.
      builderContext.append(HtmlStringUtil.html((((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue"))).getId(issue)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h1>");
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
      builderContext.append("<h1>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("PrintIssue", "", new QueryParameter("issue", issue, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      // The second cell shows the issue's "summary" property as a String, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.<String>get(issue, "summary", String.class, null))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h1>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Wiki descriptions have their markup removed by the remove-markup processor before display.
      // Plain descriptions are only HTML-escaped.
      if (((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isWikiDescription(issue)) {
        builderContext.appendIndent();
        // ContentBuilder.toString runs the closure to capture the processor's output as a string.
        // That string goes through BaseHtmlStringUtil.html and then HtmlStringUtil.html before it
        // is appended.
        builderContext.append(HtmlStringUtil.html(BaseHtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append(((CharismaWikiProcessorRemoveMarkup)CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))).setIssueLinkissue(issue).processSafe(builderContext));
          }

        }, false))));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))));
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // A horizontal rule at the end of the description cell separates one issue from the next.
      builderContext.append("<hr/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" class=\"jt-player-item\"");
    builderContext.append(" href=\"");
    // The Next link is always rendered and points at offset p + 10, even when fewer than ten
    // issues were shown. From p = 20 it leads to p = 30.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) + 10, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Next 10 issues &raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Previous appears only past the first page. Math.max keeps the target offset at 0 or above,
    // so p = 5 links to 0 and p = 30 links to 20.
    if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) > 0) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"jt-player-item\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Light", "", new QueryParameter("p", Math.max(0, ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")) - 10), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&laquo; Previous 10 issues");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // templateActionController is set only by the constructors that take one. The component made
    // by the Light action has it; components built by getTemplateComponent do not, so they fall
    // back to the superclass parameters.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<String, Object>();
      // The raw "p" action parameter string is converted to an Integer by the typeConvertManager
      // bean. A null result is replaced by 0 later in onEnter.
      MapSequence.fromMap(rootMap).put("p", (Integer)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("p"), Integer.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Returns a component for including this template inside another. Under a current template
   * component, it reuses builderContext's old child component of that name if there is one, and
   * otherwise builds a new child. With no current component, it builds a standalone "Light"
   * component. In every case the given templateParameters are set on the result.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Light_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Light_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
