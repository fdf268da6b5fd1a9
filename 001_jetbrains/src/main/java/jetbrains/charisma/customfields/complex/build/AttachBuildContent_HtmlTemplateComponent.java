/*
 * Renders the HTML for a build custom field value, reading a SingleBundleFieldWrapper from the
 * "wrapper" template parameter. Before rendering, the event handler caches the wrapper's
 * presentation text in a field that renderTemplate then writes out. When the wrapper is
 * write-accessible the value is drawn as a clickable anchor with a caret icon; otherwise it is
 * drawn as a read-only div marked disabled. In both cases a BuildDecorators child component
 * receives the same wrapper. doBuildComponentTree sets up that child the same way without writing
 * any output.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachBuildContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Display text of the field value, filled by the before-render handler and read by
   * renderTemplate both as a title argument and as the visible text; it stays null until that
   * handler has run.
   */
  private String presentation;

  public AttachBuildContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when no parent or name is supplied; the template name defaults to "AttachBuildContent",
   * as in the no-argument form below.
   */
  public AttachBuildContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachBuildContent", templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent() {
    super(null, null, "AttachBuildContent");
  }

  protected void initEventHandlers() {
    // The handler looks up the wrapper parameter afresh on each render and stores its
    // presentation, so every render shows the wrapper's current value. A "wrapper" entry that is
    // missing fails here with a NullPointerException, and one of another type fails with a
    // ClassCastException.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke( TBuilderContext builderContext) {

        presentation = ((SingleBundleFieldWrapper) getTemplateParameters().get("wrapper")).getPresentation();


      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Write access decides the markup: an editable anchor here, a disabled div in the else branch;
    // both branches end by building the same BuildDecorators child.
    if (((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).isWriteAccessible()) {

      builderContext.appendIndent();
      // The class list is "attribute buildField " followed by the wrapper's own CSS class, so the
      // trailing space in the literal separates the two.
      builderContext.append("<a class=\"attribute buildField ");
      { // prepareTextBlock

        builderContext.append(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getCssClass());
      }
      builderContext.append("\" title=\"");
      { // prepareTextBlock

        // Title text comes from the localizer key ending in _1, with the field name and the
        // presentation as arguments, each HTML-escaped, and the finished message is escaped again
        // before it goes into the quoted attribute.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachBuildContent.{0}_{1}_1", new Object[]{builderContext, HtmlStringUtil.html(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldNamePresentation()), HtmlStringUtil.html(presentation)})));
      }
      builderContext.append("\">");
      // Visible text is the escaped presentation, followed by a caret icon span inside the same
      // anchor.
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span></a>");
      builderContext.appendNewLine();
      // A fresh parameter map for the child, carrying only the same wrapper object.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BuildDecorators";
        // Reuses the child of this name kept from an earlier build and gives it the new
        // parameters, so existing child state survives a re-render; a new BuildDecorators
        // component is created under the current one only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is made with no controller, parent or name.
        childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // In this branch the ref name is set whichever way the child was obtained; the child is then
      // attached to its parent under its template name and rendered in place by
      // buildTemplateComponent.
      childTemplateComponent.setRefName("BuildDecorators");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    } else {

      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" title=\"");
      { // prepareTextBlock

        // The read-only title uses the key ending in _2, with the same escaped arguments as the
        // editable title.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachBuildContent.{0}_{1}_2", new Object[]{builderContext, HtmlStringUtil.html(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldNamePresentation()), HtmlStringUtil.html(presentation)})));
      }
      builderContext.append("\"");
      // The classes are "attribute disabled " plus the wrapper's CSS class; unlike the editable
      // form, this one has no buildField class.
      builderContext.append(" class=\"attribute disabled ");
      { // prepareTextBlock

        builderContext.append(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getCssClass());
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      // The div's contents are indented one level; the decreaseIndent before </div> restores it,
      // so the two calls must stay paired.
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.appendNewLine();
      // Child set-up repeats the editable branch exactly, so the decorators are built inside the
      // div.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BuildDecorators";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("BuildDecorators");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds only the child component tree and writes no output, mirroring the child handling in
   * renderTemplate: an old BuildDecorators child is reused with new parameters or a new one is
   * created, and it is registered on the current component before buildComponentTree recurses into
   * it.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    if (((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).isWriteAccessible()) {

      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BuildDecorators";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child comes from the parameters-only constructor and is
        // not registered with any parent.
        childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    } else {

      // Identical to the write-accessible branch, so write access does not change the tree built
      // here.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "BuildDecorators";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    }
  }
}
