/*
 * Renders a bundle-view panel made of two child components: a fixed usage note that receives the
 * "bundle" parameter, then an editor whose template name is computed at runtime from the bundle
 * and which receives both "project" and "bundle". renderTemplate writes output, while
 * doBuildComponentTree only assembles the child tree. Both follow the same steps for each child:
 * reuse a child kept from an earlier build if one is found by key, otherwise create one, register
 * it under the current component, then recurse into it. The "bundle" and "project" values are read
 * from the builder context's current component, so that component and its parameters must be in
 * place before either method runs.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.charisma.customfields.ui.BundleContentUsageNote_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * All six constructors differ only in which of action controller, parent, name and parameters they
 * pass on; the parameterless and map-only forms use the template name "ViewBundlePanel".
 */
public class ViewBundlePanel_HtmlTemplateComponent extends TemplateComponent {
  public ViewBundlePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewBundlePanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewBundlePanel", templateParameters);
  }

  public ViewBundlePanel_HtmlTemplateComponent() {
    super(null, null, "ViewBundlePanel");
  }

  /**
   * Builds and renders the usage note first, then the bundle-specific editor, so the note's output
   * comes before the editor's.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The value is cast to Entity, so anything else stored under "bundle" fails here with a
    // ClassCastException.
    childTemplateParameters.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundleContentUsageNote";
      // A note kept from the previous build under the key "BundleContentUsageNote" is reused and
      // only given the new parameters, so it keeps its state across re-renders instead of being
      // recreated.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to, so a detached note is built
      // with no controller, parent or name.
      childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("BundleContentUsageNote");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // A newly created note has the template name "BundleContentUsageNote", the same key that the
      // lookup above uses.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters1.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    // The editor is not fixed: the bundle entity is wrapped as its persistent "Bundle" class, and
    // getEditor returns the template name to instantiate for that bundle, so different bundles can
    // get different editors.
    String childTemplateName = ((BundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getEditor((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateRefName = "vb";
      // The editor is looked up by the ref name "vb" rather than by template name, because its
      // template name depends on the bundle.
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
      if (childTemplateComponent1 == null) {
        // Instantiates a component for the computed template name, attached to the current
        // component under the ref name "vb" and given its parameters at creation.
        childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      // The name-only create passes no parameters, so they are set on the next line.
      childTemplateComponent1 = TemplateComponent.create(childTemplateName);
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    // Because the editor template is chosen only at runtime, its script dependencies are added to
    // the builder context here.
    LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
    childTemplateComponent1.setRefName("vb");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
  }

  /**
   * Builds the same two-child tree as renderTemplate without writing output. Here the note gets no
   * ref name, and it is added to the current component inside the non-null branch.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundleContentUsageNote";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached note uses the map-only constructor, not the four-argument form with nulls
      // that renderTemplate uses.
      childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("project", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"));
    childTemplateParameters1.put("bundle", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    // Uses the same editor lookup as renderTemplate, so both passes choose the same template for a
    // given bundle.
    String childTemplateName = ((BundleImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getEditor((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateRefName = "vb";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent1, childTemplateRefName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = TemplateComponent.create(childTemplateName);
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    // Setting the ref name before registering keeps the reuse key "vb" on the child for the next
    // build.
    childTemplateComponent1.setRefName("vb");
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }
}
