/*
 * Renders the content area of a project versions bundle as one div and wires that area's toolbar
 * actions to dialogs. If the entity in template parameter "bundle" has been removed, only a
 * localized note is written. Otherwise five child components are built and then rendered in a
 * fixed order: "vbv", "EditProjectVersionDialog", "selectBundle", "sortBundle" and "fdpd". Click
 * handlers on widgets of the "vbv" child call editVersion, copyFrom, mergeTo or the sort dialog,
 * and each handler's predicate asks "vbv" whether it is editable. The template parameters
 * "bundle", "project" and the optional "onMerge" are state that the rendering, the tree building
 * and the actions all read.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.ui.SelectBundle_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.SortBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects "bundle" to hold a ProjectVersionsBundle entity, because the sort and merge callbacks
 * resolve or cast it to that type. It also reads "project" and may read an optional "onMerge"
 * callback.
 */
public class VersionsBundleContent_HtmlTemplateComponent extends TemplateComponent {

  //Constructor with parent
  public VersionsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // A null controller means this component is reached only through its parent.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  //Constructor with parent
  public VersionsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  //Constructor with controller
  public VersionsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  //Constructor with controller and parent
  public VersionsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  //Constructor with default template name
  public VersionsBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Uses the fixed template name "VersionsBundleContent" when the component has no controller
    // and no parent.
    super(null, null, "VersionsBundleContent", templateParameters);
  }

  //Constructor with default template name
  public VersionsBundleContent_HtmlTemplateComponent() {
    super(null, null, "VersionsBundleContent");
  }

  //Init event handlers
  protected void initEventHandlers() {
    // Clicking "addValue" calls editVersion(null), which opens the edit dialog with no version.
    // The predicate looks "vbv" up in the children map by name, so it depends on
    // doBuildComponentTree or renderTemplate having registered that child, which happens only
    // while the bundle is not removed.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("addValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.editVersion(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable();
      }
    }));
    // "addValue2" is a second widget that performs the same action as "addValue" under the same
    // editable check.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("addValue2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.editVersion(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable();
      }
    }));
    // "copyValuesFromBundle" opens the bundle selector through copyFrom, guarded by the same "vbv"
    // editable check.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable();
      }
    }));
    // A second copy widget with the same action and the same guard as "copyValuesFromBundle".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable();
      }
    }));
    // "merge" opens the bundle selector through mergeTo, guarded by the "vbv" editable check.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("merge").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable();
      }
    }));
    // A second merge widget with the same action and the same guard as "merge".
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        VersionsBundleContent_HtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable();
      }
    }));
    // The sort handler resolves its two option labels on each click and keeps them in final locals
    // so the callback can compare the user's choice against them.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "vbv").getWidget("sortValues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The localized strings are both the options shown in the sort dialog and the keys the
        // callback compares, so the branch taken depends on the dialog returning one of these
        // exact strings.
        final String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleContent_TemplateController.name", new Object[]{
        });
        final String releaseDate = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleContent_TemplateController.release_date", new Object[]{
        });
        ((SortBundle_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("sortBundle")).showDlg(Sequence.fromArray(new
        String[]{name, releaseDate}), new _FunctionTypes._void_P1_E0<String>() {
          public void invoke(String sortBy) {
            // When the choice equals the localized name label, the entities reached through the
            // bundle's "children" association are queried as "Field", sorted by "name" with the
            // flag set to true, and passed to FieldImpl.reorder.
            if (name.equals(sortBy)) {
              FieldImpl.reorder(QueryOperations.query(AssociationSemantics.getToMany((Entity) getTemplateParameters().get("bundle"), "children"), "Field", (new SortByProperty(null, "name", true))));
            } else {

              // Any choice other than the name label, including the release date label, reaches
              // this branch. It takes the elements from the ProjectVersionsBundle implementation
              // resolved for the bundle, sorts them as "ProjectVersion" by "releaseDate" with the
              // flag true, and reorders them.
              FieldImpl.reorder(QueryOperations.query(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("bundle")), "ProjectVersionsBundle")).getElements((Entity) getTemplateParameters().get("bundle")), "ProjectVersion", (new SortByProperty(null, "releaseDate", true))));
            }
          }
        });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Sorting requires two conditions on "vbv": isEditable and isReleasedShown. If either is
        // false, the handler's predicate fails.
        return ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isEditable() && ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).isReleasedShown();
      }
    }));
  }

  //Render template body
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Reads the id from the "id" parameter, with the full labeled input name of "versions" passed
    // as the default.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versions"));
    // The refresh element id is set before the hidden check, so it is recorded whether or not the
    // body is written.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns here, and neither the div nor any
    // child is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "versions".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versions"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versions"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A removed bundle produces only the info note. No child component is built or rendered in
    // that case, so the lookups of "vbv" and of the dialogs that the event handlers perform have
    // nothing to find.
    if (EntityOperations.isRemoved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();

      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionsBundleContent.Versions_bundle_was_removed", builderContext, new Object[]{});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      {
        // "vbv" gets the bundle, the project, the two capability flags and a callback for editing
        // a version.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        subTemplateParameters.put("bundle", ((Entity) ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
        subTemplateParameters.put("project", ((Entity) ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
        // canCopy and canMerge each run a query over all ProjectVersionsBundle entities, so
        // computing these two flags scans the bundles twice per render.
        subTemplateParameters.put("canCopy", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCopy());
        subTemplateParameters.put("canMerge", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canMerge());
        // The callback lets "vbv" open the edit dialog for a chosen version through this
        // component.
        subTemplateParameters.put("editVersion", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getEditVersion());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "vbv";
            // An existing child under the same name is reused, and only its parameters are
            // replaced. Without this reuse, each render would discard the previous instance and
            // everything it holds.
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent == null) {
              subTemplateComponent = new VersionBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            } else {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            }
          } else {
            // With no current component, a detached child is created with null controller, null
            // parent and null template name.
            subTemplateComponent = new VersionBundleValues_HtmlTemplateComponent(null, null, null, subTemplateParameters);
          }
        }
        // addChildTemplateComponent keys the child by its template name, which is "vbv" on the
        // normal path. The event predicates and editVersion look the child up under that key.
        subTemplateComponent.setRefName("vbv");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
        }
        // The child is rendered into the same builder context, so its markup ends up inside the
        // outer div.
        TemplateComponent.buildTemplateComponent(subTemplateComponent, builderContext);
      }
      {
        // The edit dialog is built with an empty parameter map; editVersion later passes it the
        // version, the bundle and a save callback through showDlg.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "EditProjectVersionDialog";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent == null) {
              subTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            } else {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            }
          } else {
            subTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(null, null, null, subTemplateParameters);
          }
        }
        subTemplateComponent.setRefName("EditProjectVersionDialog");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
        }
        AbstractWrapper subWrapper = new AbstractWrapper(subTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(subTemplateComponent, builderContext);
      }
      {
        // "selectBundle" is the single selector that both copyFrom and mergeTo open, each with its
        // own candidate list and callbacks.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "selectBundle";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent == null) {
              subTemplateComponent = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            } else {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            }
          } else {
            subTemplateComponent = new SelectBundle_HtmlTemplateComponent(null, null, null, subTemplateParameters);
          }
        }
        subTemplateComponent.setRefName("selectBundle");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
        }
        AbstractWrapper subWrapper = new AbstractWrapper(subTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(subTemplateComponent, builderContext);
      }
      {
        // "sortBundle" is the dialog that the sortValues handler opens with the two localized
        // labels.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "sortBundle";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent == null) {
              subTemplateComponent = new SortBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            } else {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            }
          } else {
            subTemplateComponent = new SortBundle_HtmlTemplateComponent(null, null, null, subTemplateParameters);
          }
        }
        subTemplateComponent.setRefName("sortBundle");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
        }
        AbstractWrapper subWrapper = new AbstractWrapper(subTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(subTemplateComponent, builderContext);
      }
      {
        // "fdpd" is built and rendered with an empty parameter map, in the same way as the other
        // dialogs.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "fdpd";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent == null) {
              subTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            } else {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            }
          } else {
            subTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(null, null, null, subTemplateParameters);
          }
        }
        subTemplateComponent.setRefName("fdpd");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
        }
        AbstractWrapper subWrapper = new AbstractWrapper(subTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }

        };
        TemplateComponent.buildTemplateComponent(subTemplateComponent, builderContext);
      }
    }
    // Closes the outer div in both branches, after the note or after the five children.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  //Build component tree
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Builds the same five children as renderTemplate, under the same names and in the same order,
    // without writing HTML, and skips all of them when the bundle is removed. The two methods must
    // stay in step, because the handlers look children up by these names.
    if (!EntityOperations.isRemoved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
      {
        Map<String, Object> subTemplateParameters = new StringHashMap();
        subTemplateParameters.put("bundle", ((Entity) ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
        subTemplateParameters.put("project", ((Entity) ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
        subTemplateParameters.put("canCopy", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCopy());
        subTemplateParameters.put("canMerge", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canMerge());
        // The parameters given to "vbv" match those given in renderTemplate, so a child reused by
        // one pass receives the same values as in the other.
        subTemplateParameters.put("editVersion", ((VersionsBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getEditVersion());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "vbv";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            // The reuse-or-create check is the reverse of the one in renderTemplate but has the
            // same effect. Here the child is registered on the current component right away.
            if (subTemplateComponent != null) {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            } else {
              subTemplateComponent = new VersionBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
          } else {
            // With no current component, the one-argument constructor is used, which gives the
            // child its own default template name.
            subTemplateComponent = new VersionBundleValues_HtmlTemplateComponent(subTemplateParameters);
          }
        }
        // buildComponentTree recurses, so the children of "vbv" are built in the same pass.
        TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);
      }
      {
        // The edit dialog child is built with no parameters, as in renderTemplate.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "EditProjectVersionDialog";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent != null) {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            } else {
              subTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
          } else {
            subTemplateComponent = new EditProjectVersionDialog_HtmlTemplateComponent(subTemplateParameters);
          }
        }
        TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);
      }
      {
        // The selector child is built with no parameters; its data comes later through showDlg.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "selectBundle";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent != null) {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            } else {
              subTemplateComponent = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
          } else {
            subTemplateComponent = new SelectBundle_HtmlTemplateComponent(subTemplateParameters);
          }
        }
        TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);
      }
      {
        // The sort dialog child is built with no parameters; its options come later through
        // showDlg.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "sortBundle";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent != null) {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            } else {
              subTemplateComponent = new SortBundle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
          } else {
            subTemplateComponent = new SortBundle_HtmlTemplateComponent(subTemplateParameters);
          }
        }
        TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);
      }
      {
        // "fdpd" is built with no parameters, as in renderTemplate.
        Map<String, Object> subTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent subTemplateComponent;
        {

          if (currentTemplateComponent != null) {
            String childTemplateName = "fdpd";
            subTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (subTemplateComponent != null) {
              subTemplateComponent.setTemplateParameters(subTemplateParameters);
            } else {
              subTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, subTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(subTemplateComponent.getTemplateName(), subTemplateComponent);
          } else {
            subTemplateComponent = new ProblemsDialog_HtmlTemplateComponent(subTemplateParameters);
          }
        }
        TemplateComponent.buildComponentTree(subTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Opens "EditProjectVersionDialog" for the given version, or with null when called from the add
   * buttons. It passes the bundle and a save callback that "vbv" creates anew on each call.
   */
  private void editVersion(Entity version) {
    ((EditProjectVersionDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("EditProjectVersionDialog")).showDlg(version, ((Entity) getTemplateParameters().get("bundle")), ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("vbv")).createOnVersionSave());
  }

  /**
   * Opens the selector over every other ProjectVersionsBundle. When a bundle is chosen, the
   * callback copies its values into the base bundle using the Bundle implementation resolved from
   * base, and returns base unchanged as an entity.
   */
  private void copyFrom() {
    ((SelectBundle_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("selectBundle")).showDlg(((Entity) getTemplateParameters().get("bundle")), getBundlesToCopyFrom(), new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
        return base;
      }
    });
  }

  /**
   * Passes two callbacks to the selector. The second performs the merge through the Bundle
   * implementation of base and returns its result. The first receives an entity from the dialog,
   * refreshes "vbv" with that entity cast to ProjectVersionsBundle, and then forwards it to
   * "onMerge".
   */
  private void mergeTo() {
    ((SelectBundle_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("selectBundle")).showDlg(((Entity) getTemplateParameters().get("bundle")), getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity b) {
        ((VersionBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(VersionsBundleContent_HtmlTemplateComponent.this).get("vbv")).update(DnqUtils.cast(b, "ProjectVersionsBundle"));
        // "onMerge" is optional; when the parameter is absent or null, only "vbv" is updated.
        if (((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onMerge")) != null) {
          ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onMerge")).invoke(b);
        }
      }
    }, new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        // Returns whatever BundleImpl.mergeTo returns for the selected bundle and the base bundle.
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).mergeTo(selected, base);
      }
    });
  }

  /**
   * Runs a fresh query over all ProjectVersionsBundle entities and keeps every one except the
   * current bundle, compared with EntityOperations.equals. Example: bundles A, B and C with B as
   * the current bundle yield A and C.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    return Sequence.fromIterable(QueryOperations.queryGetAll("ProjectVersionsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, (Entity) getTemplateParameters().get("bundle")));
      }
    });

  }

  /**
   * Applies the same exclusion as the copy list and also keeps only bundles whose Bundle
   * implementation reports isEditable. Example: A editable, C not editable, B current yields only
   * A.
   */
  private Iterable<Entity> getBundlesToMergeTo() {
    return Sequence.fromIterable(QueryOperations.queryGetAll("ProjectVersionsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, (Entity) getTemplateParameters().get("bundle"))) && ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it);
      }
    });

  }

  /**
   * True when at least one other ProjectVersionsBundle exists. If the current bundle is the only
   * one, this returns false.
   */
  private boolean canCopy() {
    return !QueryOperations.isEmpty(getBundlesToCopyFrom());
  }

  /**
   * True when at least one other bundle passes the editable filter. If other bundles exist but
   * none is editable, this returns false while canCopy still returns true.
   */
  private boolean canMerge() {
    return !QueryOperations.isEmpty(getBundlesToMergeTo());
  }

  /**
   * Wraps the private editVersion in a callback that is passed to "vbv", so that child can open
   * the edit dialog for a specific version.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getEditVersion() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(final Entity version) {
        editVersion(version);
      }
    };
  }
}
