/*
 * Renders a bundle's content page as one wrapping div and builds the matching tree of child
 * components. Both passes make the same children in the same order: a breadcrumb; then, only while
 * the bundle entity is not removed, a usage note and an editor panel whose template name comes
 * from the bundle's persistent class. renderTemplate writes HTML as it builds each child, and
 * doBuildComponentTree builds the same children without writing markup. Each child is taken from
 * the previous build by name when one exists and gets fresh parameters, so it is not re-created.
 * The bundle field must be set through append$Bundle or set$Bundle before either pass runs,
 * because every child reads it from there.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.BundleContentBreadcrumb_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.BundleContentUsageNote_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bundle entity that every child receives as its "bundle" parameter; it stays null until
   * append$Bundle or set$Bundle assigns it.
   */
  private Entity bundle;

  public BundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundleContent", templateParameters);
  }

  public BundleContent_HtmlTemplateComponent() {
    super(null, null, "BundleContent");
  }

  /**
   * Fluent setter, so a caller can write new
   * BundleContent_HtmlTemplateComponent().append$Bundle(e) and keep a reference to the component.
   */
  public BundleContent_HtmlTemplateComponent append$Bundle(Entity bundle) {
    this.bundle = bundle;
    return this;
  }

  /**
   * The order of output is the open div, breadcrumb, usage note, delimiter div, editor panel or
   * plain-text note, and then the closing div. The indent is raised after the open tag and lowered
   * before the close tag, so children nest one level deeper.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from this component's labeled input name for "bundle". It is also
    // registered as the refresh target, so a partial refresh replaces this whole div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this component, nothing else is written,
    // including the closing div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId derives the id from the same input name used on the line that sets the refresh
    // target, and the result is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The back label is looked up through the "localizer" bean with the builder context as its
    // only argument. bundleParameterName is passed on from this component's own parameters, and it
    // is null when the caller did not supply it.
    childTemplateParameters.put("backLabel", ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("BundleContent.Bundles", new Object[]{builderContext}));
    childTemplateParameters.put("bundle", bundle);
    childTemplateParameters.put("bundleParameterName", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "breadcrumb";
      // A breadcrumb left from the previous build is reused and only gets the new parameter map. A
      // new one is created only on the first build.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the breadcrumb is built detached, with no controller, parent
      // or name.
      childTemplateComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("breadcrumb");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under its template name lets the next build find it again through
      // getOldChildTemplateComponent.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // For a removed bundle only the breadcrumb is rendered, and the usage note, delimiter and
    // editor are skipped.
    if (!EntityOperations.isRemoved(bundle)) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("bundle", bundle);
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "BundleContentUsageNote";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("BundleContentUsageNote");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
      // getEditor is resolved through the persistent class registered for "Bundle". A null or
      // empty name takes the else branch. The name is fetched again on the next lines to pick the
      // template.
      if (BundleContent_HtmlTemplateComponent.isNotEmpty_j6vf3c_a0a0e0a0a1a5a1a1(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle))) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("bundle", bundle);
        TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle);
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent4 != null) {
          String childTemplateRefName = "bundlePanel";
          // The old child is looked up by the fixed ref name "bundlePanel", not by the editor
          // template name, while creation uses the editor name returned for this bundle.
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = TemplateComponent.create(childTemplateName, currentTemplateComponent4, childTemplateRefName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          // With no current component the panel is created from the editor name alone, so its
          // parameters must be set on it afterwards.
          childTemplateComponent2 = (TemplateComponent.create(childTemplateName));
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
        // Script dependencies are registered for the editor template, because its name is known
        // only at run time.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent2.setRefName("bundlePanel");
        TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent5 != null) {
          currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      } else {
        // With no editor name, a plain-text note naming the bundle's entity type is written in
        // place of a panel. The type is HTML-escaped.
        builderContext.append("TODO: method ");
        builderContext.append(HtmlStringUtil.html(bundle.getType()));
        builderContext.append(".getEditor(). It should return name of bundle editor template");
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Follows the same removed-bundle and editor-name decisions as renderTemplate, so the tree built
   * here has the same children that rendering produces.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("backLabel", ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("BundleContent.Bundles", new Object[]{builderContext}));
    childTemplateParameters.put("bundle", bundle);
    childTemplateParameters.put("bundleParameterName", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "breadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here the parent registers the child in both the reuse and the create paths, before its
      // subtree is built.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a parent the breadcrumb is made with only its parameter map.
      childTemplateComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (!EntityOperations.isRemoved(bundle)) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("bundle", bundle);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "BundleContentUsageNote";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new BundleContentUsageNote_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      // If the editor name is null or empty, no panel child is added, and this pass writes nothing
      // in its place.
      if (BundleContent_HtmlTemplateComponent.isNotEmpty_j6vf3c_a0b0b0c(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle))) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap();
        childTemplateParameters2.put("bundle", bundle);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle);
        TemplateComponent childTemplateComponent2;
        if (currentTemplateComponent2 != null) {
          String childTemplateRefName = "bundlePanel";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = (TemplateComponent.create(childTemplateName));
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("bundlePanel");
        if (currentTemplateComponent2 != null) {
          currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
    }
  }

  /**
   * Static, null-tolerant accessor: for a null instance it returns null instead of throwing.
   */
  public static Entity get$Bundle(BundleContent_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.bundle;
    }
    return null;
  }

  /**
   * Assigns and returns the new value, or returns null without assigning when the instance is
   * null.
   */
  public static Entity set$Bundle(BundleContent_HtmlTemplateComponent instance, Entity value) {
    if (instance != null) {
      return instance.bundle = value;
    }
    return null;
  }

  /**
   * True only for a non-null string of length at least one. For example, null gives false, ""
   * gives false and "x" gives true.
   */
  public static boolean isNotEmpty_j6vf3c_a0a0e0a0a1a5a1a1(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same check as the other isNotEmpty helper, used by the tree-building pass.
   */
  public static boolean isNotEmpty_j6vf3c_a0b0b0c(String str) {
    return str != null && str.length() > 0;
  }
}
