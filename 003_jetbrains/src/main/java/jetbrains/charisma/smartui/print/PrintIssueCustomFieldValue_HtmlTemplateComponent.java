/*
 * Renders the custom field values of the issue in the "issue" template parameter for a print view,
 * with one entry for each custom field that getAccessibleCustomFields returns. onEnter sets
 * "verticalLayout" to false when it is missing. renderTemplate reads that flag for each field and
 * writes either a full table row with a label cell and a value cell, or just a single value cell.
 * Read-only fields with a null value are skipped. Each value shown is the HTML-escaped
 * presentation of the wrapper that the field's prototype builds for the issue and field.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueCustomFieldValue_HtmlTemplateComponent extends TemplateComponent {

  public PrintIssueCustomFieldValue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueCustomFieldValue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssueCustomFieldValue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueCustomFieldValue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This is a root component under the fixed name "PrintIssueCustomFieldValue", with no controller
   * and no parent.
   */
  public PrintIssueCustomFieldValue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueCustomFieldValue", templateParameters);
  }

  public PrintIssueCustomFieldValue_HtmlTemplateComponent() {
    super(null, null, "PrintIssueCustomFieldValue");
  }

  /**
   * Installs a new InheritTransactionExecutor in the inherited executor field.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * This must run before renderTemplate: the flag is unboxed as a Boolean in the if statement
   * there, so a missing entry would throw a NullPointerException. Writing the default also
   * requires the parameter map to be mutable.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("verticalLayout") == null)
      getTemplateParameters().put("verticalLayout", false);
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Fields that getAccessibleCustomFields leaves out are never rendered. The prototype is
    // fetched again through the "prototype" link for each check and each value.
    for (Entity customField : ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      // read-only fields without a value are skipped
      if (!(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(customField, "prototype")) instanceof ReadOnlyFieldType && ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getValue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), AssociationSemantics.getToOne(customField, "prototype")) == null)) {
        // With the flag true, a field whose prototype name is "Priority" produces a tr with a
        // label cell "Priority" and a value cell. With the flag false, only a td with class
        // "attributes" is written, so under HTML rules the enclosing markup must supply the row
        // around it.
        if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verticalLayout")) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td class=\"attribute-label\">");
          // The label is the prototype's "name" property, read as a String and HTML-escaped.
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(customField, "prototype"), "name", String.class, null)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"attribute-v\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"attribute\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"attribute-name\">");
          // The value text comes from getWrapper(issue, customField, prototype).getPresentation()
          // and is HTML-escaped; the horizontal branch writes the same value.
          builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getWrapper((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), customField, AssociationSemantics.getToOne(customField, "prototype")).getPresentation()));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          // This decrease closes the indent level opened for the tr, after the td and div levels
          // have already been closed.
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<td class=\"attributes\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<div class=\"attribute\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"attribute-name\">");
          // This is the same value as in the vertical branch, but without a label cell, so
          // horizontal output shows values only.
          builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(customField, "prototype"), "CustomFieldPrototype")).getWrapper((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), customField, AssociationSemantics.getToOne(customField, "prototype")).getPresentation()));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
      }
    }
    // After the loop, one indented empty line is always written, even when no field was rendered.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Nothing is bound because the template is output-only.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * On a Demand Template Component Builder
   *
   * @param builderContext     a template builder context
   * @param templateName       a template name
   * @param templateParameters a template parameters list
   * @return a template component instance
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    // When there is a current component, an existing child named templateName is reused, or a new
    // child is parented to the current component. Otherwise a root instance with the default name
    // is created and templateName is ignored.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null)
        templateComponent = new PrintIssueCustomFieldValue_HtmlTemplateComponent(currentTemplateComponent, templateName);
    } else
      templateComponent = new PrintIssueCustomFieldValue_HtmlTemplateComponent();
    // The new parameters are applied to reused and new instances alike. A reused instance that
    // already has "verticalLayout" set loses that value here and depends on onEnter to restore the
    // default.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
