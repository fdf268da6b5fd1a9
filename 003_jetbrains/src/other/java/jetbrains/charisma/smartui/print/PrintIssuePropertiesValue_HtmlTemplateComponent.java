/*
 * Builds and renders the standard issue properties as HTML table cells. onEnter reads the issue
 * entity from the "issue" parameter and fills two insertion-ordered maps kept as template
 * variables. "fieldValue" maps a display label to the text shown, and "field" maps the same label
 * to a PredefinedField constant. renderTemplate walks the labels of "fieldValue" in that order.
 * Depending on the "verticalLayout" parameter, it writes either one labelled table row per
 * property or one bare value cell per property into the enclosing row. onEnter must therefore have
 * filled the maps before rendering reads them.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssuePropertiesValue_HtmlTemplateComponent extends TemplateComponent {
  public PrintIssuePropertiesValue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssuePropertiesValue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssuePropertiesValue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssuePropertiesValue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name is "PrintIssuePropertiesValue", the same name the
   * properties component uses when it looks up an old child to reuse.
   */
  public PrintIssuePropertiesValue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssuePropertiesValue", templateParameters);
  }

  public PrintIssuePropertiesValue_HtmlTemplateComponent() {
    super(null, null, "PrintIssuePropertiesValue");
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // renderTemplate casts this parameter to Boolean and unboxes it for every label, so a missing
    // value would fail there; defaulting to false selects the horizontal, value-only layout.
    if (getTemplateParameters().get("verticalLayout") == null) {
      getTemplateParameters().put("verticalLayout", false);
    }
    // A LinkedHashMap with accessOrder false keeps insertion order, so the order of the puts below
    // is the order of the cells on the page; 16 and 0.75 are the standard initial capacity and
    // load factor.
    getTemplateVariables().put("fieldValue", MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false)));
    getTemplateVariables().put("field", MapSequence.fromMap(new LinkedHashMap<String, Object>(16, (float) 0.75, false)));
    // Each name lookup passes a fallback for when no name can be read: an issue without a priority
    // shows "<no priority>", a missing subsystem shows "<no subsystem>", and Type and State fall
    // back to null.
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put("Priority", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "priority"), "name", String.class, "<no priority>"));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put("Priority", PredefinedField.PRIORITY);
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put("Type", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "type"), "name", String.class, null));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put("Type", PredefinedField.TYPE);
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put("State", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "state"), "name", String.class, null));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put("State", PredefinedField.STATE);
    // The assignee's shown name comes from UserImpl.getVisibleName, reached through the persistent
    // class registered as "User", rather than from a plain name property.
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put("Assignee", ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "assignee")));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put("Assignee", PredefinedField.FOR);
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put("Subsystem", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "subsystem"), "name", String.class, "<no subsystem>"));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put("Subsystem", PredefinedField.SUBSYSTEM);
    // The Issue persistent class flattens the affected versions into one string.
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put("Affected versions", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getAffectedVersionsAsString(((Entity) getTemplateParameters().get("issue"))));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put("Affected versions", PredefinedField.SUBSYSTEM);
    // Here the label itself is computed per issue by getFixedVersionsTitle, and the same computed
    // label keys the matching PredefinedField in the "field" map. If a computed label equals an
    // earlier key, put replaces that entry's value but LinkedHashMap keeps it at the earlier
    // position.
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getFixedVersionsTitle((Entity) getTemplateParameters().get("issue")), ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getFixedVersionsAsString(((Entity) getTemplateParameters().get("issue"))));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getFixedVersionsTitle((Entity) getTemplateParameters().get("issue")), PredefinedField.FIXEDIN);
    // When the issue's state is DUPLICATE, the build is read from the fixedInBuild of the entity
    // returned by getDuplicates instead of from the issue itself; on either path a missing build
    // shows "Next build". Example: a duplicate whose getDuplicates entity has a fixedInBuild named
    // "1024" gets "1024" under the fixed-build label.
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("fieldValue")).put(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getFixedBuildTitle((Entity) getTemplateParameters().get("issue")), (EntityOperations.equals(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "state"), IssueStateImpl.DUPLICATE) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getDuplicates((Entity) getTemplateParameters().get("issue")), "fixedInBuild"), "name", String.class, "Next build") : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("issue"), "fixedInBuild"), "name", String.class, "Next build")));
    MapSequence.fromMap((Map<String, Object>) getTemplateVariables().get("field")).put(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getFixedBuildTitle((Entity) getTemplateParameters().get("issue")), PredefinedField.FIXEDIN_BUILD);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Output follows the insertion order of "fieldValue", so every label added in onEnter produces
    // exactly one row or cell.
    for (String label : MapSequence.fromMap((Map<String, Object>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("fieldValue")).keySet()) {
      // Vertical layout: one <tr> per property, holding a label cell and a value cell. With the up
      // to eight distinct labels from onEnter, this writes up to eight rows.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verticalLayout")) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        // Each increaseIndent is matched by a decreaseIndent after the nested tag closes, so the
        // indent depth is back at its starting level after every property.
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<td class=\"attribute-label\">");
          // Both the label and the value go through HtmlStringUtil.html before being appended, as
          // neither is fixed markup.
          builderContext.append(HtmlStringUtil.html(label));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"attribute-v\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"attribute\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<span class=\"attribute-name\">");
              builderContext.append(HtmlStringUtil.html(MapSequence.fromMap((Map<String, Object>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("fieldValue")).get(label)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<td class=\"attributes\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"attribute\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<span class=\"attribute-name\">");
            builderContext.append(HtmlStringUtil.html(MapSequence.fromMap((Map<String, Object>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("fieldValue")).get(label)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    // Ends with an empty indented line after the last property, even when the map is empty.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the child that the current parent built earlier under templateName, or else creates
   * one; without a current parent, a fresh top-level component is made. Parameters are set last on
   * every path, so a reused component is rebound to the new ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new PrintIssuePropertiesValue_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new PrintIssuePropertiesValue_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
