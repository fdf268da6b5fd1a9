/*
 * Renders an issue's vote count as a single div whose title and class are chosen from the issue's
 * canVote and canUnvote results. The class registers no event handlers of its own, and
 * doPopulateBindings is empty, so the code shown here only produces markup. renderTemplate reads
 * everything from the "issue" template parameter through the current template component.
 * getTemplateComponent reuses an existing child of the same name or creates a new component, and
 * then sets its parameters.
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Votes_HtmlTemplateComponent extends TemplateComponent {
  public Votes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Votes_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Votes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Votes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Votes", templateParameters);
  }

  public Votes_HtmlTemplateComponent() {
    super(null, null, "Votes");
  }

  /**
   * Sets the executor field to an InheritTransactionExecutor. This method is public here, while
   * the matching method in Votes2 is protected.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Derives the element id from the "vote" label and the issue, and records it as the refresh
    // target. When tryRenderHidden returns true, the method stops before writing the div.
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("vote"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return ;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("vote"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The p0 attribute carries the issue as text from the "typeConvertManager" bean, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager"))).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.<String>checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("vote"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // Chooses the title by checking canVote first: "Vote for issue" when true, otherwise "Take
    // your vote back" when canUnvote holds, otherwise "Number of votes". If both checks were true,
    // the vote title would win because canVote is tested first.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canVote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) ? "Vote for issue" : ((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) ? "Take your vote back" : "Number of votes"));
    builderContext.append("\"");
    // The class always starts with "active ". "you" is added when canUnvote holds, and "disabled"
    // when neither canVote nor canUnvote holds. For example, both false gives "active  disabled"
    // with two spaces, and canUnvote alone gives "active you ".
    builderContext.append(" class=\"active ");
    if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("you");
    }
    builderContext.append(" ");
    if (!(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canVote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && !(((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).canUnvote((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // The div's text is the issue's "votes" property read as an Integer and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Integer)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null))));
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the old child registered under templateName when the builder has a current component,
   * and creates a new child under it when there is none. With no current component at all, creates
   * a root named "Votes". The given parameters are then set on whichever component is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Votes_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Votes_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
