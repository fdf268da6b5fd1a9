/*
 * Renders a panel of up to four step child components and assembles its component tree, giving
 * each step the same "info" object and its own MasterCallContainer. onEnter sets a default for
 * startWithProjectStep and creates the four containers. renderTemplate, doBuildComponentTree and
 * saveStepResults all index those containers, so onEnter has to have run before them.
 * renderTemplate writes two nested div elements and builds the chosen step children between them;
 * doBuildComponentTree picks the same children under the same conditions without writing markup.
 * Step 1 is one of two fixed step classes, while steps 2 to 4 are created by a template name read
 * from the field type of the info object. saveStepResults fires the container of a given step, and
 * canGoForward uses the stepNumber parameter and the field type to tell whether a later step
 * exists.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The stepNumber template parameter is read as an Integer in several places and must be supplied
 * with the parameters; a missing value makes each unboxing comparison or switch throw
 * NullPointerException.
 */
public class Steps_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds one container per step, where the index is the step number minus one, and index 0 serves
   * both step-1 variants. Each onEnter replaces the array, and reused children receive the new
   * container through the fresh parameter map they get on every pass.
   */
  private MasterCallContainer[] containers;

  /**
   * Child form: no action controller, with the given parent, name and parameters passed on to
   * TemplateComponent.
   */
  public Steps_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Steps_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller, with no parent component.
   */
  public Steps_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Steps_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name argument, the template name is fixed to "Steps", with neither controller nor
   * parent.
   */
  public Steps_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Steps", templateParameters);
  }

  public Steps_HtmlTemplateComponent() {
    super(null, null, "Steps");
  }

  /**
   * Runs before rendering. It seeds startWithProjectStep and allocates the step containers, so
   * each entry starts with four newly constructed containers.
   */
  @Override
  protected void onEnter() {
    // Only a null value is replaced, so an explicit true or false from the caller is kept. Without
    // this default, the (Boolean) unboxing in renderTemplate and doBuildComponentTree would throw
    // on a missing key.
    if (getTemplateParameters().get("startWithProjectStep") == null) {
      getTemplateParameters().put("startWithProjectStep", false);
    }
    containers = new MasterCallContainer[]{
        new MasterCallContainer(),
        new MasterCallContainer(),
        new MasterCallContainer(),
        new MasterCallContainer()};
  }

  /**
   * Writes the panel through builderContext in a fixed order: resolve the id, possibly render
   * hidden and stop, open the outer and inner divs, build the step children, then close both divs.
   * The indent is raised twice and lowered twice so the nesting stays balanced in the surrounding
   * output.
   */
  @Override
  protected void renderTemplate(java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from ParameterUtil with the key "id" and the labeled input name of "steps".
    // That same value is used as the refresh element id and in the hidden check.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is written and no step child is built or
    // attached on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The cn attribute carries this component's ref path for "steps"; template parameter
    // attributes follow it, before id and class.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("steps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId resolves the id from the same inputs, and HtmlStringUtil.html escapes it so it can
    // sit inside the double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("steps"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // First of two indent levels; the matching decreases come only after all steps are built.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Picks the first step: false, the default set in onEnter, builds a SelectPrototypeStep, and
    // true builds a SelectProjectStep. Exactly one of the two is built per render.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("startWithProjectStep"))) {

      // Reuse pattern shared by every step below: look up the child from the previous pass and
      // give it a new parameter map if found, otherwise construct it under this component. The
      // child instance survives across renders, while its parameters are set from a map built anew
      // each time.
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Every step gets the same info object read from this component's own parameters, so all
      // steps work on one shared instance rather than separate copies.
      childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      // Both step-1 variants use containers[0], which matches saveStepResults(1) firing
      // containers[0].
      childTemplateParameters.put("callContainer", containers[0]);
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "step1";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectPrototypeStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {

          {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);

          }
        }
      } else {
        // With no current component, the child is created detached, with null controller, parent
        // and name, and is neither looked up nor attached below.
        childTemplateComponent = new SelectPrototypeStep_HtmlTemplateComponent(null, null, null, childTemplateParameters);

      }

      // The ref name is set after the if/else, so both a reused child and a new one end up with
      // "step1".
      childTemplateComponent.setRefName("step1");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registered under its template name, which for a child constructed here is "step1", the
        // same string the lookup above uses.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper is created around the child and not kept in a variable. Its predicate compares
      // the stepNumber of the component current at render time with 1, so step 1 is the one marked
      // to render unwrapped while stepNumber is 1.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 1;
        }
      };
      // The child is built into the same builderContext, so its markup lands inside the inner div
      // before any later step.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {

      final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      // Uses the same container as the prototype variant; only the class and the name
      // "step1Project" differ.
      childTemplateParameters1.put("callContainer", containers[0]);
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent2 != null) {
        final String childTemplateName1 = "step1Project";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new SelectProjectStep_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
        } else {

          {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters1);

          }
        }
      } else {
        childTemplateComponent3 = new SelectProjectStep_HtmlTemplateComponent(null, null, null, childTemplateParameters1);

      }

      childTemplateComponent3.setRefName("step1Project");

      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      new AbstractWrapper(childTemplateComponent3) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 1;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    }
    // Step 2 exists only once info has prototype info; before that, only step 1 is built. The
    // child is built whatever stepNumber is, and the wrapper below decides whether it is the
    // unwrapped one.
    if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo() != null) {

      final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      childTemplateParameters2.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      childTemplateParameters2.put("callContainer", containers[1]);
      // isInsideMaster is set only for step 2; steps 1, 3 and 4 never receive it.
      childTemplateParameters2.put("isInsideMaster", true);
      TemplateComponent childTemplateComponent6;
      if (currentTemplateComponent4 != null) {
        // Unlike step 1, the lookup key is a ref name computed from "step2" and the field type
        // name. The template to instantiate is the field type's getProjectStep2 value, so
        // different field types can plug in different step templates.
        final String childTemplateRefName = ParameterUtil.getParameterString("step2", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());
        final String childTemplateName2 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep2();
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent6 == null) {
          // TemplateComponent.create instantiates by template name, so the step class is chosen at
          // runtime rather than fixed in this class.
          childTemplateComponent6 = TemplateComponent.create(childTemplateName2, currentTemplateComponent4, childTemplateRefName, childTemplateParameters2);
        } else {

          {
            childTemplateComponent6.setTemplateParameters(childTemplateParameters2);

          }
        }
      } else {
        final String childTemplateName3 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep2();
        // Detached case: the child is created by name alone and then given the parameter map
        // separately.
        childTemplateComponent6 = TemplateComponent.create(childTemplateName3);
        childTemplateComponent6.setTemplateParameters(childTemplateParameters2);

      }

      // Because the template is chosen at runtime, its script dependencies are registered with the
      // builder context here; doBuildComponentTree does not do this.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep2());

      childTemplateComponent6.setRefName("step2");
      // The field type name becomes the call parameter, the same value used above to form the
      // lookup key.
      childTemplateComponent6.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());

      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent6 != null) {
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      }
      new AbstractWrapper(childTemplateComponent6) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 2;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
    }
    // Step 3 is built only while stepNumber is exactly 3 and the prototype's type defines
    // projectStep3, whereas steps 2 and 4 are built at any step. For example, stepNumber 2 with a
    // prototype type defining steps 3 and 4 builds step 1, step 2 and step 4, but no step 3.
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 3 && ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo() != null && ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep3() != null) {

      final TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters3 = new StringHashMap();
      childTemplateParameters3.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      // containers[2] pairs with saveStepResults(3).
      childTemplateParameters3.put("callContainer", containers[2]);
      TemplateComponent childTemplateComponent8;
      if (currentTemplateComponent7 != null) {
        // Whether step 3 exists is checked on the prototype's type, but the template name and
        // lookup key come from InfoUtil.getFieldType(info).
        final String childTemplateRefName1 = ParameterUtil.getParameterString("step3", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());
        final String childTemplateName4 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep3();
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateRefName1);
        if (childTemplateComponent8 == null) {
          childTemplateComponent8 = TemplateComponent.create(childTemplateName4, currentTemplateComponent7, childTemplateRefName1, childTemplateParameters3);
        } else {

          {
            childTemplateComponent8.setTemplateParameters(childTemplateParameters3);

          }
        }
      } else {
        final String childTemplateName5 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep3();
        childTemplateComponent8 = TemplateComponent.create(childTemplateName5);
        childTemplateComponent8.setTemplateParameters(childTemplateParameters3);

      }

      // Step-3 script dependencies are registered only on passes where step 3 is built, that is,
      // when stepNumber is 3.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep3());

      childTemplateComponent8.setRefName("step3");
      childTemplateComponent8.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());

      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null) {
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
      }
      new AbstractWrapper(childTemplateComponent8) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 3;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
    }
    // Step 4 needs a prototype whose type defines projectStep4, and unlike step 3 it does not
    // depend on stepNumber.
    if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo() != null && ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep4() != null) {

      final TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters4 = new StringHashMap();
      childTemplateParameters4.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      // containers[3] pairs with saveStepResults(4) and with any larger step number after
      // clamping.
      childTemplateParameters4.put("callContainer", containers[3]);
      TemplateComponent childTemplateComponent11;
      if (currentTemplateComponent12 != null) {
        final String childTemplateRefName2 = ParameterUtil.getParameterString("step4", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());
        final String childTemplateName6 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep4();
        childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateRefName2);
        if (childTemplateComponent11 == null) {
          childTemplateComponent11 = TemplateComponent.create(childTemplateName6, currentTemplateComponent12, childTemplateRefName2, childTemplateParameters4);
        } else {

          {
            childTemplateComponent11.setTemplateParameters(childTemplateParameters4);

          }
        }
      } else {
        final String childTemplateName7 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep4();
        childTemplateComponent11 = TemplateComponent.create(childTemplateName7);
        childTemplateComponent11.setTemplateParameters(childTemplateParameters4);

      }

      // Step-4 dependencies are registered on every pass that builds step 4.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep4());

      childTemplateComponent11.setRefName("step4");
      childTemplateComponent11.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());

      TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent15 != null) {
        currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
      }
      new AbstractWrapper(childTemplateComponent11) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          // Step 4 is the unwrapped one only while stepNumber is 4.
          return ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 4;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
    }
    // Closes the inner div and then the outer div, each after lowering the indent that was raised
    // when it was opened.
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
   * Builds the same child components as renderTemplate, with the same conditions, parameter maps
   * and containers. It writes no markup, creates no wrappers and registers no script dependencies.
   * Changing a condition in only one of the two methods would make the component tree differ from
   * the children that actually render.
   */
  protected void doBuildComponentTree(java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("startWithProjectStep"))) {

      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      childTemplateParameters.put("callContainer", containers[0]);
      TemplateComponent childTemplateComponent0;
      if (currentTemplateComponent != null) {
        final String childTemplateName8 = "step1";
        // The step-1 child is looked up by its plain name. Here the reused or new child is
        // attached inside the non-null branch directly, rather than after a separate
        // current-component check.
        childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName8);
        if (childTemplateComponent0 != null) {
          final TemplateComponent oldSubTemplateComponent = childTemplateComponent0;
          {
            oldSubTemplateComponent.setTemplateParameters(childTemplateParameters);

          }
        } else {
          childTemplateComponent0 = new SelectPrototypeStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName8, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
      } else {
        // A detached step-1 child uses the parameters-only constructor here instead of the
        // four-argument null form used in renderTemplate.
        childTemplateComponent0 = new SelectPrototypeStep_HtmlTemplateComponent(childTemplateParameters);

      }

      // Recurses into the child, so its own subtree is complete before the next step is
      // considered.
      TemplateComponent.buildComponentTree(childTemplateComponent0, builderContext);
    } else {

      final TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters5 = new StringHashMap();
      childTemplateParameters5.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      childTemplateParameters5.put("callContainer", containers[0]);
      TemplateComponent childTemplateComponent14;
      if (currentTemplateComponent13 != null) {
        final String childTemplateName9 = "step1Project";
        childTemplateComponent14 = builderContext.getOldChildTemplateComponent(childTemplateName9);
        if (childTemplateComponent14 != null) {
          final TemplateComponent oldSubTemplateComponent0 = childTemplateComponent14;
          {
            oldSubTemplateComponent0.setTemplateParameters(childTemplateParameters5);

          }
        } else {
          childTemplateComponent14 = new SelectProjectStep_HtmlTemplateComponent(currentTemplateComponent13, childTemplateName9, childTemplateParameters5);
        }
        currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent14.getTemplateName(), childTemplateComponent14);
      } else {
        childTemplateComponent14 = new SelectProjectStep_HtmlTemplateComponent(childTemplateParameters5);

      }

      TemplateComponent.buildComponentTree(childTemplateComponent14, builderContext);
    }
    // Same gate as step 2 in renderTemplate, and isInsideMaster is set below here as well.
    if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo() != null) {

      final TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters6 = new StringHashMap();
      childTemplateParameters6.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      childTemplateParameters6.put("callContainer", containers[1]);
      childTemplateParameters6.put("isInsideMaster", true);
      TemplateComponent childTemplateComponent17;
      if (currentTemplateComponent16 != null) {
        final String childTemplateRefName3 = ParameterUtil.getParameterString("step2", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());
        final String childTemplateName10 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep2();
        childTemplateComponent17 = builderContext.getOldChildTemplateComponent(childTemplateRefName3);
        if (childTemplateComponent17 == null) {
          childTemplateComponent17 = TemplateComponent.create(childTemplateName10, currentTemplateComponent16, childTemplateRefName3, childTemplateParameters6);
        } else {

          {
            childTemplateComponent17.setTemplateParameters(childTemplateParameters6);

          }
        }
      } else {
        final String childTemplateName11 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep2();
        childTemplateComponent17 = TemplateComponent.create(childTemplateName11);
        childTemplateComponent17.setTemplateParameters(childTemplateParameters6);

      }

      // The ref name and call parameter match renderTemplate, so both passes describe the same
      // step-2 child.
      childTemplateComponent17.setRefName("step2");
      childTemplateComponent17.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());

      if (currentTemplateComponent16 != null) {
        currentTemplateComponent16.addChildTemplateComponent(childTemplateComponent17.getTemplateName(), childTemplateComponent17);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent17, builderContext);
    }
    // Same stepNumber == 3 gate as in renderTemplate, so at any other step no step-3 child is
    // built here either.
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNumber")) == 3 && ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo() != null && ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep3() != null) {

      final TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters7 = new StringHashMap();
      childTemplateParameters7.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      childTemplateParameters7.put("callContainer", containers[2]);
      TemplateComponent childTemplateComponent19;
      if (currentTemplateComponent18 != null) {
        final String childTemplateRefName4 = ParameterUtil.getParameterString("step3", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());
        final String childTemplateName12 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep3();
        childTemplateComponent19 = builderContext.getOldChildTemplateComponent(childTemplateRefName4);
        if (childTemplateComponent19 == null) {
          childTemplateComponent19 = TemplateComponent.create(childTemplateName12, currentTemplateComponent18, childTemplateRefName4, childTemplateParameters7);
        } else {

          {
            childTemplateComponent19.setTemplateParameters(childTemplateParameters7);

          }
        }
      } else {
        final String childTemplateName13 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep3();
        childTemplateComponent19 = TemplateComponent.create(childTemplateName13);
        childTemplateComponent19.setTemplateParameters(childTemplateParameters7);

      }

      childTemplateComponent19.setRefName("step3");
      childTemplateComponent19.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());

      if (currentTemplateComponent18 != null) {
        currentTemplateComponent18.addChildTemplateComponent(childTemplateComponent19.getTemplateName(), childTemplateComponent19);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent19, builderContext);
    }
    // Step 4 again depends only on the prototype's type, not on stepNumber.
    if (((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo() != null && ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")).getPrototypeInfo().getType().getProjectStep4() != null) {

      final TemplateComponent currentTemplateComponent20 = builderContext.getCurrentTemplateComponent();
      Map<String, Object> childTemplateParameters8 = new StringHashMap();
      childTemplateParameters8.put("info", ((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
      childTemplateParameters8.put("callContainer", containers[3]);
      TemplateComponent childTemplateComponent21;
      if (currentTemplateComponent20 != null) {
        final String childTemplateRefName5 = ParameterUtil.getParameterString("step4", InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());
        final String childTemplateName14 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep4();
        childTemplateComponent21 = builderContext.getOldChildTemplateComponent(childTemplateRefName5);
        if (childTemplateComponent21 == null) {
          childTemplateComponent21 = TemplateComponent.create(childTemplateName14, currentTemplateComponent20, childTemplateRefName5, childTemplateParameters8);
        } else {

          {
            childTemplateComponent21.setTemplateParameters(childTemplateParameters8);

          }
        }
      } else {
        final String childTemplateName15 = InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getProjectStep4();
        childTemplateComponent21 = TemplateComponent.create(childTemplateName15);
        childTemplateComponent21.setTemplateParameters(childTemplateParameters8);

      }

      childTemplateComponent21.setRefName("step4");
      childTemplateComponent21.setCallParam(InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) ((Steps_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info"))).getName());

      if (currentTemplateComponent20 != null) {
        currentTemplateComponent20.addChildTemplateComponent(childTemplateComponent21.getTemplateName(), childTemplateComponent21);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent21, builderContext);
    }

  }

  /**
   * Fires the container of the given step, passing forward through, and returns its result. Step
   * numbers outside 1..4 are moved to the nearest end first.
   */
  public boolean saveStepResults(int stepNumber, boolean forward) {
    // clamp to the available step containers (1..4)
    if (stepNumber > 4) stepNumber = 4;
    if (stepNumber < 1) stepNumber = 1;
    // For example, stepNumber 0 becomes 1 and fires containers[0], and stepNumber 7 becomes 4 and
    // fires containers[3]. The array must already exist, which onEnter ensures.
    return containers[stepNumber - 1].fire(forward);
  }

  /**
   * Decides from the stepNumber parameter whether a later step is available. stepNumber must be
   * set, since a null Integer fails when unboxed for the switch.
   */
  public boolean canGoForward() {
    switch ((int) ((Integer) this.getTemplateParameters().get("stepNumber"))) {
      case 1:
        return true;
      case 2:
        // Step 2 can advance only if the field type of info defines projectStep3. This reads
        // InfoUtil.getFieldType, not the prototype's type that gates the step-3 child during
        // rendering.
        return InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info"))).getProjectStep3() != null;
      case 3:
        // Likewise, step 3 can advance only when the field type defines projectStep4.
        return InfoUtil.getFieldType(((ProjectCustomFieldMasterInfo) this.getTemplateParameters().get("info"))).getProjectStep4() != null;
      case 4:
        // Step 4 uses the last container, so there is never a step after it.
        return false;
    }
    // Values outside 1..4 fall through to true. For example, stepNumber 5 reports true here, while
    // saveStepResults(5) is clamped to step 4.
    return true;
  }
}
