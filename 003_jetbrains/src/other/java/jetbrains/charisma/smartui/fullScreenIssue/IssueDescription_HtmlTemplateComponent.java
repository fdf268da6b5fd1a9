/*
 * Renders an issue's description as a div whose id is derived from the issue entity passed in the
 * "issue" template parameter. The description blob is read from that entity. When the blob is null
 * or empty, the div gets the classes "description empty" and the text "No description". Otherwise
 * the text goes through the wiki processor, with the issue set as the link context, and the result
 * is written as the div's body. The component has no children or template variables; everything
 * comes from its template parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueDescription_HtmlTemplateComponent extends TemplateComponent {

  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> templateParameters) {
    super(templateActionController, null, name, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  /**
   * The no-parent constructors use the fixed template name "IssueDescription".
   */
  public IssueDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueDescription", templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent() {
    super(null, null, "IssueDescription");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id is built from "description" and the issue entity, so each issue's description
    // div can be refreshed on its own. When tryRenderHidden returns true, no markup is written.
    String id = ParameterUtil.getParameterString("description", new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // The same arguments as the refresh id are used here, and the result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("description", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    // The class attribute is left open, with a trailing space, so that "empty" can be appended
    // before it is closed.
    builderContext.append("\" class=\"description ");
    {
      // StringUtils.isEmpty treats both null and "" as empty. For example, a description of ""
      // yields class "description empty" and the body text "No description". The blob is fetched
      // again for each check and for the processor.
      if (StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))) {
        {
          builderContext.append("empty");
        }
      }
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // This is the exact opposite test to the class check above, so a div marked "empty" always
      // shows "No description".
      if (StringUtils.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))) {
        {
          builderContext.appendIndent();
          // The processor is given the raw description and the issue entity, and whatever
          // processSafe returns is appended without passing through HtmlStringUtil.html, unlike
          // the id.
          builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "description"))).setIssueLinkissue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).processSafe(builderContext));
          builderContext.appendNewLine();
        }
      } else {
        {
          builderContext.appendIndent();
          builderContext.append("No description");
          builderContext.appendNewLine();
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the previous child named templateName or creates one without parameters.
   * setTemplateParameters then supplies them in both cases.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueDescription_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
