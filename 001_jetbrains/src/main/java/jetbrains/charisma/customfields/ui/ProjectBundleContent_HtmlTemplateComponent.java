/*
 * Renders a project's bundle-content panel as HTML: an outer panel div holds a breadcrumb child
 * and, when the bundle entity is not removed, a usage-note child plus an editor child whose
 * template name comes from the bundle's getEditor. The bundle is held in a field set through
 * append$Bundle or set$Bundle, while the project is read from template parameters. renderTemplate
 * writes markup and builds children in one pass, and doBuildComponentTree builds the same child
 * tree without output; both reuse the previous children by name. A click handler on the usage
 * note's createCopy widget opens an edit dialog that copies the bundle. It then queues a
 * background job that swaps the project over to the copy and pushes the new bundle's id into the
 * page state.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectBundleContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bundle entity being shown. It is null until append$Bundle or set$Bundle assigns it, and both
   * render paths and the click handler read it.
   */
  private Entity bundle;
  public ProjectBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ProjectBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ProjectBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ProjectBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone constructor with the fixed template name ProjectBundleContent and no controller or
   * parent.
   */
  public ProjectBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectBundleContent", templateParameters);
  }
  public ProjectBundleContent_HtmlTemplateComponent() {
    super(null, null, "ProjectBundleContent");
  }

  /**
   * Registers one click handler on the createCopy widget of the BundleContentUsageNote child. The
   * second closure passed to TemplateEventHandler returns whether the project is accessible for
   * Operation.UPDATE, which limits the copy action to users who may update the project.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "BundleContentUsageNote").getWidget("createCopy").getEventName(
      "click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The dialog title embeds the project's name, falling back to
        // IssueFolderImpl.getNullName() when the name is unset.
        final String dialogTitle = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "ProjectBundleContent.Create_bundle_copy_for_project_{project_name}",
            PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("project")),
                "name", String.class, IssueFolderImpl.getNullName()));
        
        // The copy's name is generated once, at click time, from the project and the current
        // bundle, so the create closure below uses that fixed name.
        final String newBundleName = UniqueBundleNameUtil.generateUniqueBundleName(((Entity) getTemplateParameters().get(
            "project")), null, bundle);
        // The bundle and project are captured in final locals so the dialog closures and the later
        // job use the values from this click, even if the bundle field is reassigned before they
        // run.
        final Entity bundleToCopy = bundle;
        final Entity projectToCopyBundleFor = ((Entity) getTemplateParameters().get("project"));
        ((EditBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((BundleContentUsageNote_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(
          ProjectBundleContent_HtmlTemplateComponent.this).get("BundleContentUsageNote"))).get("EditBundleDialog")).showDlg(
            dialogTitle, null, new _FunctionTypes._return_P0_E0<Entity>() {
              // Called by the dialog to produce the copy, delegating to BundleImpl.createCopy with
              // the pre-generated name and the original bundle.
              public Entity invoke() {
                return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundleToCopy, "Bundle")).createCopy(
                  newBundleName, bundleToCopy);
              }
            }, new _FunctionTypes._void_P1_E0<Entity>() {
              // Receives the created copy. The job that replaces the original with the copy for
              // this project is obtained from userActionJobContainer and labeled with the bundle
              // and project names; the project name falls back to getNullName() when unset.
              public void invoke(final Entity newBundle) {
                ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
                  public void run() {
                    // The job's Runnable opens its own transaction through _Txn.run around
                    // replaceWithCopy.
                    _Txn.run(new _FunctionTypes._void_P0_E0() {
                      public void invoke() {
                        ((BundleImpl) DnqUtils.getPersistentClassInstance(bundleToCopy, "Bundle")).replaceWithCopy(
                          projectToCopyBundleFor, newBundle, bundleToCopy);
                      }
                    });
                  }
                }, "Clone bundle " + ((String) PrimitiveAssociationSemantics.get(bundleToCopy, "name",
                    String.class, null)) + " for project " + ((String) PrimitiveAssociationSemantics.get(
                    projectToCopyBundleFor, "name", String.class, IssueFolderImpl.getNullName())), newBundle);
                // Sends JavaScript that stores the new bundle's converted string id under the key
                // bundle in PageStateStore, so the page state refers to the copy.
                // JsStringUtil.stringLiteral escapes that id for the double-quoted literal.
                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
                    ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                      public void invoke(TBuilderContext builder) {
                        builder.appendIndent();
                        builder.appendIndent();
                        builder.append("Webr.util.PageStateStore.getInstance().put(\"bundle\", \"");
                        builder.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean(
                            "typeConvertManager")).toString(newBundle)));
                        builder.append("\");");
                        builder.appendNewLine();
                        builder.appendNewLine();
                      }
                    }, false, ProjectBundleContent_HtmlTemplateComponent.this)));
                // After the state update, shows a localized info message saying the copy exists
                // and value migration is still running.
                Widget.addCommandResponseSafe(ProjectBundleContent_HtmlTemplateComponent.this,
                    BaseHtmlTemplate.showInfoMessage(ProjectBundleContent_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean(
                        "localizer")).localizedMsg(
                        "ProjectBundleContent_TemplateController.New_copy_of_bundle_is_created_for_your_project_Now_value_migration_is_in_process_It_may_take_some_time")));
              }
            });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("project")),
            "Project")).isAccessible(Operation.UPDATE, ((Entity) getTemplateParameters().get("project")));
      }
    }));
  }
  /**
   * Fluent setter that stores the bundle and returns this so it can be chained while the component
   * is set up.
   */
  public ProjectBundleContent_HtmlTemplateComponent append$Bundle(Entity bundle) {
    this.bundle = bundle;
    return this;
  }
  /**
   * Writes the panel markup and builds each child inline. Each child is looked up among the
   * previous render's children: if found it is reused with fresh parameters, otherwise a new one
   * is created.
   */
  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name for bundle unless an id template
    // parameter is given. It is also registered as the element to refresh.
    String id = ParameterUtil.getParameterString("id",
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, none of the visible markup below is
    // written.
    if (tryRenderHidden($root, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same default id as above, and its result is HTML-escaped before it goes
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is matched by a decreaseIndent before the two closing divs at the
    // end, which keeps the generated markup nested evenly.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The breadcrumb receives a localized back label, the bundle itself, and the literal
      // parameter name bundle.
      Map<String, Object> params = new StringHashMap();
      params.put("backLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "ProjectBundleContent.Project_Fields", builderContext));
      params.put("bundle", bundle);
      params.put("bundleParameterName", "bundle");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component = null;
      if (parentTemplateComponent != null) {
        String childTemplateName = "breadcrumb";
        // Reusing the previous child keeps the same component object, with its fields, across
        // re-renders; only its parameters are replaced.
        TemplateComponent oldComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldComponent == null) {
          oldComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(parentTemplateComponent, childTemplateName,
              params);
        }
        else {
          oldComponent.setTemplateParameters(params);
        }
        component = oldComponent;
      }
      // With no current parent component, a detached breadcrumb is created with null controller,
      // parent and name.
      if (component == null) {
        component = new BundleContentBreadcrumb_HtmlTemplateComponent(null, null, null, params);
      }
      component.setRefName("breadcrumb");
      if (parentTemplateComponent != null) {
        // Registering the child under its template name makes it findable as an old child on the
        // next render.
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      }
      TemplateComponent.buildTemplateComponent(component, builderContext);
    }
    // For a removed bundle only the breadcrumb is shown; the usage note and the editor panel are
    // skipped.
    if (!EntityOperations.isRemoved(bundle)) {
      {
        Map<String, Object> params = new StringHashMap();
        params.put("bundle", bundle);
        params.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
            "project")));
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent component = null;
        if (parentTemplateComponent != null) {
          String childTemplateName = "BundleContentUsageNote";
          TemplateComponent oldComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (oldComponent == null) {
            oldComponent = new BundleContentUsageNote_HtmlTemplateComponent(parentTemplateComponent, childTemplateName,
                params);
          }
          else {
            oldComponent.setTemplateParameters(params);
          }
          component = oldComponent;
        }
        if (component == null) {
          component = new BundleContentUsageNote_HtmlTemplateComponent(null, null, null, params);
        }
        component.setRefName("BundleContentUsageNote");
        if (parentTemplateComponent != null) {
          // Registering the usage note under BundleContentUsageNote is what lets the click handler
          // in initEventHandlers reach its EditBundleDialog through getChildrenTemplateComponents.
          parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
        }
        TemplateComponent.buildTemplateComponent(component, builderContext);
      }
      // The bundle's getEditor result chooses the panel template. A null or empty name, for
      // example "", fails isNotEmpty and takes the else branch.
      if (isNotEmpty_58te8r_a0a0b0a0a1a3a5a2a2(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(bundle))) {
        Map<String, Object> params = new StringHashMap();
        params.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
            "project")));
        params.put("bundle", bundle);
        // The current template component is cast to this class, so this branch expects itself to
        // be the current component. onMerge gives the editor a callback that records a merged
        // bundle in page state.
        params.put("onMerge", ((ProjectBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnMerge());
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // The editor child is created by the template name from getEditor, but the previous one is
        // looked up and registered under the ref name bundlePanel.
        String childTemplateName = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(
            bundle);
        TemplateComponent component = null;
        if (parentTemplateComponent != null) {
          String childTemplateRefName = "bundlePanel";
          TemplateComponent oldComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (oldComponent == null) {
            oldComponent = TemplateComponent.create(childTemplateName, parentTemplateComponent, childTemplateRefName,
                params);
          }
          else {
            oldComponent.setTemplateParameters(params);
          }
          component = oldComponent;
        }
        else {
          // Without a parent, the component is created from the template name alone and receives
          // its parameters afterwards.
          component = TemplateComponent.create(childTemplateName);
          component.setTemplateParameters(params);
        }
        // The editor template is chosen at run time, so its script dependencies are added to the
        // page here rather than declared statically.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        component.setRefName("bundlePanel");
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
        }
        TemplateComponent.buildTemplateComponent(component, builderContext);
      }
      else {
        builderContext.append("TODO: method ");
        builderContext.append(HtmlStringUtil.html(bundle.getType()));
        builderContext.append(".getEditor(). It should return name of bundle editor template");
      }
    }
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
   * Builds the same child tree as renderTemplate without writing markup. It uses the same
   * parameters, the same removed-bundle and editor-name checks, and the same reuse of previous
   * children, and finishes each child with buildComponentTree instead of buildTemplateComponent.
   */
  protected void doBuildComponentTree(Map<String, Object> $root, TBuilderContext builderContext) {
    {
      Map<String, Object> params = new StringHashMap();
      params.put("backLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "ProjectBundleContent.Project_Fields", builderContext));
      params.put("bundle", bundle);
      params.put("bundleParameterName", "bundle");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component = null;
      if (parentTemplateComponent != null) {
        String childTemplateName = "breadcrumb";
        TemplateComponent oldComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldComponent != null) {
          oldComponent.setTemplateParameters(params);
        }
        else {
          oldComponent = new BundleContentBreadcrumb_HtmlTemplateComponent(parentTemplateComponent, childTemplateName,
              params);
        }
        component = oldComponent;
        // Here a child is registered with the parent as soon as it is found or created, before its
        // own subtree is built.
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      }
      if (component == null) {
        // The detached fallback uses the parameters-only constructor instead of the four-argument
        // one used in renderTemplate.
        component = new BundleContentBreadcrumb_HtmlTemplateComponent(params);
      }
      TemplateComponent.buildComponentTree(component, builderContext);
    }
    if (!EntityOperations.isRemoved(bundle)) {
      {
        Map<String, Object> params = new StringHashMap();
        params.put("bundle", bundle);
        params.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
            "project")));
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent component = null;
        if (parentTemplateComponent != null) {
          String childTemplateName = "BundleContentUsageNote";
          TemplateComponent oldComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (oldComponent != null) {
            oldComponent.setTemplateParameters(params);
          }
          else {
            oldComponent = new BundleContentUsageNote_HtmlTemplateComponent(parentTemplateComponent, childTemplateName,
                params);
          }
          component = oldComponent;
          parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
        }
        if (component == null) {
          component = new BundleContentUsageNote_HtmlTemplateComponent(params);
        }
        TemplateComponent.buildComponentTree(component, builderContext);
      }
      // This is the same non-empty editor-name test as in renderTemplate, done through its own
      // helper.
      if (isNotEmpty_58te8r_a0b0b0d(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(
          bundle))) {
        Map<String, Object> params = new StringHashMap();
        params.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get(
            "project")));
        params.put("bundle", bundle);
        params.put("onMerge", ((ProjectBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getOnMerge());
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getEditor(
            bundle);
        TemplateComponent component = null;
        if (parentTemplateComponent != null) {
          String childTemplateRefName = "bundlePanel";
          TemplateComponent oldComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (oldComponent == null) {
            oldComponent = TemplateComponent.create(childTemplateName, parentTemplateComponent, childTemplateRefName,
                params);
          }
          else {
            oldComponent.setTemplateParameters(params);
          }
          component = oldComponent;
        }
        else {
          component = TemplateComponent.create(childTemplateName);
          component.setTemplateParameters(params);
        }
        component.setRefName("bundlePanel");
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
        }
        TemplateComponent.buildComponentTree(component, builderContext);
      }
    }
  }
  /**
   * Returns a new callback on each call. When invoked with a merged bundle, it queues on this
   * component a JavaScript response that stores that bundle's converted id under bundle in
   * PageStateStore, matching what the copy action does.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getOnMerge() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(final Entity newBundle) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
            ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builder) {
                builder.appendIndent();
                builder.appendIndent();
                builder.append("Webr.util.PageStateStore.getInstance().put(\"bundle\", \"");
                builder.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean(
                    "typeConvertManager")).toString(newBundle)));
                builder.append("\");");
                builder.appendNewLine();
                builder.appendNewLine();
              }
            }, false, ProjectBundleContent_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Null-safe static read that returns null when the component is null.
   */
  public static Entity get$Bundle(ProjectBundleContent_HtmlTemplateComponent component) {
    return (component != null ? component.bundle : null);
  }

  /**
   * Null-safe static write that returns the stored value, or returns null and changes nothing when
   * the component is null.
   */
  public static Entity set$Bundle(ProjectBundleContent_HtmlTemplateComponent component, Entity value) {
    if (component != null) {
      component.bundle = value;
      return value;
    }
    return null;
  }

  /**
   * True only for a non-null, non-empty editor name: null gives false, "" gives false, and any
   * one-character name gives true.
   */
  public static boolean isNotEmpty_58te8r_a0a0b0a0a1a3a5a2a2(String editor) {
    return editor != null && editor.length() > 0;
  }

  /**
   * Same test as the helper above, used by doBuildComponentTree.
   */
  public static boolean isNotEmpty_58te8r_a0b0b0d(String editor) {
    return editor != null && editor.length() > 0;
  }
}
