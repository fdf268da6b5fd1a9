/*
 * Renders a banner that offers to widen an issue selection from the current page to every found
 * issue, and handles the two links that switch that choice on and off. The owner calls setVisible
 * with the page's selected count, and that call decides whether the banner shows. The
 * selected/visible flags drive renderTemplate. Each flag change queues a refresh of the banner's
 * element. Each click also sends a JavaScript snippet so the client-side issue list tracks the
 * same all-selected state. isVisibleAndAllSelected lets callers ask whether the selection now
 * covers every found issue.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectAllIssues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True after the select-all link is clicked and false after the clear link is clicked. It is
   * also reset to false on entry and whenever visibility changes.
   */
  private boolean allSelected;
  /**
   * Count shown in the "You have selected N issues" text; it is supplied by setVisible.
   */
  private int issuesOnPageCount;
  /**
   * Controls both the hidden CSS class on the outer div and whether any banner content is rendered
   * at all.
   */
  private boolean visible;

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two parentless forms fix the template name as "SelectAllIssues"; the other constructors
   * take it from the caller.
   */
  public SelectAllIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectAllIssues", templateParameters);
  }

  public SelectAllIssues_HtmlTemplateComponent() {
    super(null, null, "SelectAllIssues");
  }

  /**
   * Wires click events of the widgets named "selectAllIssues" and "clearAllIssuesSelection" to
   * handlers. These names must match the getFullLabeledInputName labels used for the link ids in
   * renderTemplate, or clicks reach no handler.
   */
  protected void initEventHandlers() {
    TemplateEventHandler eventHandler = null;
    eventHandler = new TemplateEventHandler(getWidget("selectAllIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Updates the server-side flag and queues a refresh first. The eval response that follows
        // then mirrors the choice in the client-side issues list object.
        setSelectAll(true);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("issues.issuesList.allFoundIssuesAreSelected = true;");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
            ;
          }
        }, false, SelectAllIssues_HtmlTemplateComponent.this)));
        ;
      }
    });
    addEventHandler(eventHandler);
    // Mirror of the select-all handler: it clears the server flag, refreshes, and calls
    // clearSelectedAll on the client-side issues list.
    eventHandler = new TemplateEventHandler(getWidget("clearAllIssuesSelection").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setSelectAll(false);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("issues.issuesList.clearSelectedAll();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
            ;
          }
        }, false, SelectAllIssues_HtmlTemplateComponent.this)));
        ;
      }
    });
    addEventHandler(eventHandler);
  }

  /**
   * Each entry starts hidden with nothing selected, so no banner is shown until setVisible(true,
   * ...) is called.
   */
  protected void onEnter() {
    allSelected = false;
    visible = false;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id;
    // The element id comes from the "id" template parameter when given, else from the full labeled
    // input name for "messageContent". The same id is registered as the refresh target, so later
    // refresh responses replace this div.
    id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messageContent"));
    setRefreshElementId(id);
    // When the runtime decides to render the component hidden, nothing more is emitted for it.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("messageContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("messageContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      {
        // The class attribute is always written and is left empty when visible, so the outer div
        // always exists as a refresh target even while hidden.
        if (!(visible)) {
          builderContext.append("hidden");
        }
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Requires a PagerInfo under "pagerInfo" when visible. The offer appears only when more
      // issues were found than fit on one page: page size 25 with total 100 renders it, while
      // total 20 renders only the empty outer div.
      if (((visible) && (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageSize() < ((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"selectAllselector\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // After select-all, the banner reports the total and offers the clear link. Otherwise it
        // reports the page count and offers select-all.
        if (allSelected) {
          builderContext.append("All ");
          builderContext.append(HtmlStringUtil.html(((SelectAllIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllSize()));
          builderContext.append(" found issues selected.");
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearAllIssuesSelection"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearAllIssuesSelection"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Clear selection.</a>");
        } else {
          // Example: with 25 issues selected on the page and 100 found, this reads "You have
          // selected 25 issues ... select all 100 found issues?".
          builderContext.appendIndent();
          builderContext.append("You have selected ");
          builderContext.append(HtmlStringUtil.html(issuesOnPageCount));
          builderContext.append(" issues that are displayed on this page. Do you want to ");
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectAllIssues"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectAllIssues"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">select all ");
          builderContext.append("<b");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((SelectAllIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAllSize()));
          builderContext.append("</b>");
          builderContext.append("</a>");
          builderContext.append(" found issues?");
          builderContext.appendNewLine();
        }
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
  }

  /**
   * The page count is updated on every call. Only a change of visibility resets the selection and
   * queues load and refresh responses. So setVisible(true, 30) right after setVisible(true, 25)
   * stores 30 but queues nothing, and the new count appears at the next render.
   */
  public void setVisible(boolean visible, int issuesCountOnPage) {
    issuesOnPageCount = issuesCountOnPage;
    if (this.visible != visible) {
      this.visible = visible;
      allSelected = false;
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
  }

  /**
   * Queues a refresh without checking visibility or whether the value changed, so every call
   * re-renders the banner.
   */
  public void setSelectAll(boolean selectAll) {
    allSelected = selectAll;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Used to tell whether the selection spans all found issues. An all-selected flag while hidden
   * still counts as false.
   */
  public boolean isVisibleAndAllSelected() {
    return visible && allSelected;
  }

  /**
   * Formats the pager's total size through PagerInfo.getSizeString. PagerInfo chooses among the
   * four format strings, and the last of them appends "+".
   */
  private String getAllSize() {
    return ((PagerInfo) getTemplateParameters().get("pagerInfo")).getSizeString("%d", "%d", "%d", "%d+");
  }
}
