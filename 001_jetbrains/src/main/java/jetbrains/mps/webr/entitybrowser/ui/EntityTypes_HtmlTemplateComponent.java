/*
 * Renders the entity browser's table as HTML text: a header row, then one row per entity type of
 * the current transient session, holding the type name and how many entities of that type the
 * session returns. The output goes straight into the builder context, and the rows are indented
 * one level deeper than the table tags.
 */
package jetbrains.mps.webr.entitybrowser.ui;

import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The entity browser's table of the store's entity types with the number of entities of each.
 */
public class EntityTypes_HtmlTemplateComponent extends TemplateComponent {
  public EntityTypes_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EntityTypes_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when the template is rendered on its own. It has no action controller and no parent, and
   * the template name is fixed to "EntityTypes".
   */
  public EntityTypes_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EntityTypes", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // A current transient session must be open on this thread; the same session both lists the
    // types and counts the entities of each one.
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    builderContext.appendIndent();
    builderContext.append("<table class=\"entityTypes\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr><th>Entity type</th><th>Count</th></tr>");
    builderContext.appendNewLine();
    for (String type : session.getEntityTypes()) {
      builderContext.appendIndent();
      builderContext.append("<tr><td>");
      // The type name comes from the store and is HTML-escaped; the count is plain digits and is
      // written as it is.
      builderContext.append(HtmlStringUtil.html(type));
      builderContext.append("</td><td>");
      builderContext.append(String.valueOf(session.getAll(type).size()));
      builderContext.append("</td></tr>");
      builderContext.appendNewLine();
    }
    // Undoes the increaseIndent above so the closing tag lines up with the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }
}
