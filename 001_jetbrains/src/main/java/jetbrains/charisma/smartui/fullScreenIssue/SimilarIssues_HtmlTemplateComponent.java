/*
 * Renders a panel listing the issues that SimilarIssuesCalculator.findSimilar returns for the
 * entity in the "issue" template parameter, or a localized notice when that list is empty. Before
 * each render, the handler fills in the current user's search request if none was passed and
 * clears the cached list, so getSimilarIssues computes it again, lazily, once per render.
 * renderTemplate and doBuildComponentTree walk the same list to create or reuse a view-mode
 * selector child named "vm" and one IssueItem child per issue, so the two must stay in step. The
 * issue children share the expanded field through callbacks from issueRefreshed. A click on the
 * selector's detail-level link updates the search request and refreshes this component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.ViewModeSelect_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceSimilarIssue.SimilarIssuesCalculator;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds per-instance state that lives across renders: the cached issue list, and the issue most
 * recently reported through an issueRefreshed callback.
 */
public class SimilarIssues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cache filled by getSimilarIssues and reset to null by the before-render handler, so each
   * render queries again instead of reusing an older result.
   */
  private List<Entity> similarIssues;
  /**
   * Issue last passed to an issueRefreshed callback, or null before any. It is used to close that
   * issue's child when a different issue is refreshed.
   */
  private Entity expanded;

  /**
   * The constructors differ only in which of controller and parent they pass as null. The ones
   * without a template name use the fixed name "SimilarIssues".
   */
  public SimilarIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimilarIssues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimilarIssues", templateParameters);
  }

  public SimilarIssues_HtmlTemplateComponent() {
    super(null, null, "SimilarIssues");
  }

  /**
   * Registers the before-render hook and the click handler for the view-mode child's detail-level
   * link.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // A caller may omit the search request. In that case the current user's own request is
        // stored, so the lookups of "searchRequest" in rendering and in the click handler find a
        // value.
        if (EntityOperations.equals((Entity) getTemplateParameters().get("searchRequest"), null)) {
          getTemplateParameters().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
        }
        // Drops the cached list so the next getSimilarIssues call runs the calculator again for
        // this render.
        similarIssues = null;
      }
    };
    // The event name is taken from the "vm" child's "detailLevelLink" widget, so this handler
    // reacts only to clicks on that link.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.<ViewModeSelect_HtmlTemplateComponent>getChild(this, "vm").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The first client-side parameter of the click is read as an Entity and stored as the
        // search request's single "detailLevel" association.
        DirectedAssociationSemantics.setToOne(((Entity) getTemplateParameters().get("searchRequest")), "detailLevel", (Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // Sends a refresh of this whole component as the command response. The next render then
        // builds the list with the new detail level.
        Widget.addCommandResponseSafe(SimilarIssues_HtmlTemplateComponent.this, HtmlTemplate.refresh(SimilarIssues_HtmlTemplateComponent.this));
      }
    }));
  }

  /**
   * Emits the outer div and, when there are issues, a toolbar, the issue list and a script block.
   * Child components are created or reused here just as in doBuildComponentTree.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter if one is given, and otherwise the full labeled input name for
    // "sit". This id is also registered as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sit"));
    setRefreshElementId(id);
    // When the framework renders the component hidden, nothing below runs, so the issue list is
    // not computed on this path.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"links-tab\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This check triggers the lazy lookup. The loop further down then reuses the same cached list.
    if (QueryOperations.isEmpty(((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues())) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssues.There_are_no_similar_issues", builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-toolbar\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();


      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-d-right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();


      builderContext.append("<div class=\"jt-toolbar-item-d viewOption\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();


      // The selector receives only the search request, the same one whose detail level the click
      // handler changes.
      Map<String, Object> vmParameters = new StringHashMap();
      vmParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent vmComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vm";
        // A child from the previous render is reused and given fresh parameters, so its state
        // carries over. A new one is made only when none exists under "vm".
        vmComponent = builderContext.<ViewModeSelect_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (vmComponent == null) {
          vmComponent = new ViewModeSelect_HtmlTemplateComponent(
            currentTemplateComponent, childTemplateName, vmParameters
          );
        } else {
          vmComponent.setTemplateParameters(vmParameters);
        }
      } else {
        // Without a current component there is no parent, so a detached selector is built with
        // null controller, parent and name.
        vmComponent = new ViewModeSelect_HtmlTemplateComponent(null, null, null, vmParameters);
      }
      // The ref name "vm" must match the name the click handler uses in getChild, or that lookup
      // fails to find this child.
      vmComponent.setRefName("vm");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(vmComponent.getTemplateName(), vmComponent);
      }
      // Writes the selector's markup inline, inside the viewOption toolbar item.
      TemplateComponent.buildTemplateComponent(vmComponent, builderContext);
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


      // This wrapper and its inner toolbar item are emitted with no content between their tags.
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();


      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();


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
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sIssuesContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sIssuesContent"))));
      builderContext.append("\"");
      // The wrapper's class list combines the fixed "issues-wrapper" with a class that
      // IssueTabsUtil derives from the search request.
      builderContext.append(" class=\"issues-wrapper ");
      builderContext.append(IssueTabsUtil.getIssueContentStyleClass(
        (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"))
      );
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Iterates the cached list. For example, with three issues, three IssueItem children are
      // built in list order.
      for (Entity iss : ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues()) {
        builderContext.appendIndent();
        Map<String, Object> issueParameters = new StringHashMap();
        issueParameters.put("issue", iss);
        issueParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        // Each issue gets its own callback object, but every one of them writes the same expanded
        // field of this component.
        issueParameters.put("issueRefreshed", ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        issueParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        // Issue rows in this panel are always passed edit set to false.
        issueParameters.put("edit", false);
        TemplateComponent issueParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent issueComponent;
        if (issueParent != null) {
          // The child name comes from the issue entity itself. This keeps names distinct across
          // issues and stable across renders, so getOldChildTemplateComponent can find the same
          // row again.
          String childTemplateName = ParameterUtil.getParameterString("si", iss);
          issueComponent = builderContext.<IssueItem_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (issueComponent == null) {
            issueComponent = new IssueItem_HtmlTemplateComponent(
              issueParent, childTemplateName, issueParameters
            );
          } else {
            issueComponent.setTemplateParameters(issueParameters);
          }
        } else {
          issueComponent = new IssueItem_HtmlTemplateComponent(null, null, null, issueParameters);
        }
        issueComponent.setRefName("si");
        // The call parameter is set to the issue entity on top of the "si" ref name.
        issueComponent.setCallParam(iss);
        TemplateComponent issueOwner = builderContext.getCurrentTemplateComponent();
        if (issueOwner != null) {
          issueOwner.addChildTemplateComponent(issueComponent.getTemplateName(), issueComponent);
        }
        TemplateComponent.buildTemplateComponent(issueComponent, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();


      builderContext.appendNewLine();
      // The script goes into a separate JavaScript content block rather than the HTML stream. It
      // wraps the content div in an IssueList and gives it focus.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var similarIssueListFsi = new charisma.smartui.IssueList({content: cr.findGlobal(\"");
      // The widget id is escaped as a JavaScript string literal before being placed between the
      // quotes.
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "sIssuesContent"))));
      builderContext.append("\", [])});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("similarIssueListFsi.focus();");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer "sit" div on both branches, after either the empty notice or the list.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup. It uses the same list, names and
   * parameters as renderTemplate, so children match between the two passes.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Runs only when the list is non-empty, the same condition as the rendering branch. An empty
    // list therefore registers no children.
    if (!QueryOperations.isEmpty(((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues())) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vm";
        childTemplateComponent = builderContext.<ViewModeSelect_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(
            currentTemplateComponent, childTemplateName, childTemplateParameters
          );
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // A detached selector is built here with the single-argument constructor, which names it
        // "SimilarIssues". The render path passes null as its name instead.
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the selector's own children before the issue rows are handled.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      for (Entity iss : ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSimilarIssues()) {
        Map<String, Object> issueParameters = new StringHashMap();
        issueParameters.put("issue", iss);
        issueParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        issueParameters.put("issueRefreshed", ((SimilarIssues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed());
        issueParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
        issueParameters.put("edit", false);
        TemplateComponent issueParent = builderContext.getCurrentTemplateComponent();
        TemplateComponent issueComponent;
        if (issueParent != null) {
          String childTemplateName = ParameterUtil.getParameterString("si", iss);
          issueComponent = builderContext.<IssueItem_HtmlTemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (issueComponent != null) {
            issueComponent.setTemplateParameters(issueParameters);
          } else {
            issueComponent = new IssueItem_HtmlTemplateComponent(
              issueParent, childTemplateName, issueParameters
            );
          }
          // Each row is registered under its "si" name, which replaces any previous entry with
          // that name.
          issueParent.addChildTemplateComponent(issueComponent.getTemplateName(), issueComponent);
        } else {
          issueComponent = new IssueItem_HtmlTemplateComponent(issueParameters);
        }
        TemplateComponent.buildComponentTree(issueComponent, builderContext);
      }
    }
  }

  /**
   * Returns the callback handed to each issue row. It closes the row of a previously expanded
   * issue when another issue reports a refresh.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // Closing happens only when all of these hold: a previous issue is recorded, it differs
        // from the current one, its child still exists, and that child's "descriptionExpanded" is
        // true. Example: expanded is A and B refreshes, so A is closed if expanded. If A refreshes
        // again, nothing is closed.
        if (!EntityOperations.equals(expanded, null) && !EntityOperations.equals(expanded, issue) &&
          ((IssueItem_HtmlTemplateComponent) TemplateComponent.<IssueItem_HtmlTemplateComponent>getChildrenTemplateComponents(SimilarIssues_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", expanded))) != null &&
          ((Boolean) ((IssueItem_HtmlTemplateComponent) TemplateComponent.<IssueItem_HtmlTemplateComponent>getChildrenTemplateComponents(SimilarIssues_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", expanded))).getTemplateParameters().get("descriptionExpanded"))) {
          ((IssueItem_HtmlTemplateComponent) TemplateComponent.<IssueItem_HtmlTemplateComponent>getChildrenTemplateComponents(SimilarIssues_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", expanded))).closeIssue();
        }
        // Set unconditionally, including when the previous child was not found or was already
        // collapsed.
        expanded = issue;
      }
    };
  }

  /**
   * Computes the list on first call after a reset and then returns the cached reference. The
   * before-render handler clears it once per render.
   */
  public List<Entity> getSimilarIssues() {
    if (similarIssues == null) {
      // Uses the current user as the resident, with the fixed argument 10 passed to the
      // calculator.
      similarIssues = SimilarIssuesCalculator.findSimilar((Entity) getTemplateParameters().get("issue"), CurrentUserResidence.getResident(), 10);
    }
    return similarIssues;
  }

}
