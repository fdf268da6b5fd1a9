/*
 * Renders the panel that shows and edits the values of one builds bundle, and handles that panel's
 * button events. Rendering writes a wrapping div. If the "bundle" template parameter is a removed
 * entity, the div holds a localized note. Otherwise it builds four child components: "bbv" (the
 * values list), "editBuild", "selectBundle" and "fdpd". Click handlers on widgets inside "bbv"
 * call editBuild, copyFrom and mergeTo. Those methods find the children by ref name at call time,
 * so a tree build or render must have registered the children first. Copy and merge candidates are
 * other BuildsBundle entities queried from the store on each call.
 */
package jetbrains.charisma.customfields.complex.build;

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
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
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
 * Root template component registered under the template name "BuildsBundleContent". It reads the
 * template parameters "bundle" and "project" as entities, and an optional "onMerge" callback that
 * takes one entity.
 */
public class BuildsBundleContent_RootHtmlTemplateComponent extends TemplateComponent {

  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * With an action controller and no parent, initTemplateParameters builds the parameter map by
   * decoding the controller's string action parameters instead of using the supplied map.
   */
  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildsBundleContent_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name use the fixed name "BuildsBundleContent" and have
   * neither an action controller nor a parent component.
   */
  public BuildsBundleContent_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildsBundleContent", templateParameters);
  }

  public BuildsBundleContent_RootHtmlTemplateComponent() {
    super(null, null, "BuildsBundleContent");
  }

  @Override
  protected void initEventHandlers() {
    // Creating a new build passes null to editBuild, so the edit dialog gets no existing build
    // entity.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("createNewBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.editBuild(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The child is looked up and cast to BuildBundleValues when the closure runs, not when the
        // handler is registered. The value therefore reflects the "bbv" instance from the most
        // recent tree build.
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("createNewBuild2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.editBuild(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    // Editing an existing build takes the build from the first event parameter (index 0),
    // converted to an Entity.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.editBuild((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    // Copy is only wired to the copy widgets of "bbv". Whether the widgets appear is governed by
    // the "canCopy" flag passed to "bbv" when it is built.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    // Merge mirrors copy but ends in mergeTo, which also refreshes "bbv" and may call the
    // "onMerge" callback.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("merge").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bbv").getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).isEditable();
      }
    }));
    // The delete event carries the target build in the event parameter "__param__b", decoded as an
    // Entity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.delete((Entity)ControllerOperations.getEventParameter("__param__b", Entity.class));
      }
    });
    // canMerge and canCopy are reachable as method-call events, and their boolean results are
    // discarded here. Each call still runs its query over all BuildsBundle entities.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canMerge")) {
      public void handle() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.canMerge();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canCopy")) {
      public void handle() {
        BuildsBundleContent_RootHtmlTemplateComponent.this.canCopy();
      }
    });
  }

  /**
   * Emits the HTML for this component and builds its children in the same pass. The child blocks
   * use the same reuse-or-create steps as doBuildComponentTree, but they also set a ref name,
   * render output and wrap three of the children.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the full labeled input name "builds". It is registered as the
    // refresh element id before the hidden check, so a later refresh targets this div even when it
    // was rendered hidden.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("builds")});
    setRefreshElementId(id);
    // If tryRenderHidden handles the output, nothing else is written and no children are built or
    // registered during this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute holds the ref path of "builds", which ties the markup back to this
    // component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("builds"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked through builderContext.checkId and HTML-escaped before it is written into
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("builds")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A removed bundle gets only the localized info note. None of the four children is built in
    // this branch.
    if (EntityOperations.isRemoved((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildsBundleContent.Builds_bundle_was_removed", builderContext, new Object[]{});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      {
        // Every child block follows the same steps. It makes a fresh parameter map, then reuses
        // the previous child of the same name so that child's state survives re-rendering, or
        // creates a new one. It then sets the ref name, registers the child under its template
        // name and builds it.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("bundle", ((Entity)((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
        childTemplateParameters.put("project", ((Entity)((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
        // canCopy and canMerge are evaluated on every render. Each one iterates a BuildsBundle
        // query until it finds a candidate or runs out.
        childTemplateParameters.put("canCopy", ((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
        childTemplateParameters.put("canMerge", ((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // Without a current component, the child is created with no parent and no name and is not
        // registered anywhere.
        if (currentTemplateComponent != null) {
          String childTemplateName = "bbv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new BuildBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

        } else {
          childTemplateComponent = new BuildBundleValues_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("bbv");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // The edit dialog gets an empty parameter map. The build and the bundle reach it later,
        // through showDlg in editBuild.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "editBuild";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

        } else {
          childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("editBuild");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The same wrapper form, with shouldRenderUnWrapped returning false, is applied to
        // editBuild, selectBundle and fdpd but not to bbv.
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "selectBundle";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

        } else {
          childTemplateComponent = new SelectBundle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("selectBundle");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // "fdpd" is the problems dialog that delete passes to JobUtil.deleteField.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "fdpd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

        } else {
          childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("fdpd");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // This closes the indent opened when the outer div was started, on both the removed and the
    // normal branch.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children as renderTemplate without writing markup, and only when the
   * bundle is not removed. A removed bundle leaves the tree without any of the four children. The
   * reuse check is the mirror image of the one in renderTemplate, with the same outcome. Children
   * are added straight to the current component, and there is no ref-name call here.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(EntityOperations.isRemoved((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("bundle", ((Entity)((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
        childTemplateParameters.put("project", ((Entity)((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
        // These flags are recomputed on every tree build, so the values in the child's map match
        // the current state of the store.
        childTemplateParameters.put("canCopy", ((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
        childTemplateParameters.put("canMerge", ((BuildsBundleContent_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "bbv";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BuildBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the single-map constructor is used. It gives the child its
          // default template name and no parent.
          childTemplateComponent = new BuildBundleValues_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "editBuild";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "selectBundle";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new SelectBundle_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "fdpd";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Public so that the methodCall_delete event can reach it. It passes the build, the problems
   * dialog "fdpd" and the current editability of "bbv" to JobUtil.deleteField. The callback handed
   * over queues a refresh of "bbv" as a command response.
   */
  public void delete(final Entity b) {
    JobUtil.deleteField(b, ((ProblemsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fdpd")), ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("bbv")).isEditable(), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // addCommandResponseSafe with HtmlTemplate.refresh re-renders the "bbv" child.
        Widget.addCommandResponseSafe(((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")), HtmlTemplate.refresh(((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv"))));
      }
    });
  }

  /**
   * Opens the edit dialog for the given build, or null for a new one, within the current bundle.
   * The callback ignores the entity it receives and just queues a refresh of "bbv".
   */
  private void editBuild(Entity build) {
    ((EditBuildDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("editBuild")).showDlg(build, (Entity)(getTemplateParameters().get("bundle")), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity b) {
        Widget.addCommandResponseSafe(((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")), HtmlTemplate.refresh(((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv"))));
      }
    });
  }

  /**
   * Opens the bundle picker with the current bundle and the candidates from getBundlesToCopyFrom.
   * The callback runs on the chosen bundle. It calls BundleImpl.copyValuesFrom(selected, base)
   * through the persistent class of base and returns base unchanged.
   */
  private void copyFrom() {
    ((SelectBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg((Entity)(getTemplateParameters().get("bundle")), getBundlesToCopyFrom(), new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        ((BundleImpl)DnqUtils.getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
        return base;
      }
    });
  }

  /**
   * Opens the same picker with merge candidates and two closures. The second closure performs the
   * merge with BundleImpl.mergeTo(selected, base) and returns that call's result entity. The first
   * closure takes an entity b, updates "bbv" with b cast to BuildsBundle, then passes b to
   * "onMerge".
   */
  private void mergeTo() {
    ((SelectBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg((Entity)(getTemplateParameters().get("bundle")), getBundlesToMergeFrom(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity b) {
        ((BuildBundleValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(BuildsBundleContent_RootHtmlTemplateComponent.this).get("bbv")).update(DnqUtils.cast(b, "BuildsBundle"));
        // "onMerge" is optional. When the parameter is absent or decoded to null, the callback is
        // skipped and only "bbv" is updated.
        if (((_FunctionTypes._void_P1_E0)BuildsBundleContent_RootHtmlTemplateComponent.this.getTemplateParameters().get("onMerge")) != null) {
          ((_FunctionTypes._void_P1_E0)BuildsBundleContent_RootHtmlTemplateComponent.this.getTemplateParameters().get("onMerge")).invoke(b);
        }
      }
    }, new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        return ((BundleImpl)DnqUtils.getPersistentClassInstance(base, "Bundle")).mergeTo(selected, base);
      }
    });
  }

  /**
   * Candidates are every BuildsBundle entity except the current bundle, compared with
   * EntityOperations.equals. For example, with bundles A, B and C and current bundle B, the result
   * is A and C.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    return Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("BuildsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, (Entity)(BuildsBundleContent_RootHtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
      }
    });
  }

  /**
   * The merge candidates are the copy candidates further limited to bundles whose BundleImpl
   * reports isEditable for that entity. With A, B and C, current bundle B and A not editable, only
   * C remains.
   */
  private Iterable<Entity> getBundlesToMergeFrom() {
    return Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("BuildsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, (Entity)(BuildsBundleContent_RootHtmlTemplateComponent.this.getTemplateParameters().get("bundle"))))
           && ((BundleImpl)DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it);
      }
    });
  }

  /**
   * True when at least one merge candidate exists. If the current bundle is the only BuildsBundle,
   * the filtered sequence is empty and the result is false.
   */
  private boolean canMerge() {
    return QueryOperations.isEmpty(getBundlesToMergeFrom()) == false;
  }

  /**
   * Same test as canMerge but over the copy candidates, so canCopy is true whenever canMerge is
   * true.
   */
  private boolean canCopy() {
    return QueryOperations.isEmpty(getBundlesToCopyFrom()) == false;
  }

  /**
   * Used when the component is driven by an action controller. The "bundle", "project" and
   * "onMerge" action parameters arrive as strings and are converted with the "typeConvertManager"
   * bean into two entities and a one-argument closure. Without a controller, the superclass
   * decides the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("bundle", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("bundle")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("project", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("project")), Entity.class.getName()));
      // "onMerge" is decoded to the closure type that mergeTo invokes with the merged bundle.
      MapSequence.fromMap(rootMap).put("onMerge", (_FunctionTypes._void_P1_E0)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("onMerge")), _FunctionTypes._void_P1_E0.class.getName()));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
