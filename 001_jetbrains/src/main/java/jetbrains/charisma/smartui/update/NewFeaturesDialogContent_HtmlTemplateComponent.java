/*
 * Renders the new-features panel: an outer div with one child template per feature, then a "learn
 * more" link block. Features come from the "featureList" bean, filtered by the current resident,
 * the showAll template parameter and the product template parameter. doBuildComponentTree and
 * renderTemplate each query the list and create or reuse a child per feature, keyed by "f" plus
 * the feature token. renderTemplate also adds each child's script dependencies and renders its
 * output. onEnter makes sure showAll has a value before either pass casts it.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewFeaturesDialogContent_HtmlTemplateComponent extends TemplateComponent {
  
  private Iterable<Feature> features;
  private boolean showAll;
  private String product;
  /**
   * Read and written only through the static get$ShowTip and set$ShowTip and through
   * append$ShowTip.
   */
  private boolean showTip;
  
  public NewFeaturesDialogContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public NewFeaturesDialogContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public NewFeaturesDialogContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public NewFeaturesDialogContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  public NewFeaturesDialogContent_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "NewFeaturesDialogContent", templateParameters);
  }
  
  public NewFeaturesDialogContent_HtmlTemplateComponent() {
    super(null, null, "NewFeaturesDialogContent");
  }
  
  @Override
  protected void onEnter() {
    // Without this default, casting a missing "showAll" to boolean in either pass would throw
    // NullPointerException on unboxing. "product" gets no default, so a null String is passed to
    // getFeatures.
    if (this.getTemplateParameters().get("showAll") == null) {
      this.getTemplateParameters().put("showAll", false);
    }
  }
  
  protected void doBuildComponentTree(final Map<String,Object> $root, TBuilderContext $b) {
    // Each feature returned yields one child component, whose template name comes from
    // feature.getTemplate().
    for (Feature feature : ((FeatureList)ServiceLocator.getBean("featureList")).getFeatures(CurrentUserResidence.getResident(), (boolean)$b.getCurrentTemplateComponent().getTemplateParameters().get("showAll"), (String)$b.getCurrentTemplateComponent().getTemplateParameters().get("product"))) {
      // Each child gets a new empty parameter map. A reused child has its previous parameters
      // replaced by this map.
      Map<String,Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = $b.getCurrentTemplateComponent();
      String childTemplateName = feature.getTemplate();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // reuse the child component of the previous build when there is one
        String childTemplateRefName = ParameterUtil.getParameterString("f", feature.getToken());
        childTemplateComponent = $b.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is created from its template name alone and is not
        // added to any parent.
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "f" and the token as call parameter tell sibling feature children apart.
      childTemplateComponent.setRefName("f");
      childTemplateComponent.setCallParam(feature.getToken());
      if (currentTemplateComponent != null) {
        // Registers the child with the current component under its template name.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Recurses so that the child builds its own subtree.
      TemplateComponent.buildComponentTree(childTemplateComponent, $b);
    }
  }
  
  protected void renderTemplate(final Map<String,Object> $root, TBuilderContext $b) {
    // The refresh id comes from the same "id" prefix and labeled "featuresContent" name that the
    // div's id attribute below uses.
    String id = ParameterUtil.getParameterString("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("featuresContent"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden($root, $b, id)) {
      return;
    }
    $b.appendIndent();
    $b.append("<div");
    $b.append(" cn=\"");
    $b.append($b.getCurrentTemplateComponent().getRefPath("featuresContent"));
    $b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($b);
    $b.append(" id=\"");
    $b.append(HtmlStringUtil.html($b.checkId("id", $b.getCurrentTemplateComponent().getFullLabeledInputName("featuresContent"))));
    $b.append("\"");
    $b.append(" class=\"new-features\"");
    $b.append(">");
    $b.appendNewLine();
    $b.increaseIndent();
    // Repeats the feature query from doBuildComponentTree with the same resident, showAll and
    // product arguments.
    for (Feature feature : ((FeatureList)ServiceLocator.getBean("featureList")).getFeatures(CurrentUserResidence.getResident(), (boolean)$b.getCurrentTemplateComponent().getTemplateParameters().get("showAll"), (String)$b.getCurrentTemplateComponent().getTemplateParameters().get("product"))) {
      $b.appendIndent();
      Map<String,Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = $b.getCurrentTemplateComponent();
      String childTemplateName = feature.getTemplate();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // reuse the child component of the previous render when there is one
        String childTemplateRefName = ParameterUtil.getParameterString("f", feature.getToken());
        childTemplateComponent = $b.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Adds the child template's script dependencies to the builder before the child renders.
      LinkUtil.addDynamicTemplateScriptDependencies($b, childTemplateName);
      childTemplateComponent.setRefName("f");
      childTemplateComponent.setCallParam(feature.getToken());
      TemplateComponent parentTemplateComponent = $b.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup into the builder, on its own indented line.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, $b);
      $b.appendNewLine();
    }
    $b.appendIndent();
    $b.append("<div class=\"new-feature-more\">");
    $b.appendNewLine();
    $b.increaseIndent();
    {
      $b.appendIndent();
      // The link opens in a new tab. The ampersands in the query string are written as &amp;
      // because they sit inside an HTML attribute.
      $b.append("<a target=\"_blank\" href=\"http://www.product.example/whatsnew/index.html?utm_source=Product&amp;utm_medium=Baloon&amp;utm_content=What%27s_new&amp;utm_campaign=Product\">");
      // The localized text is HTML-escaped and followed by a right-arrow entity inside the link.
      $b.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("YT4.Learn_more")));
      $b.append("&rarr;</a>");
      $b.appendNewLine();
    }
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
    // Undoes the indent opened after the outer div's start tag, so the closing tag lines up with
    // it.
    $b.decreaseIndent();
    $b.appendIndent();
    $b.append("</div>");
    $b.appendNewLine();
  }
  
  
  
  /**
   * Returns the component's showTip, or false when thiz is null.
   */
  public static boolean get$ShowTip(NewFeaturesDialogContent_HtmlTemplateComponent thiz) {
    if (thiz != null) {
      return thiz.showTip;
    }
    return false;
  }
  
  /**
   * Returns the stored value, or false when thiz is null, so a false result is ambiguous.
   */
  public static boolean set$ShowTip(NewFeaturesDialogContent_HtmlTemplateComponent thiz, boolean value) {
    if (thiz != null) {
      thiz.showTip = value;
      return value;
    }
    return false;
  }
  
  /**
   * Sets showTip and returns this so that calls can be chained.
   */
  public NewFeaturesDialogContent_HtmlTemplateComponent append$ShowTip(final boolean v) {
    showTip = v;
    return this;
  }
}
