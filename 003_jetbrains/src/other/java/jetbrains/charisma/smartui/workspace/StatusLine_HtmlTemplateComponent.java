/*
 * Renders a status line for an issue list: a div holding report and export links, an issue-count
 * sentence, an optional sort description, an optional "Save this search" link and an optional "Did
 * you mean" box. The hooks before rendering put variables in the template map. onEnter stores the
 * checked filter's sort properties as "sort", initTemplateVariables computes "match" and
 * "convertedQuery" through getCountAfterConvert, and doBeforeRender computes "canSaveSearch".
 * renderTemplate only reads those variables and the "filterData" and "pagerInfo" parameters,
 * unboxing the Boolean and Integer ones, so they must be set before it runs. Event handlers turn a
 * click on "showReleaseNotes" into a redirect and expose the two helper methods as method-call
 * events.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;


import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class StatusLine_HtmlTemplateComponent extends TemplateComponent {

  /**
   * These constructors differ only in which of action controller and parent component they
   * receive; the one not given is passed to TemplateComponent as null.
   */
  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "StatusLine", the same name getTemplateComponent
   * relies on when it builds a root component.
   */
  public StatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatusLine", templateParameters);
  }

  public StatusLine_HtmlTemplateComponent() {
    super(null, null, "StatusLine");
  }

  /**
   * Registers three handlers: a click on the "showReleaseNotes" widget, and one event path for
   * each of the two helper methods.
   */
  protected void initEventHandlers() {

    // The redirect targets the ReleaseNotes template with projectKey set to the project's
    // shortName and q set to the filter's input query, the same URL renderTemplate writes into the
    // link's href; the "filterData" parameter must be present for the casts and calls to succeed.
    addEventHandler(new TemplateEventHandler(getWidget("showReleaseNotes").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(((FilterData)StatusLine_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((FilterData)StatusLine_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      }
    }));
    // These handlers call the helpers and discard their results, so only side effects remain, such
    // as getCountAfterConvert storing "convertedQuery" in the template variables.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCountAfterConvert")) {
      @Override
      public void handle() {
        StatusLine_HtmlTemplateComponent.this.getCountAfterConvert();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getSortByString")) {
      @Override
      public void handle() {
        StatusLine_HtmlTemplateComponent.this.getSortByString();
      }
    });
  }

  /**
   * getCountAfterConvert and getSortByString both read this executor to decide whether to open
   * their own session or run in the thread's current one.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * canSaveSearch is true only when the current user has CREATE_WATCH_FOLDER, filterData is
   * non-null and the filter has no parse errors; the && order makes the null check guard the
   * getFilter call that follows it.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    getTemplateVariables().put("canSaveSearch", ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident()) && getTemplateParameters().get("filterData")!=null && Sequence.fromIterable(((FilterData)getTemplateParameters().get("filterData")).getFilter().getParseErrors()).isEmpty());
  }

  /**
   * convertedQuery must be reset before getCountAfterConvert runs: that method writes a suggestion
   * only when it finds one with issues, and resetting afterwards would erase it.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("convertedQuery", (String)null);
    // match is 0 when there is no usable suggestion; otherwise it is the size value from
    // getCountAfterConvert, whose sign renderTemplate uses to choose between an exact count and a
    // "+" count.
    getTemplateVariables().put("match", ((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCountAfterConvert());
  }

  /**
   * "sort" holds pairs of field and direction flag, copied to a list; the flag may be null,
   * meaning no direction is printed. Both the count sentence and getSortByString read it.
   */
  protected void onEnter() {
    getTemplateVariables().put("sort", Sequence.fromIterable(((FilterData)getTemplateParameters().get("filterData")).getCheckedFilter().getSortProperties()).toListSequence());
  }
  /**
   * The element id comes from ParameterUtil, with the full labeled name of "statusLine" as the
   * fallback argument, and is registered as the refresh target before tryRenderHidden can end
   * rendering early with nothing more written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine"));
    setRefreshElementId(id);

    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // Every named element below follows the same pattern: cn gets getRefPath of the widget name,
    // then the template-parameter attributes, then an id that is checked and HTML-escaped.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusLine"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"importLinks\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // canSaveSearch controls both this "Create matrix report" item and the later "Save this
    // search" link; a null value here would fail on unboxing, so doBeforeRender must already have
    // run.
    if (((Boolean)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("canSaveSearch"))) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveReportLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveReportLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Create matrix report</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // The export items appear only when hasResults(true) holds; the CSV item is also hidden from
    // the guest user, while the HTML item is shown to everyone who sees the list.
    if (((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).hasResults(true)) {
      if (!(((UserImpl)jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The CSV link calls the "exportCsvQuery" action of "Export" with the project shortName
        // and the filter's input query, escaped for use inside the href attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("Export", "exportCsvQuery", true, true, new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">Issues in CSV</a>");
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
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleaseNotes"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleaseNotes"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // This href is built the same way as the redirect in the showReleaseNotes click handler, so
      // both lead to the same ReleaseNotes URL.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(((FilterData)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((FilterData)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Issues in HTML</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"issuesFound\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // PagerInfo.getSizeString receives four texts (none, one, exact count, and lower bound "%d+")
    // and picks one. The two count texts end with "." only when sort is empty, because otherwise
    // the sort link follows and closes the sentence. For example, with sort empty the text is
    // "Found %d issues.", and with sort non-empty it is "Found %d issues", continued by " sorted
    // by: …" and the "." after the anchor.
    builderContext.append(HtmlStringUtil.html((((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getSizeString("No issues found.", "Found one issue.", "Found %d issues" + (Sequence.fromIterable(((Iterable<Tuples._2<BaseField, Boolean>>)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("sort"))).isEmpty() ? "." : ""), "Found %d+ issues" + (Sequence.fromIterable(((Iterable<Tuples._2<BaseField, Boolean>>)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("sort"))).isEmpty() ? "." : "")))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The sort link needs both a non-empty sort list and a total size above one; the zero and one
    // texts passed above already end with their own period.
    if (Sequence.fromIterable(((Iterable<Tuples._2<BaseField, Boolean>>)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("sort"))).isNotEmpty() && ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > 1) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The sort text is appended without HtmlStringUtil.html because getSortByString embeds <b>
      // tags that must reach the page as markup.
      builderContext.append(((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSortByString());
      builderContext.append("</a>.");
      builderContext.appendNewLine();
    }
    if (((Boolean)((StatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("canSaveSearch"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveSearchLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveSearchLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Save this search</a>.");
      builderContext.appendNewLine();
    }
    // The suggestion box is written only for a non-zero match, which getCountAfterConvert produces
    // only after it has stored a non-empty convertedQuery.
    if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("match")) != 0) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeResults"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeResults"))));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeClose"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeClose"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Hide"));
      builderContext.append("\"");
      builderContext.append(" class=\"delete\"");
      builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("Did you mean <a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("convertedLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("convertedLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Click to get suggested search results"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The suggested link points to the Issues template with the same project and the converted
      // query as q; the same query is shown escaped between typographic quotes.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("convertedQuery")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">&ldquo;");
      builderContext.append(HtmlStringUtil.html(((String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("convertedQuery"))));
      builderContext.append("&rdquo;</a>?");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" It matches ");
      // The count prints the absolute value, adds "+" only when match is negative (zero never
      // reaches here), and uses the plural when the absolute value exceeds one. For example, 1
      // gives "1 issue.", 3 gives "3 issues.", and -10 gives "10+ issues."
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(Math.abs(((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("match"))))));
      builderContext.append(HtmlStringUtil.html((((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("match")) > 0 ? "" : "+")));
      builderContext.append(" issue");
      builderContext.append(HtmlStringUtil.html((Math.abs(((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("match"))) > 1 ? "s" : "")));
      builderContext.append(".");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Left empty, so this template copies no values back into bindings.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Finds a "did you mean" rewrite of the current query and counts its issues. It returns 0 when
   * filterData or its filter is missing, when there is no suggestion, or when the suggestion has
   * parse errors, equals the input, is empty or matches no issues. Otherwise it stores the
   * rewritten query as "convertedQuery" and returns the SizeUtil result.
   */
  public int getCountAfterConvert() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // If the thread already runs in this executor's session, the body uses it directly; otherwise
    // it opens one with prolog and start, and epilog closes it in finally.
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) tran = exec.prolog();
    try {
      if (useExec) exec.start();
      // Early returns still pass through finally, so a session opened here is always handed to
      // epilog.
      if (getTemplateParameters().get("filterData") == null) {
        return 0;
      }
      ParseResult lastFilter = ((FilterData)getTemplateParameters().get("filterData")).getFilter();
      int countAfterQueryConvert = 0;
      if (lastFilter != null) {
        String query = lastFilter.getInputQuery();

        ParseResult parseResult = IssueSearchRequest.getInstance().getDidYouMean(query, ((FilterData)getTemplateParameters().get("filterData")).getProject());
        if (parseResult != null) {
          String newQuery = parseResult.build();
          // All three checks must hold: the rewrite parsed cleanly, differs from the input
          // (ObjectUtils.equals treats two nulls as equal) and is not null or empty.
          if (Sequence.fromIterable(parseResult.getParseErrors()).isEmpty() && !(ObjectUtils.equals(newQuery, query)) && StringUtils.isNotEmpty(newQuery)) {
            Context context = new Context();
            context.setProject(((FilterData)getTemplateParameters().get("filterData")).getProject());

            Iterable<Entity> didYouMeanIssues = IssueSearchRequest.getInstance().getIssues(parseResult, context, ((FilterData)getTemplateParameters().get("filterData")).getUser(), true, false);
            if (!(QueryOperations.isEmpty(didYouMeanIssues))) {
              // This value becomes "match"; convertedQuery is written only here, together with the
              // non-zero count, which keeps the two variables consistent.
              countAfterQueryConvert = SizeUtil.getSizeAtLeast(didYouMeanIssues, 10);
              getTemplateVariables().put("convertedQuery", newQuery);
            }
          }
        }
      }
      return countAfterQueryConvert;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw (RuntimeException)ex;
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) exec.epilog(tran);
    }

  }

  /**
   * Builds the HTML continuation of the count sentence from "sort". Each field's sort name is
   * wrapped in <b>, with ", " between fields and " asc" for true, " desc" for false and nothing
   * for null. For example, [(A,false),(B,null)] gives " sorted by: <b>A</b> desc, <b>B</b>".
   * Session and exception handling match getCountAfterConvert.
   */
  private String getSortByString() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) tran = exec.prolog();
    try {
      if (useExec) exec.start();
      // The leading space is needed because the text follows the count sentence directly, which
      // has no trailing period when sort is non-empty.
      StringBuilder builder = new StringBuilder(" sorted by: ");
      boolean first = true;
      for (Tuples._2<BaseField, Boolean> it : Sequence.fromIterable((Iterable<Tuples._2<BaseField, Boolean>>)getTemplateVariables().get("sort"))) {
        // first suppresses the separator before the first entry only, so one field yields no
        // comma.
        if (first) {
          first = false;
        } else {
          builder.append(", ");
        }
        builder.append("<b>").append(it._0().getSortName()).append("</b>");
        if (it._1() != null) {
          builder.append(it._1() ? " asc" : " desc");
        }
      }

      return builder.toString();

    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) throw (RuntimeException)ex;
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) exec.epilog(tran);
    }

  }

  /**
   * Factory used while building a page. Inside a parent it reuses the child component the builder
   * already holds under templateName and otherwise creates a new child of the current component;
   * without a current component it creates a root one named "StatusLine". In every case the given
   * parameters replace the component's template parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new StatusLine_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
