/*
 * Renders a panel holding up to five step components and builds the matching component tree, with
 * one MasterCallContainer per step. onEnter creates the five containers, and the before-render
 * handler reads the field type from the "info" parameter. renderTemplate and doBuildComponentTree
 * then create or reuse step0 to step2 as fixed classes, and add step3 and step4 only when that
 * type names templates for them. Each child shares the parent's "info" object and gets its own
 * container as "callContainer". saveStepResults later fires the container for a given step, so
 * onEnter must have run before rendering, building or saving.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PrototypeSteps_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Holds one container for each step index from 0 to 4, handed to the matching child as its
   * "callContainer". It stays null until onEnter runs, so rendering, tree building or
   * saveStepResults before then would throw a NullPointerException when indexing it.
   */
  private MasterCallContainer[] containers;
  /**
   * Field type of the prototype being edited, refreshed by the before-render handler. When it is
   * null, or names no template for step 3 or 4, those steps are neither rendered nor added to the
   * tree.
   */
  private CustomFieldType currentType;

  /**
   * The constructors differ only in which of controller, parent, template name and parameters they
   * pass on; a missing controller or parent is passed as null.
   */
  public PrototypeSteps_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrototypeSteps_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrototypeSteps_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrototypeSteps_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms use the fixed template name "PrototypeSteps", with no controller and no
   * parent.
   */
  public PrototypeSteps_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "PrototypeSteps", templateParameters);
  }

  public PrototypeSteps_HtmlTemplateComponent() {
    super(null, null, "PrototypeSteps");
  }

  protected void initEventHandlers() {

    // Runs before each render, so currentType follows whatever "info" parameter the component
    // holds at that moment.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        // The "info" parameter must be a CustomFieldPrototypeMasterInfo; if it is absent, the cast
        // succeeds but getPrototypeInfo() throws a NullPointerException. A null type is allowed
        // and hides steps 3 and 4.
        currentType = ((CustomFieldPrototypeMasterInfo) getTemplateParameters().get("info")).getPrototypeInfo().getType();
      }
    };

  }

  /**
   * Allocates a fresh set of five containers on every call, so containers from an earlier entry
   * are replaced.
   */
  protected void onEnter() {
    containers = new MasterCallContainer[5];
    for (int i = 0; i < 5; i++) {
      containers[i] = new MasterCallContainer();
    }
  }

  /**
   * Writes two nested divs, the outer jt-panel and the inner jt-panel-content, and builds each
   * applicable step inside the inner one, in order from step0 to step4.
   */
  protected void renderTemplate(java.util.Map<java.lang.String, java.lang.Object> rootMap, TBuilderContext builderContext) {

    // The element id is derived from this component's full labeled input name for "steps", and it
    // is also registered as the refresh element id.
    java.lang.String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is appended and no step children are created
    // or built in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each increaseIndent below is paired with a decreaseIndent before the matching closing tag at
    // the end; any markup added in between must keep that pairing.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path this component reports for "steps".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("steps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from the same source, but it is passed through checkId and HTML-escaped before
    // it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {
      // Step 0 builds a fresh parameter map that shares the parent's "info" object and gives the
      // child containers[0]. Steps 1 and 2 repeat this pattern with their own class, name and
      // container index.
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[0]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "step0";
        // A child already registered under "step0" is reused with the new parameters instead of
        // being recreated, so the same instance and its fields persist across renders.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created detached, with no controller, no
        // parent and no template name.
        childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set after either branch, so the child is labelled "step0" whether it was
      // created or reused.
      childTemplateComponent.setRefName("step0");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under the template name the child itself reports.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper's test returns true only when the "stepNumber" parameter of the current
      // component equals this step's index. For example, with stepNumber 2 only the step2 test is
      // true. A missing stepNumber makes the Integer unboxing throw a NullPointerException.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 0;
        }
      };
      // The child is built only after its ref name, registration and wrapper are in place.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[1]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "step1";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectFieldTypeStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new SelectFieldTypeStep_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("step1");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 1;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[2]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "step2";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new FieldSettingsStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new FieldSettingsStep_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("step2");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 2;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Step 3 exists only when the type supplies a template name for it, and the child is then
    // created from that name rather than from a fixed class.
    if ((currentType != null) && currentType.getPrototypeStep3() != null) {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[3]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = currentType.getPrototypeStep3();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The lookup key combines "step3" with the type name, so after switching to another field
        // type a child built from a different type's template is not found and reused.
        String childTemplateRefName = ParameterUtil.getParameterString("step3", new Object[]{currentType.getName()});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // When detached, the child is created from the template name alone and receives its
        // parameters afterwards; the attached path passes them to create instead.
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Script dependencies are registered for the dynamically chosen template name, which is
      // known only once the type has been read.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("step3");
      // The call parameter records the type name, the same value used in the lookup key above,
      // while the ref name stays the fixed "step3".
      childTemplateComponent.setCallParam(currentType.getName());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 3;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Step 4 follows the same rules as step 3, using getPrototypeStep4(), the "step4" key and
    // containers[4].
    if ((currentType != null) && currentType.getPrototypeStep4() != null) {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[4]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = currentType.getPrototypeStep4();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = ParameterUtil.getParameterString("step4", new Object[]{currentType.getName()});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("step4");
      childTemplateComponent.setCallParam(currentType.getName());
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 4;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Closes the inner jt-panel-content div and then the outer jt-panel div, undoing the two
    // indent increases in reverse order.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same children as renderTemplate, with the same names and containers, but calls
   * buildComponentTree instead of buildTemplateComponent and writes no markup. It adds no
   * wrappers, no script dependencies and no ref names for steps 0 to 2.
   */
  protected void doBuildComponentTree(java.util.Map<java.lang.String, java.lang.Object> rootMap, TBuilderContext builderContext) {
    {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[0]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "step0";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here the child is registered on the current component inside the attached branch, not
        // through a second lookup of the current component.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The detached child is created through its parameters-only constructor; renderTemplate
        // passes three nulls first.
        childTemplateComponent = new SelectAffectedProjectsStep_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[1]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "step1";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SelectFieldTypeStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SelectFieldTypeStep_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[2]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "step2";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new FieldSettingsStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new FieldSettingsStep_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // The conditions for steps 3 and 4 match those in renderTemplate, so both passes agree on
    // which children exist as long as currentType is the same in both.
    if ((currentType != null) && currentType.getPrototypeStep3() != null) {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[3]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = currentType.getPrototypeStep3();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = ParameterUtil.getParameterString("step3", new Object[]{currentType.getName()});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("step3");
      childTemplateComponent.setCallParam(currentType.getName());
      // Registration reuses the current component fetched above instead of fetching it again.
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    if ((currentType != null) && currentType.getPrototypeStep4() != null) {
      java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", (CustomFieldPrototypeMasterInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("info"));
      childTemplateParameters.put("callContainer", containers[4]);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = currentType.getPrototypeStep4();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateRefName = ParameterUtil.getParameterString("step4", new Object[]{currentType.getName()});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("step4");
      childTemplateComponent.setCallParam(currentType.getName());
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Fires the container for the given step with the forward flag and returns its result.
   * Out-of-range steps are pinned to the nearest end: step 6 fires containers[4] and step -2 fires
   * containers[0].
   */
  public boolean saveStepResults(int step, boolean forward) {
    // clamp the step to the range of available containers
    if (step > 4) {
      step = 4;
    }
    if (step < 0) {
      step = 0;
    }
    // Containers 3 and 4 exist even when the type has no step 3 or 4 template, so the call still
    // reaches a container that no child was given in that case.
    return containers[step].fire(forward);
  }
}
