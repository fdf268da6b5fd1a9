/*
 * Renders an issue's custom fields for print, either as a table headed by the project name when
 * the "fsi" parameter is true, or as a plain list of label and value spans. The before-render
 * handler computes the filtered field list into the fields member, and renderTemplate only
 * iterates it, so rendering depends on that handler having run first. onEnter supplies false for a
 * missing "fsi", so the Boolean read in renderTemplate has a value. The filter keeps every
 * accessible custom field except read-only ones for which the issue has no value. Each label and
 * value is HTML-escaped before it is written.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the filtered custom fields for the current issue; it is reassigned by the before-render
   * handler on each render and stays null until that handler runs.
   */
  private Iterable<Entity> fields;
  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueProperties", templateParameters);
  }

  public PrintIssueProperties_HtmlTemplateComponent() {
    super(null, null, "PrintIssueProperties");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Starts from the fields the issue reports as accessible and keeps them lazily through a
        // where filter, so evaluation happens while renderTemplate iterates.
        PrintIssueProperties_HtmlTemplateComponent.this.fields = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "Issue")).getAccessibleCustomFields(((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")))).where(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity it) {
            // A field passes when its prototype type is not ReadOnlyFieldType, or when the issue
            // holds a non-null value for that prototype. For example, an editable field with no
            // value is kept, while a read-only field with no value is dropped.
            return !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType) || ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "CustomFieldPrototype")).getValue(((Entity) PrintIssueProperties_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), AssociationSemantics.getToOne(it, "prototype")) != null;
          }
        });
      }
    };
  }

  protected void onEnter() {
    // Only an absent "fsi" is defaulted; an explicit true or false passed in is left unchanged.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", (Boolean) (false));
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"subcontent ");
      // The west layout is chosen only when the current user's profile has propertiesOnTheLeft set
      // and the user is not a guest. A guest with the flag set gets the east layout.
      builderContext.append(((PrimitiveAssociationSemantics.get((Entity) (AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile")), "propertiesOnTheLeft", Boolean.class, null)) && (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())))) ? ("vertical-properties-west") : ("vertical-properties-east"));
      builderContext.append(" vertical-properties vertical-properties_fsi\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table class=\"fsi-properties print__properties\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"fsi-property-label\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VerticalProperties.Project", builderContext, new Object[]{});
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"fsi-property\">");
      // The project's name is read with IssueFolderImpl.getNullName() as the fallback, so a
      // project without a name still produces text in the cell.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) (AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "project")), "name", String.class, IssueFolderImpl.getNullName())));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // One row is written per filtered field; with no fields, the table contains only the project
      // row.
      for (Entity customField : fields) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"fsi-property-label\">");
        // The label comes from the field's prototype name presentation, not from the project field
        // itself.
        builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(customField, "prototype"))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"fsi-property\">");
        // The value is looked up on the issue through the prototype, then formatted by the project
        // field's own value renderer at DetalizationLevel.FULL, and only then escaped.
        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValueRenderer(customField).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(customField, "prototype")), DetalizationLevel.FULL)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // The list layout omits the project row and shows only the filtered custom fields.
      builderContext.appendIndent();
      builderContext.append("<div class=\"print__list-properties\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each field gets a div with a label span and a value span, built the same way as the table
      // cells above.
      for (Entity customField : fields) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"print__properties-label\">");
        builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(customField, "prototype"))));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"print__properties-value\">");
        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getValueRenderer(customField).getPresentation(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), AssociationSemantics.getToOne(customField, "prototype")), DetalizationLevel.FULL)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Closes the print__list-properties div at the indent level that was in effect when it was
      // opened.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
