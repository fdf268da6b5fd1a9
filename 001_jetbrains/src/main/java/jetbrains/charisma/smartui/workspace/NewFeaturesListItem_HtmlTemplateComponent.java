/*
 * Renders a "What's New" menu entry as a span that holds a link showing how many features the
 * current user has not yet seen. The before-render handler loads the unseen features into a field,
 * and renderTemplate reads that field twice. The first read picks the span's CSS class. The second
 * decides whether the link and its count are written. An empty list yields only an empty span.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NewFeaturesListItem_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler for each render, so a later render replaces the previous
   * user's list. It is read back through the builder context's current template component, not
   * through this.
   */
  private Iterable<Feature> unseenFeatures;
  
  /**
   * Constructors differ only in which of the action controller and parent component they pass on.
   * A missing one becomes null, and a missing name defaults to "NewFeaturesListItem".
   */
  public NewFeaturesListItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NewFeaturesListItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NewFeaturesListItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NewFeaturesListItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public NewFeaturesListItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewFeaturesListItem", templateParameters);
  }
  public NewFeaturesListItem_HtmlTemplateComponent() {
    super(null, null, "NewFeaturesListItem");
  }
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Looks up the "featureList" bean on every render and asks it for the unseen features of
        // the resident returned by CurrentUserResidence. The result is kept for renderTemplate.
        unseenFeatures = ((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(CurrentUserResidence.getResident());
      }
    };
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" request parameter wins if present; otherwise the labeled input name of
    // "newFeaturesListItem" is used. The same id is registered as the refresh element.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeaturesListItem"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, this method writes no markup at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeaturesListItem"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeaturesListItem"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The class attribute is always written, but it gets "new-feature-item" only when at least one
    // unseen feature exists. With none it renders as class="". The cast assumes the context's
    // current component is an instance of this class.
    if (Sequence.fromIterable(((NewFeaturesListItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()) {
      builderContext.append("new-feature-item");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Same emptiness test as the class attribute, so the styled span and the inner link always
    // appear together.
    if (Sequence.fromIterable(((NewFeaturesListItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeatureItem"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeatureItem"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The href does nothing by itself, so any click behaviour must come from elsewhere.
      builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"new-features-count\">");
      // Prints the number of unseen features, for example 3 for a list of three, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(Sequence.fromIterable(((NewFeaturesListItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).count()));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("What&#39;s New");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Undoes the indent raised after the opening span whether or not the link was written, so
    // nesting stays balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
