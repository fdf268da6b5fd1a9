/*
 * Renders an issue's summary as a span with class "issue-summary", reading the "summary" property
 * of the entity in the "issue" template parameter and HTML-escaping it. It builds no child
 * components. getTemplateComponent reuses a previous instance by name or creates a new one,
 * following the same pattern as the other full-screen issue components.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTitle_HtmlTemplateComponent extends TemplateComponent {

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, templateName, parameters);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> parameters) {
    super(templateActionController, null, templateName, parameters);
  }

  public IssueTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(templateActionController, parentTemplateComponent, templateName, parameters);
  }

  /**
   * Without a parent, the template name is fixed to "IssueTitle", which getTemplateComponent uses
   * for detached instances.
   */
  public IssueTitle_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "IssueTitle", parameters);
  }

  public IssueTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTitle");
  }

  /**
   * Sets the transaction executor this component keeps in this.executor.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> data, TBuilderContext builderContext) {
    // The id is computed from the "id" parameter and the full labeled name of "issueSummary", and
    // is recorded as the refresh element id so a refresh can target this span.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSummary")});
    this.setRefreshElementId(id);
    // A true result from tryRenderHidden skips the span entirely.
    if(this.tryRenderHidden(data, builderContext, id)) {
      ;
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueSummary"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueSummary"))));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-summary\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // PrimitiveAssociationSemantics.get reads "summary" as a String, with null passed as its
      // last argument; the value is escaped with HtmlStringUtil.html before it is written between
      // the tags.
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * No request bindings belong to this component.
   */
  protected void doPopulateBindings(Map<String, Object> data, PopulateParameters populateParameters) {
  }

  /**
   * Returns the old child named templateName when the builder context has one, and otherwise
   * constructs a new instance. The parameters are always replaced with templateParams before the
   * instance is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParams) {
    TemplateComponent tc = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent != null) {
      tc = builderContext.getOldChildTemplateComponent(templateName);
      if(tc == null) {
        tc = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      tc = new IssueTitle_HtmlTemplateComponent();
    }

    tc.setTemplateParameters(templateParams);
    return tc;
  }
}
