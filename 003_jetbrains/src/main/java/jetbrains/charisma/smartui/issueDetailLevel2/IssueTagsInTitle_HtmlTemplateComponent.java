/*
 * Renders the issue's explicit tags as a row of filter links inside one wrapper div whose id lets
 * it be refreshed on its own. doBeforeRender reads the issue from parameter "i" and stores its
 * tags in the "issueTag" template variable and an emptiness flag in "noTags". renderTemplate reads
 * both variables back, so doBeforeRender has to run first. onEnter fills in a default for
 * "descriptionExpanded", which the render step unboxes. The static getTemplateComponent factory
 * reuses a child component of the same name when the builder already has one.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueTagsInTitle_HtmlTemplateComponent extends TemplateComponent {
  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller given, the component falls back to the fixed template name
   * "IssueTagsInTitle".
   */
  public IssueTagsInTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTagsInTitle", templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTagsInTitle");
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
    // The issue's persistent class must be IssueImpl, or the cast throws ClassCastException. Only
    // explicit tags are read here, and the result is kept as a template variable so that the
    // render step walks the same collection.
    getTemplateVariables().put("issueTag", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("i"), "Issue")).getExplicitTags((Entity) getTemplateParameters().get("i")));
    // The flag is computed once from the stored tags. Both render checks unbox it, so rendering
    // without this step would throw NullPointerException.
    getTemplateVariables().put("noTags", QueryOperations.isEmpty((Iterable) getTemplateVariables().get("issueTag")));
  }

  @Override
  protected void onEnter() {
    // Without this default, the Boolean unboxing of "descriptionExpanded" in renderTemplate would
    // throw for callers that never pass it. A value the caller already passed, true or false, is
    // kept.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name "titleTags" plus the issue. It is registered as the
    // refresh target before tryRenderHidden, which can end rendering early with nothing written
    // below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleTags"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // "cn" carries this component's reference path and "p0" the issue turned into a string by the
    // typeConvertManager bean. The value is HTML-escaped because it is placed inside an attribute.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("titleTags"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("titleTags"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"))));
    builderContext.append("\"");
    // The wrapper div is always written; an issue without tags only gets the extra "hidden" class,
    // so the element with this id is still on the page.
    builderContext.append(" class=\"tagsInTitle ");
    if ((Boolean) ((IssueTagsInTitle_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("noTags")) {
      builderContext.append("hidden");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Tags are listed only when all three conditions hold: the issue has tags, the description is
    // not expanded, and the TAG field is visible for "propertyVisibility". For example, an issue
    // with two tags and "descriptionExpanded" true yields a visible but empty wrapper div.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("noTags")) && !((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) && PredefinedField.TAG.isVisible((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      // Each tag produces three nested divs around one link. Every increaseIndent in the body is
      // matched by a decreaseIndent, so the indent level is the same on each pass.
      for (Entity tag : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issueTag")) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"tagColor ");
        // The colour class comes from the tag itself, so two tags can be styled differently.
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tagText\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tagW\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing the tag to checkId makes each link's id depend on its tag, so every tag in the
        // loop gets its own id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), tag)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Filter issues by tag"));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The link points to the "Issues" template, with the tag's own query as the "q" parameter,
        // so following it lists issues filtered by that tag.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // A tag without a name yields null here, passed to the HTML escaper.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null)));
        builderContext.append("</a>");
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
      }
    }
    // This closes the indent opened after the wrapper's start tag, whether or not the loop ran.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * An existing child with the same name is reused so that its state survives re-rendering; only
   * the parameters are replaced. With no current component, a new root is built under the default
   * name and templateName is not used.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueTagsInTitle_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueTagsInTitle_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
