/*
 * Renders an issue's ID as a link to the "Issue" template page. Before each render, a handler
 * reads the ID from the "issue" parameter into the id field. renderTemplate then uses that field
 * for both the link text and the "issueId" query parameter. The link title names the issue's
 * project, but only when a "searchRequest" parameter is present. renderTemplate first registers
 * the element id for refreshes and stops early if tryRenderHidden returns true.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueId_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The issue ID, written by beforeRenderHandler and read by renderTemplate. Rendering therefore
   * depends on that handler having run first.
   */
  private String id;

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueId_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueId", templateParameters);
  }

  public IssueId_HtmlTemplateComponent() {
    super(null, null, "IssueId");
  }

  protected void initEventHandlers() {
    // Runs before rendering. It fetches the persistent Issue class instance for the "issue" entity
    // and stores its getId result in the field.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        IssueId_HtmlTemplateComponent.this.id = (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) IssueId_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getId(((Entity) IssueId_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))));
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This local id is the element id built from the "iica" input name. It shadows the field,
    // which holds the issue ID that this.id reads below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    {

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iica"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);

      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iica"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // If "searchRequest" equals null the title is empty. Otherwise the current component is cast
      // to this class to call getIdTitle.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), null) ? "" : ((IssueId_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIdTitle()));
      builderContext.append("\"");
      builderContext.append(" class=\"issueId issueIdAnchor\"");
      builderContext.append(" href=\"");
      // Builds the "Issue" template URI with an "issueId" query parameter holding this.id,
      // converted by the "typeConvertManager" bean, then HTML-escapes it.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", this.id, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(this.id));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the title from the issue's project name, using "<noname>" when the name is missing. For
   * example, a project named "Core" gives "Belongs to project 'Core'". The 32 is only the
   * builder's starting capacity.
   */
  public String getIdTitle() {
    StringBuilder builder = new StringBuilder(32);
    return builder.append("Belongs to project '").append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("issue")), "project"), "name", String.class, "<noname>")).append('\'').toString();
  }
}
