/*
 * Renders a "did you mean" suggestion panel for an issue search, driven by the FilterData passed
 * in the "filterData" template parameter. Before each render, the before-render handler calls
 * getCountAfterConvert, which asks LegacyConvertUtil for a converted query and counts the issues
 * it would find. When that count is zero, no visible watch folder is selected and the user's
 * profile allows suggestions, the handler loads similar saved searches instead. renderTemplate
 * then emits either a link to the converted query or the saved-search suggestion, reading the
 * fields filled before rendering, so render must follow the before-render step. The click and load
 * handlers later reuse the same fields: matchedQuery for redirecting, similarSearches for the
 * combo box options.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.LegacyConvertUtil;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.user.profile.ProfileCheckBox;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class DidYouMean_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Issue count for the converted query, set before each render; zero means no conversion was
   * accepted or it found nothing. renderTemplate picks the converted-query branch on any non-zero
   * value.
   */
  private int match;
  /**
   * Converted query text, assigned only when getCountAfterConvert accepts a conversion. On other
   * renders it keeps whatever it held before, which is null on a new instance.
   */
  private String convertedQuery;
  /**
   * Saved searches similar to the current filter. Assigned only when match is zero, no visible
   * watch folder is set and suggestions are enabled in the profile.
   */
  private Iterable<Entity> similarSearches;
  /**
   * First similar saved search, used for its displayed name and as the target of the setContext
   * redirect. When the combo box is posted, the value populator in renderTemplate replaces it with
   * the user's selection.
   */
  private Entity matchedQuery;

  public DidYouMean_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DidYouMean_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DidYouMean_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DidYouMean_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name register this component under the name "DidYouMean". The
   * others pass the controller, parent and parameters straight to TemplateComponent.
   */
  public DidYouMean_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DidYouMean", templateParameters);
  }

  public DidYouMean_HtmlTemplateComponent() {
    super(null, null, "DidYouMean");
  }

  /**
   * Sets up the before-render computation and three widget handlers: "neverSuggest" click,
   * "setContext" click and "matchedQueries" Load.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Computed first so that renderTemplate and the similar-search condition below both see
        // this render's count.
        match = getCountAfterConvert();
        Entity watchFolder = ((FilterData) getTemplateParameters().get("filterData")).getFolder();
        // Treated as "no watch folder" when none is selected or when SpecialFolders.isHidden says
        // the folder is hidden.
        boolean noWF = EntityOperations.equals(watchFolder, null) || SpecialFolders.isHidden(watchFolder);
        // Similar searches are loaded only when all three hold: the converted query matched
        // nothing, there is no visible watch folder, and the profile flag
        // "disableDidYouMeanForSearches" is false.
        if (match == 0 && noWF && !PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "disableDidYouMeanForSearches", Boolean.class, null).booleanValue()) {
          similarSearches = SpecialFolders.getSimilarSavedSearches(((FilterData) getTemplateParameters().get("filterData")).getFilter());
          // Only the first similar search is kept as the default suggestion. The combo box can
          // later change it.
          matchedQuery = QueryOperations.getFirst(similarSearches);
        }
      }
    };
    // Persists the opt-out in the current user's profile, then answers with script that tells the
    // user and closes the panel.
    addEventHandler(new TemplateEventHandler(getWidget("neverSuggest").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "disableDidYouMeanForSearches", true, Boolean.class);
        // Link to the "userLogin" template of "User", with a "highlight" parameter naming the
        // field of the "enableDidYouMeanForSearches" profile checkbox, so the profile page can
        // point at the setting to re-enable.
        final String url = UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("highlight", ((ProfileCheckBox) ServiceLocator.getBean("enableDidYouMeanForSearches")).getFieldName(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The emitted JavaScript builds the popup HTML by concatenating string pieces around
            // the URL. The URL goes through JsStringUtil.stringLiteral so it stays valid inside
            // the double-quoted JavaScript string.
            builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"You have disabled similar search suggestions. <br/><a href=\" + \"");
            builderContext.append(JsStringUtil.stringLiteral(url));
            builderContext.append("\" + \">Enable it in your Profile</a>." + "\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // Clicking the "supposeClose" anchor from script reuses the panel's own close
            // behaviour rather than removing the element directly.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "supposeClose"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DidYouMean_HtmlTemplateComponent.this)));
      }
    }));
    // Sends the browser to the URL of the currently bound matchedQuery, passing null as the query
    // so only the saved search is applied.
    addEventHandler(new TemplateEventHandler(getWidget("setContext").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(DidYouMean_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(DidYouMean_HtmlTemplateComponent.this, SpecialFolders.getUrl(matchedQuery, null)));
      }
    }));
    // Loads the combo box options. It reads the "prefix" and "skip" event parameters, hands them
    // to getmatchedQueriesData and returns the generated script as an eval response.
    addEventHandler(new TemplateEventHandler(getWidget("matchedQueries").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String prefix = ControllerOperations.getEventParameter("prefix", String.class);
        Integer skip = ControllerOperations.getEventParameter("skip", Integer.class);
        String data = getmatchedQueriesData(prefix, skip);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an explicit "id" parameter, or else from the full labeled name of
    // "didYouMean". It is also registered as the refresh element, so a partial refresh replaces
    // this outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("didYouMean"));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, output for this id is already handled and nothing more is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // The outer div is written on every non-hidden render, even when neither branch below applies
    // and it stays empty.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("didYouMean"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("didYouMean"))));
    builderContext.append("\"");
    builderContext.append(" class=\"did-you-mean\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Converted-query branch: any non-zero count from getCountAfterConvert.
    if (match != 0) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeResults"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeResults"))));
      builderContext.append("\"");
      builderContext.append(" class=\"info-msg\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Close anchor. The "neverSuggest" handler's script clicks this element by its widget id.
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
      builderContext.append(" class=\"info-msg-close\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("&times;");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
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
      builderContext.append(" class=\"did-you-mean-link\"");
      builderContext.append(" href=\"");
      // Link target is the current folder's URL with the converted query applied. Both the URL and
      // the displayed query text are HTML-escaped.
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), convertedQuery)));
      builderContext.append("\">&quot;");
      builderContext.append(HtmlStringUtil.html(convertedQuery));
      builderContext.append("&quot;</a>?");
      builderContext.appendNewLine();

      // The count sentence appears only for positive counts. For example, match 1 gives "It
      // matches 1 issue." and match 5 gives "It matches 5 issues.".
      if (match > 0) {
        builderContext.appendIndent();
        builderContext.append(" It matches ");
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(match)));
        builderContext.append(" issue");
        builderContext.append(HtmlStringUtil.html(match > 1 ? "s" : ""));
        builderContext.append(".");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    } else if (!QueryOperations.isEmpty(similarSearches)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeResults"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeResults"))));
      builderContext.append("\"");
      builderContext.append(" class=\"info-msg\"");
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
      builderContext.append(" class=\"info-msg-close\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("&times;");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      // Skipping one element and testing for emptiness checks whether there are at least two saved
      // searches. With two or more, a selectable combo box is shown; with exactly one, the plain
      // span below is used.
      if (!QueryOperations.isEmpty(QueryOperations.skip(similarSearches, 1))) {
        builderContext.appendIndent();
        // The wrapper div's onclick calls the page function regCC2 with the element and the event,
        // and returns its result.
        builderContext.append("<div class=\"regCC\" onclick=\"");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regCC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("\"><a href=\"javascript:void(0)\" class=\"did-you-mean-combo did-you-mean-more\">");
        // Shows the saved search's "name" property, falling back to "<noname>" when it has none,
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(matchedQuery, "name", String.class, "<noname>")));
        builderContext.append("&hellip;</a></div>");
        builderContext.appendNewLine();

        // Binds matchedQuery to the "matchedQueries" input. On a post, the populator writes the
        // selected entity back into matchedQuery, so a later "setContext" click redirects to the
        // user's choice. The returned value fills the _valueId attribute below.
        final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(matchedQuery, new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> typedBoundValue = boundValue;
            matchedQuery = (Entity) typedBoundValue.getParameterValue(Entity.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("matchedQueries"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("matchedQueries"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("matchedQueries"))));
        builderContext.append("\"");
        // Empty combo box element marked for binding; its options arrive through the
        // "matchedQueries" Load event. _valueId carries the string form of the current selection.
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"></div>");
        builderContext.appendNewLine();


      } else {
        // Single saved search: its name is shown as quoted text with nothing to choose from.
        builderContext.appendIndent();
        builderContext.append("<span class=\"did-you-mean-combo\">&quot;");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(matchedQuery, "name", String.class, "<noname>")));
        builderContext.append("&quot;</span>");
        builderContext.appendNewLine();
      }

      // The sentence and both action links below are shared by the one-search and many-search
      // layouts.
      builderContext.appendIndent();
      builderContext.append(" matches with your search query. ");
      builderContext.appendNewLine();

      // The "setContext" click handler redirects to the bound saved search.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setContext"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setContext"))));
      builderContext.append("\"");
      builderContext.append(" class=\"did-you-mean-link\"");
      builderContext.append(" href=\"javascript:void(0)\">Set it as a context?</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The "neverSuggest" click handler turns suggestions off in the profile and closes the
      // panel.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("neverSuggest"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggest"))));
      builderContext.append("\"");
      builderContext.append(" class=\"did-you-mean-context\"");
      builderContext.append(" href=\"javascript:void(0)\">Never suggest</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    // Closes the outer div opened before the branches, keeping indentation balanced on every path.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the rough issue count for the converted query, as seen by the current user with
   * security applied. Returns 0 when filterData or its filter is null, when no conversion is
   * offered, when the conversion has parse errors, or when it is null, empty or equal to the
   * input. On success it also stores convertedQuery.
   */
  private int getCountAfterConvert() {
    if (((FilterData) getTemplateParameters().get("filterData")) == null) {
      return 0;
    }

    ParseResult lastFilter = ((FilterData) getTemplateParameters().get("filterData")).getFilter();
    int countAfterQueryConvert = 0;
    if (lastFilter != null) {
      String query = lastFilter.getInputQuery();
      // The conversion is based on both the current filter and the selected folder.
      ParseResult parseResult = LegacyConvertUtil.getDidYouMean(((FilterData) getTemplateParameters().get("filterData")).getFilter(), ((FilterData) getTemplateParameters().get("filterData")).getFolder());
      if (parseResult != null) {
        String newQuery = parseResult.getInputQuery();
        // Example: input "foo" converted back to "foo" is rejected by notEquals. A conversion to
        // "" is rejected by the length check, and any parse error for the filter's context and
        // user rejects it as well.
        if (Sequence.fromIterable(parseResult.getParseErrors(((FilterData) getTemplateParameters().get("filterData")).getContext(), ((FilterData) getTemplateParameters().get("filterData")).getUser())).isEmpty() && notEquals(newQuery, query) && newQuery != null && newQuery.length() > 0) {
          // Builds the issue request from the converted parse result in the filter's context, for
          // the filter's user, with secure() applied. It is then counted with roughCount rather
          // than fully evaluated.
          countAfterQueryConvert = QueryOperations.roughCount(new RequestBuilder(parseResult, ((FilterData) getTemplateParameters().get("filterData")).getContext()).me(((FilterData) getTemplateParameters().get("filterData")).getUser()).secure().issues());
          // Stored only together with a count, so render can show the text that produced match.
          convertedQuery = newQuery;
        }
      }
    }
    return countAfterQueryConvert;
  }

  /**
   * Produces script that sets "var a" to one {text, id, empty: false} object per similar saved
   * search. It then passes that array to the update method of the "matchedQueries" widget found
   * through cr.findGlobal.
   */
  public String getmatchedQueriesData(String prefix, Integer skip) {
    // Reads the similar searches found by the last before-render pass.
    final Iterable<Entity> records = similarSearches;
    boolean remote = false;
    int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);

    // The window starts at 0 and ends at the total size, so every record is emitted. For example,
    // with 3 saved searches: from 0, to 3, and the loop writes 3 entries.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity query) {
            return PrimitiveAssociationSemantics.get(query, "name", String.class, "<noname>");
          }
        };
        int count = 0;
        // Starts from the record at index from.value, which is 0 here.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // Stops at to.value entries or at the end of the records, whichever comes first.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma is written before every entry except the first, so the array literal stays
          // valid.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Shows the saved search's name, or "<noname>" when it has none, escaped for a
          // JavaScript string.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The entry id is the entity's string form from the "typeConvertManager" bean, escaped
          // for a JavaScript string.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // When records remain after the loop, the size is capped at to.value. Otherwise it becomes
        // the exact count emitted; for example, from 0 plus 3 entries gives a size of 3 with
        // exactSize true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Refreshes the combo box in the browser with the array built above.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "matchedQueries"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-safe inequality check. For example, (null, null) gives false, (null, "a") gives true and
   * ("a", "a") gives false.
   */
  private static boolean notEquals(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}
