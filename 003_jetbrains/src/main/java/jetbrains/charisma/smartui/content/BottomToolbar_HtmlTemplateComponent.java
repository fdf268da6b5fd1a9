/*
 * Renders a paginated issue list's bottom toolbar as HTML, answers two client-triggered component
 * calls, and emits the script that wires the pager links on the client. `renderTemplate` reads the
 * "pagerInfo", "createdIssuesCount", "searchRequest" and "filterData" template parameters. It
 * writes first/previous/numbered/next/last page links, a result counter and a page-size selector.
 * Every link address comes from `getPageUrl`, which both rendering and the "methodCall_getPageUrl"
 * event use. `getPageUrl` and `setVisible` share the executor made in `createExecutor`. Each of
 * them joins the transaction the current thread already holds, or opens and closes its own around
 * the work.
 */
package jetbrains.charisma.smartui.content;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "BottomToolbar". Its markup and client hooks refer to child elements by
 * the ref names "bottomToolbar", "firstPageLink", "prevPageLink", "pageLink", "nextPageLink",
 * "lastPageLink" and "issuesPerPage". Any rename has to be made consistently in `renderTemplate`,
 * `setVisible` and the script block.
 */
public class BottomToolbar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructor. The action controller passed to the superclass is null, so the
   * component is tied to the tree only through its parent.
   */
  public BottomToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BottomToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor for use under an action controller; no parent component is set.
   */
  public BottomToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BottomToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone constructors with neither controller nor parent always use the template name
   * "BottomToolbar". `getTemplateComponent` uses the no-argument form when no component is being
   * built.
   */
  public BottomToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BottomToolbar", templateParameters);
  }

  public BottomToolbar_HtmlTemplateComponent() {
    super(null, null, "BottomToolbar");
  }

  /**
   * Registers one handler per callable method under its event path. Each handler unboxes the named
   * event parameters with `.booleanValue()`/`.intValue()`, so a request lacking one of them fails
   * with a NullPointerException before the method runs.
   */
  protected void initEventHandlers() {
    // Calls `getPageUrl` with the "__param__enabled" and "__param__targetPage" event parameters;
    // the returned string is not used by the handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getPageUrl")) {
      public void handle() {
        BottomToolbar_HtmlTemplateComponent.this.getPageUrl(
          ControllerOperations.<Boolean>getEventParameter("__param__enabled", Boolean.class).booleanValue(),
          ControllerOperations.<Integer>getEventParameter("__param__targetPage", Integer.class).intValue()
        );
      }
    });
    // Calls `setVisible` with the "__param__visible" event parameter; the method itself queues the
    // client response.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setVisible")) {
      public void handle() {
        BottomToolbar_HtmlTemplateComponent.this.setVisible(
          ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class).booleanValue()
        );
      }
    });
  }

  /**
   * `getPageUrl` and `setVisible` both read this executor field, so it has to be created before
   * either runs.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation happens before rendering; all values are read directly from the template
   * parameters while writing.
   */
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Writes the toolbar markup only when there is more than one page's worth of results, but always
   * writes the script block at the end. Each `increaseIndent` is paired with a `decreaseIndent`
   * when its element closes, so the context's indent level is back where it started once the
   * markup finishes.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Guard: the toolbar appears only if total size is strictly greater than page size. With 50
    // results and a page size of 50, nothing but the script block is written; with 51 the whole
    // toolbar is.
    if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The "cn" attribute carries the component's ref path for this element, which is how the
      // markup is tied back to this component instance.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bottomToolbar"));
      builderContext.append("\"");
      // Adds the attributes for the current template parameters to every element that has a ref
      // path, right after "cn".
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Element ids come from the component's full labeled input name, passed through `checkId`.
      // `getWidget(...).getWidgetId()` in the script block later looks up the same ref names.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-toolbar jt-player\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-toolbar-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td align=\"left\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip is the display form of the key stroke registered as "FirstPage" in the
      // "keyContainer" bean, HTML-escaped. The previous, next and last links do the same with
      // their own key names.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      // Without a previous page the first-page link gets "jt-player-disabled". Because of the
      // `hasPrevPage` argument below, its address also becomes "javascript:void(0)".
      if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-first\"");
      builderContext.append(" href=\"");
      // First-page link: enabled exactly when a previous page exists, targeting first row 0.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)));
      builderContext.append("\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-prev\"");
      builderContext.append(" href=\"");
      // Previous-page link uses the same enable rule as the first-page link, but targets
      // `getPrevPageFirstRow()`.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())));
      builderContext.append("\">&nbsp;</a>");
      builderContext.appendNewLine();
      // When page buttons are hidden before the visible range, a non-link "..." cell is written
      // ahead of the numbered buttons. Its trailing counterpart follows the loop.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-toolbar-item borderNoneHover\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">...</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // One cell per visible page button, with the index running 0 to `getPageButtonsCount()`-1.
      // The index is local to the visible window and is mapped through `PagerInfo` for the row,
      // the label and the current-page test.
      for (int index = 0 ; index < ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsCount() ; index++) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-toolbar-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The "p0" attribute holds the button's loop index converted by the "typeConvertManager"
        // bean, so every numbered link shares the ref path "pageLink" and is told apart by this
        // value.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(index))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The index is passed to `checkId` as well, so the repeated "pageLink" elements do not all
        // get the same id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), Integer.valueOf(index))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-player-item ");
        // Only the button for the page being shown gets "jt-player-current".
        if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index)) {
          builderContext.append("jt-player-current");
        }
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // Enablement is inverted here: the current page's button gets "javascript:void(0)" and
        // every other button links to its first row. With buttons for pages 3–7 and page 5
        // current, only index 2 is disabled.
        builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(index))));
        builderContext.append("\">");
        // The visible label is the page number from `getPageButtonPage(index)`, not the loop
        // index. In the example above, index 0 shows "3".
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(index))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // Trailing "..." cell, written when page buttons exist beyond the visible range.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-toolbar-item borderNoneHover\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">...</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-player-item ");
      // Next and last links are disabled together, both based on `hasNextPage()`.
      if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
        builderContext.append("jt-player-disabled");
      }
      builderContext.append(" jt-player-next\"");
      builderContext.append(" href=\"");
      // Next-page link targets `getNextPageFirstRow()`.
      builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())));
      builderContext.append("\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The last-page link is written only when the total size is exact. With an estimated total
      // there is no known last row to link to.
      if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isExactTotalSize()) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"jt-toolbar-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-player-item ");
        if (!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
          builderContext.append("jt-player-disabled");
        }
        builderContext.append(" jt-player-last\"");
        builderContext.append(" href=\"");
        // Last-page link targets `getLastPageFirstRow()`.
        builderContext.append(HtmlStringUtil.html(((BottomToolbar_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getLastPageFirstRow())));
        builderContext.append("\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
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
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td align=\"right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item borderNoneHover\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=\"padding: 0 5px\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Found: ");
      // The counter adds "createdIssuesCount" to the pager total. With a total of 120 and 3
      // created issues it reads "Found: 123 issues". "createdIssuesCount" is unboxed with
      // `intValue()`, so that parameter must be present.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() + ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssuesCount")).intValue())));
      // A "+" follows the number when the total is not exact, e.g. "Found: 123+ issues".
      builderContext.append(HtmlStringUtil.html(!((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isExactTotalSize() ? "+" : ""));
      builderContext.append(" issues ");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Registers the page-size select as a bound input whose starting value is the search
      // request's "resultsPerPage" field. The returned value is unboxed into an int, so it must
      // not be null. The input name built here is the same one written into the select's name
      // attribute below, which is how a submitted value finds this binding.
      final int selectedOption = (Integer)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "resultsPerPage", Integer.class, null), new ValuePopulator() {
        // Runs when the framework populates the bound input. It reads the submitted value as an
        // int and stores it back into "resultsPerPage" on the same search request entity.
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Integer> integerValue = _bv;
          PrimitiveAssociationSemantics.set((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"), "resultsPerPage", integerValue.getParameterValue(int.class), Integer.class);
          // Records a field binding to the entity's id and the "resultsPerPage" field. This ties
          // the submitted value to that stored field, not just to the in-memory entity.
          integerValue.addFieldBinding(EntityFieldHandler.create((((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))).getId(), "resultsPerPage"));
        }
      }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage")), false);
      // Option label function: `Integer.MAX_VALUE` is shown as "All", and any other size as its
      // decimal text, e.g. 25 gives "25".
      _FunctionTypes._return_P1_E0<? extends String, ? super Integer> optionText = new _FunctionTypes._return_P1_E0<String, Integer>() {
        public String invoke(Integer it) {
          return (it.intValue() == Integer.MAX_VALUE ? "All" : "" + (it));
        }
      };
      builderContext.appendIndent();
      builderContext.append("<select");
      builderContext.append(" name=\"");
      // The name attribute must match the parameter string used when the input value was
      // registered above.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesPerPage"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesPerPage"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-input jt-player-selector\"");
      builderContext.append(">");
      // One option per entry of `PagerInfo.PAGE_SIZES`, in that order. If the stored size is not
      // in the list, no option is marked selected.
      for (int currentOption : PagerInfo.PAGE_SIZES) {
        builderContext.appendIndent();
        builderContext.append("<option");
        // Marks the option equal to the current page size. `ObjectUtils.equals` compares the boxed
        // values by `equals`, so equal sizes match even if the boxes are different objects.
        if ((((ObjectUtils.equals(Integer.valueOf(currentOption), Integer.valueOf(selectedOption)))))) {
          builderContext.append(" selected=\"selected\"");
        }
        builderContext.append(" value=\"");
        // The option value is the size as converted by the "typeConvertManager" bean, while its
        // text comes from `optionText`. For `Integer.MAX_VALUE` the submitted value stays numeric
        // even though the label reads "All".
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(currentOption))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(optionText.invoke(Integer.valueOf(currentOption))));
        builderContext.append("</option>");
        builderContext.appendNewLine();
      }
      builderContext.append("</select>");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-toolbar-item borderNoneHover\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append("> per page</div>");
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
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything up to `endContentBlock` goes into the "__JAVASCRIPT_CONTENT__" block rather than
    // the HTML stream. It runs whether or not the toolbar markup above was written.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Builds a client-side `charisma.smartui.Pager`, passing each navigation link's widget id.
    // Each id goes through `stringLiteral` because it sits inside a double-quoted JavaScript
    // string.
    builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("firstPageLink").getWidgetId()));
    builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("prevPageLink").getWidgetId()));
    builderContext.append("\", []), nextPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("nextPageLink").getWidgetId()));
    builderContext.append("\", []), lastPageHref: cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("lastPageLink").getWidgetId()));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * No bindings are populated here; the only input binding is the page-size populator registered
   * during rendering.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Builds the address for a pager link, or for the "methodCall_getPageUrl" event, inside a
   * transaction from the component's executor. The filter's folder and query come from the
   * "filterData" template parameter, so that parameter must be set whenever this is called.
   */
  public String getPageUrl(final boolean enabled, final int targetPage) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    // reuse the executor's session if the current thread already holds it, otherwise open a new transaction
    boolean useExec;
    // The thread's session counts as already open only when it is the same session object the
    // executor holds. A null thread session, or a different one, leads to the prolog branch.
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      // `prolog` supplies the session that the finally block later passes to `epilog`, so the two
      // calls always pair up on the same session.
      session = exec.prolog();
      useExec = true;
    }
    // `start` is called inside the try, so an exception from it goes through the same handling and
    // still reaches `epilog`.
    try {
      if (useExec) {
        exec.start();
      }
      // Disabled links get "javascript:void(0)" instead of a URL. Enabled links point to the
      // Issues template with the filter's folder id, the filter's input query, and the target
      // value as "p". Callers pass first-row values here. A negative target is passed as null
      // instead of a number.
      return (enabled) ? UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", SpecialFolders.getFqFolderId(((FilterData)getTemplateParameters().get("filterData")).getFolder()), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((FilterData)getTemplateParameters().get("filterData")).getFilter().getInputQuery(), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("p", (targetPage >= 0 ? Integer.valueOf(targetPage) : null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))) : "javascript:void(0)";
    } catch (Throwable ex) {
      // Inside a transaction this method opened, the executor handles the failure and
      // `DoNothingException` is thrown in its place; the original exception does not reach the
      // caller.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // When it ran in the caller's transaction, runtime exceptions pass through unchanged.
      // Checked exceptions and errors are wrapped in a RuntimeException, since the method declares
      // no checked exceptions.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only a transaction opened by this call is closed here; a joined one is left for its owner.
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Queues a client-side command that shows or hides the toolbar element, using the same
   * transaction join-or-open pattern as `getPageUrl`.
   */
  public void setVisible(final boolean visible) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    // reuse the executor's session if the current thread already holds it, otherwise open a new transaction
    boolean useExec;
    if (session != null && session == exec.getSession()) {
      useExec = false;
    } else {
      session = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The script text is built through `ContentBuilder` with this component passed in, so the
      // lambda's `getCurrentTemplateComponent()` can resolve the "bottomToolbar" widget id. The
      // script is sent as an eval response rather than rendered HTML.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("bottomToolbar").getWidgetId()));
          builderContext.append("\", [])).setVisible(");
          // The flag is written as the literal `true` or `false`. For `visible` = false the
          // command reads `$(cr.findGlobal("<id>", [])).setVisible(false);`.
          builderContext.append(Boolean.toString(visible));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // Same exception handling as `getPageUrl`: swallowed into `DoNothingException` after
      // `handleException` when this call owns the transaction, otherwise rethrown, with
      // non-runtime throwables wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Supplies the component instance for a "BottomToolbar" inclusion during rendering.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent = null;
    // With a component currently being built, the previous child of the same template name is
    // reused if one exists. Keeping the same instance across renders keeps its ref paths and
    // registered inputs attached to one object.
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // With no previous child, a new one is created under the current component with the given
        // template name.
        templateComponent = new BottomToolbar_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, a root instance is created with the default name
      // "BottomToolbar"; the passed `templateName` is not used in this case.
      templateComponent = new BottomToolbar_HtmlTemplateComponent();
    }
    // Parameters are replaced on every call, including for a reused instance, so the render reads
    // the latest "pagerInfo" and the other parameters.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
