/*
 * Renders a two-item breadcrumb list with a back link and an item showing the current field's
 * name. All data comes from template parameters: "fieldParameterName" and "backLabel" feed the
 * back link, and "field" feeds the second item. Whoever creates the component must therefore put
 * these three keys in its parameter map. The field entity's "prototype" association is resolved to
 * an AbstractCustomFieldPrototypeImpl to get the displayed name. The cn labels "backToBundles" and
 * "fieldName" are the only refs this markup exposes.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Constructors follow the usual pattern: those without a controller pass null for it, and those
 * without a template name use "FieldSettingsBreadcrumb".
 */
public class FieldSettingsBreadcrumb_HtmlTemplateComponent extends TemplateComponent {
  public FieldSettingsBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldSettingsBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FieldSettingsBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FieldSettingsBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public FieldSettingsBreadcrumb_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FieldSettingsBreadcrumb", templateParameters);
  }

  public FieldSettingsBreadcrumb_HtmlTemplateComponent() {
    super(null, null, "FieldSettingsBreadcrumb");
  }

  /**
   * Has no tryRenderHidden check and sets no refresh element id, so each call writes the whole
   * list.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" class=\"breadcrumb\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("backToBundles"));
    builderContext.append("\"");
    // The p0 attribute carries "fieldParameterName" converted to text by the "typeConvertManager"
    // bean and then escaped.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldParameterName"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is computed from the labeled name "backToBundles" together with the
    // "fieldParameterName" value, so it depends on that parameter.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("backToBundles"), (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fieldParameterName")})));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // The link text is the "backLabel" parameter, escaped, and is followed by a divider span
    // holding a single right-angle quote entity.
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backLabel")));
    builderContext.append("</a><span class=\"breadcrumb-devider\">&rsaquo;</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldName"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // Here p0 carries the "field" entity itself, converted to text by the same bean.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldName"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")})));
    builderContext.append("\"");
    builderContext.append(" class=\"breadcrumb-item\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Reads the field's to-one "prototype", looks up its persistent class instance as
    // AbstractCustomFieldPrototypeImpl, and calls getNamePresentation on that same prototype
    // entity. The returned name is escaped and written as the item's text.
    builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // The last decreaseIndent undoes the increase made after opening the ul, so the indent ends
    // where it began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
