/*
 * Renders a search diagnostics fragment. It parses the query against the context folder, builds
 * the issue query, optionally narrows it, and then loads one page, recording a timing checkpoint
 * after each step. The temporary server principal is set before these steps and removed in a
 * finally block, so a failing parse, build or fetch still restores it. Output is an HTML table of
 * the step timings plus a total, followed by an ordered list of the loaded issue ids.
 */
package jetbrains.youtrack.debug.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The result of a debug search: the query is parsed and run in the context folder, as the
 * impersonated user when one is given, with or without permission filtering ("secured"), and the
 * time of each step and the first pageSize issues are shown. Nothing is shown before a query is
 * given.
 */
public class SearchDebugResult_HtmlTemplateComponent extends TemplateComponent {
  public SearchDebugResult_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, null, "SearchDebugResult", templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent() {
    super((TemplateActionController) null, null, "SearchDebugResult");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> params = builderContext.getCurrentTemplateComponent().getTemplateParameters();
    String query = (String) params.get("query");
    // A missing query renders nothing at all, not even an empty table, and it also skips
    // impersonation.
    if (query == null) {
      return;
    }
    Entity impersonated = (Entity) params.get("impersonated");
    Entity context = (Entity) params.get("context");
    Integer pageSize = (Integer) params.get("pageSize");
    // Only an actual Boolean.TRUE enables filtering. A missing value, Boolean.FALSE or any
    // non-Boolean object counts as false.
    boolean secured = Boolean.TRUE.equals(params.get("secured"));
    Timings timings = new Timings();
    List<Entity> issues;
    // A null impersonated parameter means no temporary principal is set, and the finally block
    // then has nothing to undo.
    boolean impersonate = !(EntityOperations.equals(impersonated, null));
    if (impersonate) {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(impersonated);
    }
    // Every step in the try block may throw. The finally block unsets the temporary principal
    // whenever one was set, so a failed search never leaves the request holding the impersonated
    // principal.
    try {
      Context searchContext = new Context();
      ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(context), query, searchContext);
      timings.checkpoint("parse");
      Iterable<Entity> result = new RequestBuilder(parseResult, searchContext).issues();
      timings.checkpoint("build query");
      if (secured) {
        // The permission filter is applied for the resident user from CurrentUserResidence, read
        // while any temporary principal is in place.
        result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(result, CurrentUserResidence.getResident());
        timings.checkpoint("apply permissions");
      }
      // The page size falls back to 10 when it is missing or below 1: null or 0 gives 10, and 25
      // gives 25. toListSequence materializes the result here, inside the try block, so the fetch
      // is timed as the get page step and runs before the principal is unset.
      issues = Sequence.fromIterable(QueryOperations.take(result, (pageSize == null || pageSize < 1 ? 10 : pageSize))).toListSequence();
      timings.checkpoint("get page");
    } finally {
      if (impersonate) {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
    builderContext.appendIndent();
    builderContext.append("<table class=\"jt-search-debug-timings\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Writes one row per recorded checkpoint, then a total row. Each value goes through
    // formatNanos and gets an ms suffix.
    for (Map.Entry<String, Long> step : timings.data.entrySet()) {
      row(builderContext, step.getKey(), timings.formatNanos(step.getValue()) + " ms");
    }
    row(builderContext, "total", timings.formatNanos(timings.getTotal()) + " ms");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ol class=\"jt-search-debug-issues\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The list is rendered after the finally block, so getId runs once the temporary principal is
    // already unset.
    for (Entity issue : issues) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      // Ids are HTML-escaped, like the timing cells.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ol>");
    builderContext.appendNewLine();
  }

  /**
   * Writes one table row. Both cells are escaped, so step names and formatted values cannot break
   * the markup.
   */
  private static void row(TBuilderContext builderContext, String name, String value) {
    builderContext.appendIndent();
    builderContext.append("<tr><td>");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
  }

}
