/*
 * Renders the editing panel for one states bundle, passed in as the "bundle" template parameter,
 * and routes clicks from its value list to dialogs. If the bundle entity has been removed, the
 * panel shows only a localized note. Otherwise it creates four child components: the value list
 * "sbv", the state edit dialog "editDialog", the bundle picker "selectBundle" and the problems
 * dialog "fdpd". Event handlers and private actions find these children by their ref names, so the
 * children must already be registered through render or doBuildComponentTree. After an edit,
 * delete, copy or merge, the "sbv" child is refreshed. canCopy and canMerge query every
 * StatesBundle on each render and pass their results to "sbv" as flags.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.SelectBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads the "bundle", "project" and optional "onMerge" template parameters. "onMerge" is a
 * one-argument callback that runs after a merge succeeds.
 */
public class StatesBundleContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in what they forward to TemplateComponent. Components attached to
   * a parent pass a null action controller, and root components pass a null parent. The two
   * variants without a name use "StatesBundleContent" as the template name.
   */
  public StatesBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public StatesBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public StatesBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public StatesBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public StatesBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatesBundleContent", templateParameters);
  }
  public StatesBundleContent_HtmlTemplateComponent() {
    super(null, null, "StatesBundleContent");
  }
  @Override
  protected void initEventHandlers() {
    // "addState" and "addState2" both open the edit dialog with a null value, which editValue
    // passes on to showDlg as the entity to edit.
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("addState").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("addState2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    // The clicked state entity arrives as the event's first parameter (index 0) and is converted
    // to an Entity. It is passed on to the edit dialog as the existing value to change.
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("editState").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.editValue((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    // "copyValuesFromBundle" and its "2" variant both open the bundle picker in copy mode.
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    // "merge" and "merge2" both open the bundle picker in merge mode, with only editable target
    // bundles listed.
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("merge").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent.getChild(this, "sbv").<Widget>getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StatesBundleContent_HtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).isEditable();
      }
    }));
    // Unlike the widget handlers above, this one is bound to a named method-call event path and
    // has no editability guard. The entity to delete is read from the "__param__v" event
    // parameter.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        StatesBundleContent_HtmlTemplateComponent.this.delete((Entity)ControllerOperations.getEventParameter("__param__v", Entity.class));
      }
    });
    // Exposes canMerge and canCopy through their own method-call event paths. Each call runs a
    // full StatesBundle query.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canMerge")) {
      public void handle() {
        StatesBundleContent_HtmlTemplateComponent.this.canMerge();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canCopy")) {
      public void handle() {
        StatesBundleContent_HtmlTemplateComponent.this.canCopy();
      }
    });
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter takes priority. Otherwise the id is derived from the full labeled
    // input name for "enumValues". It is also recorded as the refresh element id, so a later
    // refresh of this component targets the same element.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"));
    setRefreshElementId(id);
    // When the component renders hidden, nothing else is written, so no children are built or
    // registered in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    // The "cn" attribute carries the component's reference path for "enumValues". It comes from
    // the same name that the element id is derived from.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is then HTML-escaped before it goes into the attribute
    // value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A removed bundle gets only the info note. None of the four children are built, so the
    // handlers and actions that look up "sbv", "editDialog", "selectBundle" or "fdpd" have no
    // child to find on this render.
    if (EntityOperations.<Entity>isRemoved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {{
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatesBundleContent.States_bundle_was_removed", builderContext, new Object[]{});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }} else {{
      // "sbv" receives the bundle and project unchanged, plus two booleans. Computing canCopy and
      // canMerge here means each render runs two queries over all StatesBundle entities.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundle", (Entity)((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle"));
      childTemplateParameters.put("project", (Entity)((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"));
      childTemplateParameters.put("canCopy", ((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
      childTemplateParameters.put("canMerge", ((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sbv";
          // A child kept from the previous render under the same name is reused, and only its
          // parameters are replaced. This keeps its component instance, and whatever state it
          // holds, across re-renders. Without this lookup, a new instance would be created every
          // time.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new StatesBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built detached, with no controller, parent
          // or template name.
          childTemplateComponent = new StatesBundleValues_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name "sbv" is the key that getChildrenTemplateComponents(...).get("sbv") uses in
        // every handler and action. Renaming it here breaks all of those lookups.
        childTemplateComponent.setRefName("sbv");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          // Registration under the template name makes the child reachable from this component and
          // available as the old child on the next render.
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The edit dialog gets an empty parameter map. Its data comes later, when editValue calls
      // showDlg.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "editDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditStateDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent = new EditStateDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent.setRefName("editDialog");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        
        // Wraps the dialog with a wrapper whose shouldRenderUnWrapped always returns false, before
        // the dialog is built into the output.
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The bundle picker also starts with no parameters. copyFrom and mergeTo pass it the base
      // bundle, the candidate list and callbacks when it is opened.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "selectBundle";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent = new SelectBundle_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent.setRefName("selectBundle");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // The problems dialog "fdpd" is handed to JobUtil.deleteField by delete. It is wrapped the
      // same way as the other two dialogs.
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "fdpd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters3);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters3);
          }
        } else {
          childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
        }
        childTemplateComponent.setRefName("fdpd");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }}
    
    // Closes the outer div in both branches, so the indent increase made after the opening tag is
    // always reversed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same removed-bundle test as renderTemplate, so the component tree and the rendered
    // markup agree on whether the children exist.
    if (!(EntityOperations.<Entity>isRemoved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("bundle", (Entity)((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle"));
      childTemplateParameters.put("project", (Entity)((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"));
      childTemplateParameters.put("canCopy", ((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
      childTemplateParameters.put("canMerge", ((StatesBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sbv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // Reuse comes first and creation second, the reverse of renderTemplate's branch order,
          // but the outcome is the same. In both cases the child is then added to the current
          // component.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new StatesBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new StatesBundleValues_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "editDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent = new EditStateDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EditStateDialog_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "selectBundle";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters2);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new SelectBundle_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "fdpd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters3);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(childTemplateParameters3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
  /**
   * Delegates the delete to JobUtil.deleteField. It passes the entity, the "fdpd" problems dialog,
   * the current editability of "sbv" and a completion callback. All four children must be
   * registered, or the cast lookups below fail.
   */
  public void delete(final Entity v) {
    JobUtil.<StatesBundleValues_HtmlTemplateComponent, ProblemsDialog_HtmlTemplateComponent>deleteField(v, (ProblemsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).<TemplateComponent>get("fdpd"), ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).<TemplateComponent>get("sbv")).isEditable(), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Queues a refresh of "sbv" as a command response so that the value list shows the change.
        // The same refresh pattern follows edits.
        Widget.addCommandResponseSafe(((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")), HtmlTemplate.<StatesBundleValues_HtmlTemplateComponent>refresh(((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv"))));
      }
    });
  }
  /**
   * Opens the edit dialog for the given state and the current bundle. A null value comes from the
   * add buttons, and an entity comes from the edit button. The callback receives the saved entity
   * but only refreshes "sbv".
   */
  private void editValue(final Entity value) {
    ((EditStateDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).<TemplateComponent>get("editDialog")).<StatesBundleValues_HtmlTemplateComponent>showDlg(value, ((Entity)getTemplateParameters().get("bundle")), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity v) {
        Widget.addCommandResponseSafe(((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")), HtmlTemplate.<StatesBundleValues_HtmlTemplateComponent>refresh(((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv"))));
      }
    });
  }
  /**
   * Opens the bundle picker with the current bundle as the base and every other StatesBundle as a
   * candidate. The callback copies the selected bundle's values into the base through the Bundle
   * persistent class and returns the base.
   */
  private void copyFrom() {
    ((SelectBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).<TemplateComponent>get("selectBundle")).<StatesBundleValues_HtmlTemplateComponent>showDlg(((Entity)getTemplateParameters().get("bundle")), getBundlesToCopyFrom(), new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        ((BundleImpl)DnqUtils.<BundleImpl>getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
        return base;
      }
    });
  }
  /**
   * Opens the bundle picker with two callbacks. The second one performs the merge and returns the
   * resulting entity. The first one then receives an entity, shows it in "sbv" as a StatesBundle
   * and passes it to "onMerge".
   */
  private void mergeTo() {
    ((SelectBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).<TemplateComponent>get("selectBundle")).<StatesBundleValues_HtmlTemplateComponent>showDlg(((Entity)getTemplateParameters().get("bundle")), getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity b) {
        ((StatesBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(StatesBundleContent_HtmlTemplateComponent.this).<TemplateComponent>get("sbv")).update(DnqUtils.cast(b, "StatesBundle"));
        // "onMerge" is optional. When no callback was passed in, the merge only updates "sbv".
        if (((_FunctionTypes._void_P1_E0)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("onMerge")) != null) {
          ((_FunctionTypes._void_P1_E0)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("onMerge")).invoke(b);
        }
      }
    }, new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        // mergeTo receives the selected target and the current base bundle, and its returned
        // entity is handed back to the picker.
        return ((BundleImpl)DnqUtils.<BundleImpl>getPersistentClassInstance(base, "Bundle")).mergeTo(selected, base);
      }
    });
  }
  /**
   * Returns every StatesBundle except the current one. For example, with bundles A, B and C, where
   * B is being edited, the candidates are A and C. Entities are compared with
   * EntityOperations.equals, not by reference.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    return Sequence.fromIterable(((Iterable<Entity>)QueryOperations.<Entity>queryGetAll("StatesBundle"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, ((Entity)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
      }
    });
  }
  /**
   * Applies the copy filter plus an isEditable check on each candidate. For example, with A, B and
   * C, where B is current and C is not editable, only A remains as a merge target.
   */
  private Iterable<Entity> getBundlesToMergeTo() {
    return Sequence.fromIterable(((Iterable<Entity>)QueryOperations.<Entity>queryGetAll("StatesBundle"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, ((Entity)StatesBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")))) && ((BundleImpl)DnqUtils.<BundleImpl>getPersistentClassInstance(it, "Bundle")).isEditable(it);
      }
    });
  }
  /**
   * True when at least one merge target exists. If the current bundle is the only StatesBundle, or
   * every other bundle is not editable, the result is false.
   */
  private boolean canMerge() {
    return !(QueryOperations.<Entity>isEmpty(this.getBundlesToMergeTo()));
  }
  /**
   * True when at least one other StatesBundle exists. With a single bundle in the store, the
   * result is false.
   */
  private boolean canCopy() {
    return !(QueryOperations.<Entity>isEmpty(this.getBundlesToCopyFrom()));
  }
}
