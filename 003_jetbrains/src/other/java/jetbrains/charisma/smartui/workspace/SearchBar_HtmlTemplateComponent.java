/*
 * Builds the issue search bar: a project selector, a query field with a recent-searches list, a
 * search button, a clear link and an optional status line, plus the client script that wires them
 * together. renderTemplate writes the HTML into the builder context, and its script blocks
 * register the field with the client application so that typing calls back into the server-side
 * suggest and underline methods through named event paths. Those callbacks parse the query against
 * the project held in the template parameters and answer with command responses that restyle or
 * complete the field. Each public callback runs under the component's executor and opens its own
 * session only when the thread holds no matching one. The template parameters filterData,
 * pagerInfo, project and searchRequest are read throughout, and filterData together with pagerInfo
 * decides whether the status line child exists.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.textindex.TextIndexManager;

import java.util.Map;

import jetbrains.charisma.cache.SizeUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The component keeps no fields of its own: its state is the inherited template parameters plus
 * the executor set by createExecutor, and every method below reads those.
 */
public class SearchBar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: no action controller, attached to a parent under the given template name, with its
   * parameters supplied at once.
   */
  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the child form above, but the parameters are left for a later setTemplateParameters
   * call, which getTemplateComponent makes.
   */
  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form bound to an action controller instead of a parent component.
   */
  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form that takes both an action controller and a parent.
   */
  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance under the fixed template name SearchBar, with parameters supplied up
   * front.
   */
  public SearchBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchBar", templateParameters);
  }

  /**
   * Standalone instance under SearchBar with parameters set later; getTemplateComponent uses this
   * form when there is no current component.
   */
  public SearchBar_HtmlTemplateComponent() {
    super(null, null, "SearchBar");
  }

  /**
   * Registers seven handlers: Submit and Load for the filterProject widget, and five that map
   * event paths named methodCall_ plus a method name onto the public callbacks below, reading
   * their arguments from event parameters prefixed __param__. The script in renderTemplate calls
   * two of these paths, methodCall_suggest and methodCall_underline, by the same literal names, so
   * a rename on either side breaks that link.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("filterProject").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the project the user picked in the combobox, converting the submitted value into
        // an entity.
        Entity project = ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("filterProject")).getWidgetId(), Entity.class);
        // Stores the choice as the filterProject link on the current user's profile before
        // redirecting.
        DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterProject", project);
        // Redirects to the Issues template with projectKey set to the chosen project's shortName
        // and q set to the current search field text, so changing the project keeps the query the
        // user typed.
        Widget.addCommandResponseSafe(SearchBar_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(SearchBar_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      }
    }
    ));
    // Load answers with an evaluated script rather than HTML: the script replaces the combobox's
    // option list with one entry per readable project.
    addEventHandler(new TemplateEventHandler(getWidget("filterProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only projects on which the current user holds READ_ISSUE are offered, the same query
        // renderTemplate uses to decide between the combobox and the single-project input.
        final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The script looks up the filterProject widget by its id, which is escaped as a
            // JavaScript string literal because it sits inside quotes.
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("filterProject").getWidgetId()));
            builderContext.append("\", []).update([");
            // The first option is always All Projects, with an empty id, the empty flag and the
            // empty style class, matching the look renderTemplate gives a null selection.
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All Projects"));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            // Because first starts false and nothing sets it true, every project entry is preceded
            // by a comma; the All Projects entry written before the loop makes that separator
            // correct, so two projects A and B yield [{All Projects},{A},{B}].
            boolean first = false;
            // Option text is the project's name, or <undefined> when the name is missing, the same
            // rule renderTemplate applies to the selected value.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity entity) {
                return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
              }
            };
            for (Entity record : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              // Both text and id go through stringLiteral because they are placed inside quoted
              // strings of the evaluated script.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(record)));
              builderContext.append("\", id: \"");
              // The option id is the typeConvertManager string form of the entity, the same form
              // renderTemplate writes into _valueId and valueId for the current selection.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(record)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            // Closes the array and the update call; with no readable projects the list holds only
            // the All Projects entry.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
        , false, SearchBar_HtmlTemplateComponent.this)));
      }
    }
    ));
    // Bridges the client call on this path to getScriptletBookmark; the call takes no arguments.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getScriptletBookmark")) {
      public void handle() {
        SearchBar_HtmlTemplateComponent.this.getScriptletBookmark();
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setSearchFieldValue")) {
      public void handle() {
        // The query text arrives in the __param__query event parameter.
        SearchBar_HtmlTemplateComponent.this.setSearchFieldValue(ControllerOperations.<String>getEventParameter("__param__query", String.class));
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_underlineAndSuggest")) {
      public void handle() {
        // Query and caret position arrive as __param__query and __param__caretPos; the Integer is
        // unboxed into the int parameter of underlineAndSuggest.
        SearchBar_HtmlTemplateComponent.this.underlineAndSuggest(ControllerOperations.<String>getEventParameter("__param__query", String.class), ControllerOperations.<Integer>getEventParameter("__param__caretPos", Integer.class));
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_underline")) {
      public void handle() {
        // Target of the delayed call in the script that renderTemplate writes.
        SearchBar_HtmlTemplateComponent.this.underline(ControllerOperations.<String>getEventParameter("__param__query", String.class));
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_suggest")) {
      public void handle() {
        // Target of the callback handed to setSearchField in renderTemplate's script, which sends
        // the field's value and caret position.
        SearchBar_HtmlTemplateComponent.this.suggest(ControllerOperations.<String>getEventParameter("__param__query", String.class), ControllerOperations.<Integer>getEventParameter("__param__caretPos", Integer.class));
      }
    }
    );
  }

  /**
   * Supplies the executor that each public callback reads to decide whether to open its own
   * session or join the caller's.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No work is needed before rendering; all data is read from template parameters during
   * renderTemplate.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Shows a progress notice only when filterData is present, its filter carries a non-empty text
   * search, and the text index still has more than 100 documents pending.
   */
  protected void onEnter() {
    if (((FilterData)getTemplateParameters().get("filterData")) != null && Sequence.fromIterable(((FilterData)getTemplateParameters().get("filterData")).getFilter().getTextSearch()).isNotEmpty()) {
      int pendingDocs = ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).pendingDocs();
      if (pendingDocs > 100) {
        // Estimates the number of indexed documents as the count of all Issue entities plus all
        // User entities.
        int totalDocs = SizeUtil.getSize(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll())) + SizeUtil.getSize(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()));
        // Clamping the total up to the pending count keeps the percentage between 0 and 100 and
        // keeps the divisor above 100, so the division can never hit zero. Example: 300 pending of
        // 1200 counted gives (900*100)/1200 = 75; 500 pending against 400 counted becomes 500 of
        // 500 and shows 0.
        if (pendingDocs > totalDocs) {
          totalDocs = pendingDocs;
        }
        // Integer division truncates the percentage, so 101 done of 301 shows 33 rather than
        // 33.55.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInlineSystemMessage(this, "Text index building is in progress, search results may be inaccurate. " + ((totalDocs - pendingDocs) * 100) / totalDocs + "% is complete."));
      }
    }
  }

  /**
   * Writes the full search bar markup, nested west, center and south regions inside the panel, and
   * then a JavaScript content block that registers the field and project widgets with the client
   * application.
   */
  protected void renderTemplate(Map<String, Object> templateDataObject, TBuilderContext builderContext) {
    // spContainer is set as the element refreshed on partial updates; when tryRenderHidden reports
    // that it handled rendering, the method returns before writing any markup.
    String id = ParameterUtil.getParameterString("spContainer");
    setRefreshElementId(id);
    if (tryRenderHidden(templateDataObject, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // The spContainer id here is also the target passed to the class toggler bound further down.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("spContainer")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      // The cn attribute carries the ref path of the named widget, followed by any template
      // parameter attributes; every interactive element below repeats this pattern so the
      // framework can tie markup to its widget.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchPanel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel search-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-west search-west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // With exactly one readable project there is nothing to choose, so a disabled text input shows
    // that project's name; with zero or several, the filterProject combobox is rendered instead.
    if (QueryOperations.getSize(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident())) == 1) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"combobox selectProject\"");
      builderContext.append("><input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oneProject"))));
      builderContext.append("\"");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("oneProject"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      }
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oneProject"))));
      builderContext.append("\"");
      builderContext.append(" disabled=\"true\"");
      builderContext.append(" class=\"jt-input empty\"");
      builderContext.append(" style=\"border: none\"");
      builderContext.append(" type=\"text\" value=\"");
      // The displayed name is registered as the oneProject input value; getFirst runs on the same
      // READ_ISSUE query as the size check, so it returns the one project counted there.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String)PrimitiveAssociationSemantics.get(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident())), "name", String.class, "<undefined>")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("oneProject")), false)));
      builderContext.append("\"/></div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Registers the selection taken from the project template parameter; a null value stands for
      // All Projects.
      final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterProject"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"))));
      builderContext.append("\" _valueId=\"");
      // _valueId and valueId carry the converter's string form of the selection, the same form the
      // Load handler uses as option ids.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox selectProject\" customClass=\"selectProject\"><div class=\"inputWrapper\"><input tabindex=\"");
      // Tab order puts the project selector first at 1 and the search field second at 2.
      builderContext.append(HtmlStringUtil.html(1));
      builderContext.append("\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterProject"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null selection gets the empty class and the All Projects label, matching the first
      // option the Load handler sends.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A selected project shows its name, or <undefined> when the name is missing.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Projects" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity entity) {
          return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center search-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // This block holds the recent-searches toggler anchor and the submit button.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resentSearchToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resentSearchToggler"))));
    builderContext.append("\"");
    builderContext.append(" class=\"search-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a id=\"");
    // The toggler anchor's id, spContainer_toggler, is repeated literally in the ClassToggler
    // script below.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("spContainer_toggler")));
    builderContext.append("\" class=\"suggest-selector\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    {
      builderContext.appendNewLine();
      // The binding goes into the __JAVASCRIPT_CONTENT__ block rather than inline, passing the
      // anchor id, the container id spContainer and the class name showRecentSearch to
      // Webr.component.ClassToggler.bind.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.component.ClassToggler.bind(\"spContainer_toggler\", \"spContainer\", \"");
      {
        // The class name is written into a saved buffer and restored with string-literal escaping,
        // so it is escaped for the JavaScript string it is placed in.
        builderContext.saveBuffer();
        builderContext.append("showRecentSearch");
        builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      }
      builderContext.append("\", true, null, null);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.appendIndent();
    builderContext.append("<input");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchSubmit"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchSubmit"))));
    builderContext.append("\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html("Search"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" type=\"submit\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearSearchLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearSearchLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"reset-search ");
    // The clear link gets the hidden class when filterData is missing or its input query is empty,
    // so it shows only when there is a query to clear.
    if (((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) == null || StringUtils.isEmpty(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery())) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"search-panel-input\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    builderContext.append("\"");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    }
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(2));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input input-text\"");
    builderContext.append(" type=\"text\" value=\"");
    // The field starts with the filter's input query, or an empty string when filterData is
    // absent, and that value is registered under the searchField input name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null ? ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery() : ""), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchField")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("recentSearches")));
    builderContext.append("\" class=\"recent-search\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"suggest\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each recent query from the cache for the searchRequest template parameter becomes a link to
    // Issues that carries only q, with no projectKey parameter.
    for (String recentQuery : RecentQueryCache.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")).getRecentQueries(false)) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"option\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The URL and the label are both HTML-escaped because the query is user-entered text.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", recentQuery, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(recentQuery));
      builderContext.append("</a>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south search-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The status line child sl is built only when both filterData and pagerInfo are present;
    // doBuildComponentTree tests the same condition.
    if (((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")) != null) {
      builderContext.appendIndent();
      Map<String, Object> templateParameters = new StringHashMap<String, Object>();
      templateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      templateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      if (templateComponent != null) {
        String templateName = "sl";
        // An sl child left from the previous build is reused with the new parameters; otherwise a
        // new StatusLine component is created under this one with them.
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (oldChildTemplateComponent == null) {
          templateComponent = new StatusLine_HtmlTemplateComponent(templateComponent, templateName, templateParameters);
        } else {
          templateComponent = oldChildTemplateComponent;
          templateComponent.setTemplateParameters(templateParameters);
        }
      } else {
        // With no current component, the status line is built standalone and given its parameters
        // afterwards.
        templateComponent = new StatusLine_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(templateParameters);
      }
      templateComponent.setRefName("sl");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        // Registers the child under its template name, the same name looked up above.
        currentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // A second script block configures the client application once the markup is written.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP.setSearchUrl(\"");
    // The search URL points at Issues with projectKey set to the current project's shortName; with
    // no project selected the shortName default is null.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), "shortName", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // setSearchField receives the field widget and a callback that sends the field's current value
    // and caret position to methodCall_suggest, which the handler registered in initEventHandlers
    // passes on to suggest.
    builderContext.append("charisma.smartui.App.APP.setSearchField(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_suggest")));
    builderContext.append("\", {__param__query: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    builderContext.append("\", []).value, __param__caretPos: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    builderContext.append("\", []).getCaretPosition()});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The recent-searches table is looked up by the literal id recentSearches.
    builderContext.append("charisma.smartui.App.APP.setRecentSearches(document.getElementById(\"recentSearches\"));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    // The field's watcher is attached and its delay is set to 0.
    builderContext.append("\", []).attachWatcher(true);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    builderContext.append("\", []).setWatcherDelay(0);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Focus moves to the search field unless the client application is in fullIssueScreen mode.
    builderContext.append("if (!charisma.smartui.App.APP.fullIssueScreen) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // When the project widget, the combobox or else the single-project input, has a non-empty
    // value, underline is requested 100 ms later with the field's text, so a query already present
    // on load gets styled.
    builderContext.append("if ((cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("filterProject").getWidgetId()));
    builderContext.append("\", []) || cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("oneProject").getWidgetId()));
    builderContext.append("\", [])).value != \"\") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_underline")));
    builderContext.append("\", {__param__query: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
    builderContext.append("\", []).value});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 100);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the child component tree without writing markup, using the same filterData and
   * pagerInfo condition as renderTemplate and the same reuse of an existing sl child.
   */
  protected void doBuildComponentTree(Map<String, Object> templateDataObject, TBuilderContext builderContext) {
    if (((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")) != null) {
      Map<String, Object> templateParameters = new StringHashMap<String, Object>();
      templateParameters.put("filterData", ((FilterData)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      templateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")));
      TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
      if (templateComponent != null) {
        String templateName = "sl";
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
        if (oldChildTemplateComponent != null) {
          templateComponent = oldChildTemplateComponent;
          templateComponent.setTemplateParameters(templateParameters);
        } else {
          // A new status line is created under this component with the prepared parameters; it is
          // then registered under its template name below.
          templateComponent = new StatusLine_HtmlTemplateComponent(templateComponent, templateName, templateParameters);
        }
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          currentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
        }
      } else {
        // The standalone case passes the parameters through the constructor rather than through
        // setTemplateParameters.
        templateComponent = new StatusLine_HtmlTemplateComponent(templateParameters);
      }
      TemplateComponent.buildComponentTree(templateComponent, builderContext);
    }
  }

  /**
   * No bindings need populating; input values are registered while rendering.
   */
  protected void doPopulateBindings(Map<String, Object> templateDataObject, PopulateParameters populateParameters) {
  }

  /**
   * Returns ScriptletBookmark content inside a transaction. Like each callback below, it first
   * checks the thread's session: if there is none, or it is not the executor's session, prolog
   * opens one and this call owns it, starting it and closing it in epilog even on failure;
   * otherwise the call runs in the caller's session and owns nothing.
   */
  public String getScriptletBookmark() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ScriptletBookmark.getContent();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a session this call opened, so a joined caller's session is never
      // closed here.
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Sets the search field's text on the client to query and then restyles it for that text.
   */
  public void setSearchFieldValue(final String query) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The assignment script is added as a command response before underline adds its own, so the
      // text is in place when the styling response follows.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("searchField").getWidgetId()));
          builderContext.append("\", []).value = \"");
          // The query is escaped as a JavaScript string literal because it sits between quotes in
          // the evaluated script.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(query));
          builderContext.append("\";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }
      , false, this)));
      // underline runs its own session check; if the session opened here is the thread's session,
      // it joins that session instead of opening another.
      underline(query);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Styles and completes the query in one request, calling underline first and suggest second,
   * each joining the session this call set up.
   */
  public void underlineAndSuggest(String query, int caretPos) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      underline(query);
      suggest(query, caretPos);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Parses the query against the project from the template parameters and sends the resulting
   * style ranges back to the search field.
   */
  public void underline(String query) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // A fresh Context is made per call and carries only the project; with no project selected
      // the parameter is null and that null is passed on.
      Context context = new Context();
      context.setProject((Entity)getTemplateParameters().get("project"));
      Iterable<StyleRange> ranges = IssueSearchRequest.getInstance().getRanges(query, context);
      // The ranges and the raw query are sent together to the searchField widget, so the styled
      // spans refer to the same text the ranges were computed from.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("searchField")), HtmlTextComponent.styledUnderline(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), query, ranges, 0));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Builds completion options for the caret position from two sources, the search parser and the
   * recent queries for searchRequest, and sends them to the search field.
   */
  public void suggest(String query, int caretPos) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction == null || transaction != exec.getSession()) {
      transaction = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }

      Context context = new Context();
      context.setProject((Entity)getTemplateParameters().get("project"));
      // Parser suggestions are capped by Suggestion.OPTIONS_LIMIT; the recent-query suggestions
      // added next are not counted against that cap.
      Iterable<SuggestItem> items = IssueSearchRequest.getInstance().getSuggestions(query, caretPos, context, Suggestion.OPTIONS_LIMIT);

      Iterable<SuggestItem> recentSuggestions = RecentQueryCache.getSuggests((Entity)getTemplateParameters().get("searchRequest"), query, caretPos);
      // The combined list keeps parser suggestions first and recent-query suggestions after them.
      items = Sequence.fromIterable(items).concat(Sequence.fromIterable(recentSuggestions));

      // query and caretPos are passed along with the items, so the client receives the same text
      // and position they were computed for.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("searchField")), HtmlTextComponent.suggest(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), query, caretPos, items));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Static factory for parent templates: it reuses the old child of this name from the builder
   * context when one exists, otherwise it creates a new child under the current component, or a
   * standalone instance when there is no current component. In each case the given parameters then
   * replace the component's parameters, so a reused child never keeps stale ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new SearchBar_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
