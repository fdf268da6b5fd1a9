/*
 * Renders one entry in a list of similar issues: a link with the issue's id and summary, and the
 * description below it when the entry is expanded. The expanded state lives in the
 * "descriptionExpanded" template parameter. onEnter gives it a default, the link's click handler
 * and closeIssue change it, and renderTemplate reads it. Expanding tells the owner through
 * "issueRefreshed" which issue opened, then queues a refresh of this entry. Collapsing only clears
 * the flag and refreshes.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One issue of the similar-issues list: id and summary; a click expands the description. Expanding
 * reports the issue to "issueRefreshed", which lets the list collapse the one expanded before.
 */
public class IssueItemLight_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass up. The ones without a template name use "IssueItemLight".
   */
  public IssueItemLight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItemLight_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItemLight", templateParameters);
  }

  public IssueItemLight_HtmlTemplateComponent() {
    super(null, null, "IssueItemLight");
  }

  protected void onEnter() {
    // The flag is set to false only when it is absent, so a value the owner put in the parameters
    // survives. Without the default, the Boolean unboxing in the click handler and in
    // renderTemplate would fail on null.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
  }

  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("toggle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Collapsing goes through closeIssue, the same method the owner calls, and does not call
        // "issueRefreshed".
        if (((Boolean) IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("descriptionExpanded"))) {
          closeIssue();
        } else {
          // The steps run in a fixed order. The flag is set first, then the owner is told which
          // issue opened, and the refresh is queued last so the re-render includes the
          // description. "issueRefreshed" must accept an Entity, and "issue" must hold one.
          IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().put("descriptionExpanded", true);
          ((_FunctionTypes._void_P1_E0<? super Entity>) IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issueRefreshed")).invoke((Entity) IssueItemLight_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
          Widget.addCommandResponseSafe(IssueItemLight_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueItemLight_HtmlTemplateComponent.this));
        }
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is the "id" parameter if there is one, and otherwise the full labeled name of
    // "similarIssue". The outer div takes its id from the same default, so a refresh replaces the
    // whole entry.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("similarIssue"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("similarIssue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("similarIssue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"similar-issue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"action\" href=\"javascript:void(0)\"");
    builderContext.append(">");
    // The link text is the issue id from IssueImpl.getId, a space, then the "summary" property,
    // each HTML-escaped. For example, an id of ABC-12 and a summary of "Crash on save" give the
    // link text "ABC-12 Crash on save".
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null))));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The description block is written only while the flag is true. Showing or hiding it therefore
    // needs a refresh after the flag changes.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"description\">");
      // A missing description reads as the empty string, which gives an empty description div
      // rather than a missing one.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description", String.class, ""))));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Collapses the description, as the list asks when another issue is expanded.
   */
  public void closeIssue() {
    // The flag is cleared before the refresh is queued, so the re-render leaves the description
    // out.
    getTemplateParameters().put("descriptionExpanded", false);
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
