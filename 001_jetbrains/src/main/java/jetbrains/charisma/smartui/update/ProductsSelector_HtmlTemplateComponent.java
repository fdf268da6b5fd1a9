/*
 * Renders the localized "ProductsSelector.What_s_New_in" heading for a list of products passed as
 * template parameters. With more than one entry in "products" it writes a menu button showing the
 * current "product" and a dropdown list with one link per product. Otherwise it writes only the
 * current product name after a non-breaking space.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProductsSelector_HtmlTemplateComponent extends TemplateComponent {
  public ProductsSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProductsSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  public ProductsSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProductsSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * The constructors without a name argument use the template name "ProductsSelector".
   */
  public ProductsSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProductsSelector", templateParameters);
  }

  public ProductsSelector_HtmlTemplateComponent() {
    super(null, null, "ProductsSelector");
  }


  /**
   * The heading div's id comes from the "whatwsNewTitle" parameter string and also serves as the
   * refresh element id; when tryRenderHidden returns true nothing further is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("whatwsNewTitle", new Object[0]);
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("whatwsNewTitle", new Object[0])));
    builderContext.append("\" class=\"new-feature-head\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProductsSelector.What_s_New_in", builderContext, new Object[0]);
    // The menu appears only for more than one product: with products ["A", "B"] the count is 2, so
    // the button and two links are written, while a single product or an empty list takes the
    // plain-text branch.
    if (Sequence.fromIterable((Iterable) ((ProductsSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("products")).count() > 1) {
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("whatsNewMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("whatsNewMenu")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button ring-link\"");
      builderContext.append(" data-toggle-onclick=\"true\">");
      // The button text is the current "product" parameter followed by a caret icon, and the menu
      // list opens right after the button.
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("product")));
      builderContext.append(" <span class=\"ring-font-icon ring-font-icon_caret-down\"></span></button><ul class=\"jt-menu\">");
      // Each link carries the "p" ref path and the product as its p0 attribute, converted through
      // the "typeConvertManager" bean; pr is also among the id arguments, so each product's link
      // gets its own id.
      for (String pr : (Iterable<String>) (Iterable) ((ProductsSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("products")) {
        builderContext.appendIndent();
        builderContext.append("<li><a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("p"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(pr)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("p"), pr})));
        builderContext.append("\"");
        // The javascript:void(0) href keeps a click on the link from navigating the page.
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(pr));
        builderContext.append("</a></li>");
        builderContext.appendNewLine();
      }
      builderContext.append("</ul>");
    } else {
      // No menu is written here, only a non-breaking space and the "product" parameter.
      builderContext.append("&nbsp;");
      builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("product")));
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
