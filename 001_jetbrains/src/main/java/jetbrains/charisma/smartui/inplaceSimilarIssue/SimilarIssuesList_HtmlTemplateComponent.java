/*
 * Renders a list of similar issues as HTML: an outer wrapper div holding either an empty-state
 * message or one IssueItemLight child component per issue, followed by a "looking for similar
 * issues" progress block. The component keeps two pieces of state: the issues to show and the
 * issue most recently refreshed by a child. onEnter resets both, and setIssues replaces the list
 * and queues a refresh of this component. Each child gets a callback that closes the previously
 * expanded child when a different issue is refreshed. doBuildComponentTree repeats the child
 * creation from renderTemplate so the component tree matches the markup, and children are reused
 * by name across renders.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SimilarIssuesList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The issue last passed to the issueRefreshed callback; null until a child reports one, and
   * cleared again by onEnter.
   */
  private Entity expanded;
  /**
   * Issues to render; an empty list selects the empty-state message and leaves out the per-issue
   * children and the script.
   */
  private List<Entity> issues;

  public SimilarIssuesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimilarIssuesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SimilarIssuesList" with no action controller and no parent.
   */
  public SimilarIssuesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimilarIssuesList", templateParameters);
  }

  public SimilarIssuesList_HtmlTemplateComponent() {
    super(null, null, "SimilarIssuesList");
  }

  @Override
  protected void onEnter() {
    // Resets state on entry so an expanded or listed issue from an earlier use does not carry
    // over; the empty list is immutable, so setIssues replaces it rather than adding to it.
    expanded = null;
    issues = Collections.EMPTY_LIST;
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext __context__) {
    // The "id" parameter falls back to the full labeled input name of "ip", and the same value
    // becomes both the refresh target and the wrapper div's id.
    final String id = ParameterUtil.getParameterString("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("ip"));
    setRefreshElementId(id);

    // When the hidden form is rendered instead, none of the markup below is emitted.
    if (tryRenderHidden(rootMap, __context__, id)) {
      return;
    }

    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("ip"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("ip"))));
    __context__.append("\"");
    __context__.append(" class=\"issues-wrapper oneLine similar-issues\"");
    __context__.append(" tabindex=\"");
    // A non-empty list gets tabindex 13 so it can take keyboard focus, while an empty one gets -1
    // and stays out of the tab order; for example, two issues produce tabindex="13".
    __context__.append(HtmlStringUtil.html(Integer.valueOf(!(QueryOperations.isEmpty(issues)) ? 13 : -1)));
    __context__.append("\"");
    __context__.append(">");
    __context__.appendNewLine();
    __context__.increaseIndent();

    if (QueryOperations.isEmpty(issues)) {
      __context__.appendIndent();
      __context__.append("<div class=\"similar-issues-empty\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssuesList.There_are_no_similar_issues", __context__);
      __context__.append("</div>");
      __context__.appendNewLine();
    } else {
      for (Entity issue : issues) {
        __context__.appendIndent();

        // A fresh map for each issue, so every child gets its own issue plus a new callback bound
        // to this list.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("issueRefreshed", ((SimilarIssuesList_HtmlTemplateComponent) __context__.getCurrentTemplateComponent()).issueRefreshed());

        final TemplateComponent __currentTemplateComponent__ = __context__.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;

        if (__currentTemplateComponent__ != null) {
          // The child name is derived from the issue, so the same issue maps to the same name on
          // each render and its earlier component, with its expanded state, is reused.
          String childTemplateName = ParameterUtil.getParameterString("si", issue);
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueItemLight_HtmlTemplateComponent(__currentTemplateComponent__, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built detached and is not registered anywhere.
          childTemplateComponent = new IssueItemLight_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        childTemplateComponent.setRefName("si");
        childTemplateComponent.setCallParam(issue);

        final TemplateComponent currentTemplateComponent2 = __context__.getCurrentTemplateComponent();
        if (currentTemplateComponent2 != null) {
          // Registering the child under its name is what lets issueRefreshed find it later through
          // getChildrenTemplateComponents.
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        buildTemplateComponent(childTemplateComponent, __context__);
        __context__.appendNewLine();
      }

      __context__.appendIndent();
      __context__.appendNewLine();

      // The script runs only when there are issues: it reuses a global similarIssuesList by
      // calling init, or creates one, passing the widget id of "ip" as the content to find.
      __context__.startContentBlock("__JAVASCRIPT_CONTENT__");

      __context__.appendIndent();
      __context__.append("//remember previously focused issue ");
      __context__.appendNewLine();

      __context__.appendIndent();
      __context__.append("var config = {content: cr.findGlobal(\"");
      __context__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(__context__.getCurrentTemplateComponent(), "ip"))));
      __context__.append("\", [])};");
      __context__.appendNewLine();

      __context__.appendIndent();
      __context__.append("if (similarIssuesList) {");
      __context__.appendNewLine();

      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("similarIssuesList.init(config);");
      __context__.appendNewLine();

      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("} else {");
      __context__.appendNewLine();

      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("similarIssuesList = new charisma.smartui.SimilarIssueList(config);");
      __context__.appendNewLine();

      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("}");
      __context__.appendNewLine();
      __context__.appendNewLine();

      __context__.endContentBlock();
    }


    // The progress block is emitted inside the wrapper whether or not the list is empty.
    __context__.appendIndent();
    __context__.append("<div");
    __context__.append(" cn=\"");
    __context__.append(__context__.getCurrentTemplateComponent().getRefPath("waitForSimilar"));
    __context__.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__context__);
    __context__.append(" id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("waitForSimilar"))));
    __context__.append("\"");
    __context__.append(" class=\"similar-issues-title similar-issues-progress\"");
    __context__.append(">");
    __context__.appendNewLine();

    __context__.increaseIndent();
    __context__.appendIndent();
    __context__.append("<span class=\"loading\"></span>&nbsp;");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SimilarIssuesList.Looking_for_similar_issues", __context__);
    __context__.appendNewLine();

    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();

    // Closes the outer wrapper div after the list and the progress block.
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext __context__) {
    // Must mirror the loop in renderTemplate, using the same child names and parameters, so that
    // built and rendered trees agree.
    if (!(QueryOperations.isEmpty(issues))) {
      for (Entity issue : issues) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("issue", issue);
        childTemplateParameters.put("issueRefreshed", ((SimilarIssuesList_HtmlTemplateComponent) __context__.getCurrentTemplateComponent()).issueRefreshed());

        TemplateComponent childTemplateComponent;
        final TemplateComponent currentTemplateComponent = __context__.getCurrentTemplateComponent();

        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("si", issue);
          childTemplateComponent = __context__.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueItemLight_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Unlike renderTemplate, the detached child here uses the parameters-only constructor.
          childTemplateComponent = new IssueItemLight_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, __context__);
      }
    }
  }

  /**
   * Returns a callback that children invoke with their issue. It closes the child of the
   * previously recorded issue only when that issue is non-null, differs from the given one, still
   * has a child and has descriptionExpanded set to true. For example, with A expanded, refreshing
   * B calls closeIssue on A and records B, while refreshing A again closes nothing.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // collapse the previously expanded issue when another one is refreshed
        if (!(EntityOperations.equals(expanded, null)) && !(EntityOperations.equals(expanded, issue)) && getChildrenTemplateComponents(SimilarIssuesList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", expanded)) != null && ((Boolean) ((IssueItemLight_HtmlTemplateComponent) getChildrenTemplateComponents(SimilarIssuesList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", expanded))).getTemplateParameters().get("descriptionExpanded"))) {
          ((IssueItemLight_HtmlTemplateComponent) getChildrenTemplateComponents(SimilarIssuesList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("si", expanded))).closeIssue();
        }
        // Recorded even when nothing was closed, so the next refresh of a different issue is
        // compared against this one.
        expanded = issue;
      }
    };
  }

  /**
   * Replaces the list and queues a refresh command response so the client re-renders; expanded is
   * left as it was.
   */
  public void setIssues(List<Entity> issues) {
    this.issues = issues;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
