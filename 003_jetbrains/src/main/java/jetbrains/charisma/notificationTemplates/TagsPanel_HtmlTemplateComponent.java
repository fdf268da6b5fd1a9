/*
 * Renders an HTML list of issue tags for a notification. When the "explicitTags" template
 * parameter holds at least one entity, renderTemplate writes a ul containing a grey "tags:" label
 * item and then one bordered li per tag, each linking to an Issues search built from that tag's
 * query. When it holds none, nothing is written. The static getTemplateComponent reuses or creates
 * the component and installs the parameters before rendering. All data is read from the current
 * component's parameter map, not from fields.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TagsPanel_HtmlTemplateComponent extends TemplateComponent {

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TagsPanel", templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }

  /**
   * Stores an InheritTransactionExecutor in the executor field from TemplateComponent, as the
   * other templates in this package also do.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The label, the items and the closing ul are all emitted only inside this check, so an issue
    // with no explicit tags produces no markup at all. The raw casts here and in the loop assume
    // the parameter is an Iterable of entities.
    if (!QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("explicitTags"))) {
      {
        builderContext.appendIndent();
        builderContext.append("<ul style=\"");
        builderContext.append("margin: 0.4em 0 0;padding: 0 0 0.5em");
        builderContext.append("\">");
        builderContext.appendNewLine();
        // The indent is raised once after the opening ul and lowered once before the closing ul,
        // so the label and every tag item sit one level deeper.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li style=\"");
        builderContext.append("display: inline;font-size: 80%;line-height: 1.2em;list-style-image: none;list-style-position: outside;list-style-type: none;margin: 0 0.3em 0 0;padding: 0 0 0.38em;vertical-align: middle;text-align: left;color: #9EA1A5");
        builderContext.append("\">");
        builderContext.append("tags:");
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      {
        // tag is reassigned from the final loop variable on each pass and is the entity used for
        // both the link and the label below.
        Entity tag;
        for (final Entity tag_variable : (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("explicitTags")) {
          tag = tag_variable;
          {
            builderContext.appendIndent();
            builderContext.append("<li style=\"");
            builderContext.append("display: inline;font-size: 80%;line-height: 1.2em;list-style-image: none;list-style-position: outside;list-style-type: none;margin: 0 0.3em 0 0;padding: 0 0 0.38em;vertical-align: middle;border-left: 1px solid #D4D5D6;border-top: 1px solid #D4D5D6;border-bottom: 2px solid #D4D5D6;border-right: 2px solid #D4D5D6;background-color: #FFF");
            builderContext.append("\">");
            builderContext.appendNewLine();
            // Raised for the anchor line and lowered again before this tag's closing li, so each
            // tag leaves the indent where it found it.
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            if (true) {
              builderContext.append(" style=\"");
              builderContext.append("white-space: nowrap;text-decoration: none;color: #000");
              builderContext.append("\"");
            }
            if (true) {
              builderContext.append(" href=\"");
              // The href targets the Issues template with a q parameter. Its value is the tag's
              // search query from its IssueTag persistent class, converted through the
              // typeConvertManager bean. The whole URI is HTML-escaped for use in the attribute.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
              builderContext.append("\"");
            }
            builderContext.append(">");
            // The tag name is HTML-escaped, and the default passed for a missing name is null.
            builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, null))));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</li>");
            builderContext.appendNewLine();
          }
        }
      }
      {
        // Undoes the increase made after the opening ul.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent render, an old child registered under templateName is reused so that repeated
   * renders keep the same instance, and a new child is created only if none exists. With no
   * current component, a root named "TagsPanel" is created. Parameters are set in both cases,
   * replacing any left from a previous render.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TagsPanel_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
