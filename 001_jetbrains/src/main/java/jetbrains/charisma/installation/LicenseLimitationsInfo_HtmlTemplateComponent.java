/*
 * Renders the license limitations block: an outer div holding a clickable anchor, with an arrow
 * icon and a localized caption, followed by an embedded LicenseLimitationTable child component.
 * renderTemplate writes the markup through the shared TBuilderContext, pairing each increaseIndent
 * with a decreaseIndent, and builds the child inline so its HTML lands inside the outer div.
 * doBuildComponentTree creates or reuses the same child without writing any markup. Both paths
 * look the child up and register it under the name licenseLimitationTable, which keeps the two
 * phases in step.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LicenseLimitationsInfo_HtmlTemplateComponent extends TemplateComponent {
  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name LicenseLimitationsInfo with no parent and no action controller;
   * the no-argument constructor below does the same without parameters.
   */
  public LicenseLimitationsInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LicenseLimitationsInfo", templateParameters);
  }

  public LicenseLimitationsInfo_HtmlTemplateComponent() {
    super(null, null, "LicenseLimitationsInfo");
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");

    // The cn attribute carries this anchor's reference path under the current component, and
    // addTemplateParamAttributes appends the template parameter attributes right after it.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitationToggler"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId is given the full labeled input name as its default, and the result is HTML-escaped
    // before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitationToggler"))));
    builderContext.append("\"");
    builderContext.append(" class=\"block action\"");
    builderContext.append(" href=");
    // javascript:void(0) keeps a click on the anchor from loading a page.
    builderContext.append("\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"arrow-r_link_small\"></span>");
    builderContext.appendNewLine();
    // The caption is looked up through the localizer bean on every render and written straight
    // into the builder.
    Localizer tempLocalizer = (Localizer) ServiceLocator.getBean("localizer");
    tempLocalizer.localizedMsgForTemplateContent("LicenseLimitationsInfo.License_Limitations", builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The child gets a new, empty parameter map on each render, and a reused child is handed this
    // same empty map.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // With a current component, a child already known to the context under this name is reused,
    // and otherwise one is created under the current component. With no current component, a
    // detached child is made with null controller, parent and name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "licenseLimitationTable";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new LicenseLimitationTable_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new LicenseLimitationTable_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both branches, so the child can always be addressed as
    // licenseLimitationTable.
    childTemplateComponent.setRefName("licenseLimitationTable");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    // The child is registered only when there is a parent to hold it.
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    // The child renders into the same builder before the closing div is written, so its markup
    // nests inside the outer div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Matches the increaseIndent made after the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child handling in renderTemplate but writes no HTML: it reuses or creates the
   * licenseLimitationTable child, registers it under the current component, and recurses into its
   * own tree build.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "licenseLimitationTable";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new LicenseLimitationTable_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the constructor taking only the map is used and the child is
      // not registered anywhere.
      childTemplateComponent = new LicenseLimitationTable_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
