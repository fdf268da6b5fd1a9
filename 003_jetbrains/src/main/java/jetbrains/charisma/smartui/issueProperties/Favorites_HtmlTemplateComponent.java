/*
 * Renders the favorites toggle for one issue as a single empty div. Its id, tooltip and "active"
 * class depend on whether the issue in the "issue" template parameter carries the "Favorites" tag.
 * The static factory reuses or creates the component and then installs the parameters.
 * renderTemplate reads the issue back from those parameters each time, so they must be set before
 * rendering. No input is bound, so populating does nothing.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;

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

public class Favorites_HtmlTemplateComponent extends TemplateComponent {
  public Favorites_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Favorites_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Favorites_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Favorites_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent, controller or name given, the template name defaults to "Favorites".
   */
  public Favorites_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Favorites", templateParameters);
  }

  public Favorites_HtmlTemplateComponent() {
    super(null, null, "Favorites");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter, the full labeled name of the "favorite" input and the
    // issue entity. checkId below gets the same three values.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("favorite"), jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    // The refresh id is recorded before the hidden check, so it is set whether or not the visible
    // div is written.
    setRefreshElementId(id);

    // When tryRenderHidden returns true, nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("favorite"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue as a string from the typeConvertManager bean, HTML-escaped for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("favorite"), jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip and the class both call hasTag("Favorites", issue) on their own. A tagged issue
    // gets "Remove from favorites" and class "favorites active"; an untagged one gets "Add to
    // favorites" and "favorites ".
    builderContext.append(HtmlStringUtil.html(IssueImpl.class.cast(DnqUtils.getPersistentClassInstance(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Favorites", jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) ? "Remove from favorites" : "Add to favorites"));
    builderContext.append("\"");
    builderContext.append(" class=\"favorites ");
    if (IssueImpl.class.cast(DnqUtils.getPersistentClassInstance(jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasTag("Favorites", jetbrains.exodus.entitystore.Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append("active");
    }
    builderContext.append("\"");
    builderContext.append(">&nbsp;</div>");
    builderContext.appendNewLine();
  }

  /**
   * renderTemplate registers no bound inputs, so there is nothing to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Under a current component, a child already held under this template name is reused, and a new
   * child is created only if none exists. With no current component, a root named "Favorites" is
   * created and templateName is ignored. The given parameters are then installed.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Favorites_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Favorites_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
