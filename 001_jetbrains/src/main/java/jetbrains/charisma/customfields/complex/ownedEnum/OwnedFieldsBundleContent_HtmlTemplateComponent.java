/*
 * Renders the panel for one owned-field bundle and wires up the actions on it. The panel is a
 * wrapper div that shows a removal note when the "bundle" parameter entity is removed. Otherwise
 * it builds four children: the values list "ofbv", an edit dialog, a bundle picker and a problems
 * dialog. Seven click handlers on widgets inside "ofbv" call editField, copyFrom and mergeTo, and
 * delete comes in as a method-call event. Copy and merge share the "selectBundle" picker but use
 * different candidate lists and callbacks. Children are found again by template name in this
 * component's child map after each build.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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
 * Reads "bundle" and "project" from its template parameters, and optionally an "onMerge"
 * one-argument callback. All child lookups below depend on the names under which renderTemplate or
 * doBuildComponentTree registered the children.
 */
public class OwnedFieldsBundleContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller, parent and parameters they
   * get; each missing piece is passed to the superclass as null.
   */
  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent given, the template name falls back to the literal "OwnedFieldsBundleContent".
   */
  public OwnedFieldsBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OwnedFieldsBundleContent", templateParameters);
  }

  public OwnedFieldsBundleContent_HtmlTemplateComponent() {
    super(null, null, "OwnedFieldsBundleContent");
  }

  /**
   * The widget events are resolved through the child "ofbv", so the clicks come from widgets
   * rendered inside the values component, not from this template. The Boolean callback given with
   * each of the seven click handlers looks up "ofbv" again when called and returns its
   * isEditable().
   */
  protected void initEventHandlers() {
    // Passing null to editField is how both create buttons ask the edit dialog for a new field
    // rather than an existing one.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("createNewField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editField(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    // Second create button with the same action and condition as createNewField; both share the
    // same null-field path.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("createNewField2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editField(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    // The field to edit is taken from event parameter 0 and cast to Entity, so the edit widget
    // must supply the field entity as its first parameter.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.editField((Entity) HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    // Both copy widgets open the shared bundle picker in copy mode; see copyFrom.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    // Both merge widgets open the same picker in merge mode; see mergeTo.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("merge").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ofbv").getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).isEditable();
      }
    }));
    // No Boolean condition is attached to this handler. The editable flag still reaches
    // JobUtil.deleteField inside delete, and the field comes from the "__param__b" event
    // parameter.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.delete((Entity) ControllerOperations.getEventParameter("__param__b", Entity.class));
      }
    });
    // These two method-call events run canCopy and canMerge but throw their results away, so only
    // the queries inside them are run.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canCopy")) {
      public void handle() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.canCopy();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canMerge")) {
      public void handle() {
        OwnedFieldsBundleContent_HtmlTemplateComponent.this.canMerge();
      }
    });
  }

  /**
   * The element id is computed first and set as the refresh target, so later refreshes of this
   * component replace this wrapper div. If tryRenderHidden reports that it handled the output,
   * nothing else is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFields")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries this component's reference path for the "ownedFields" element.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownedFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same "ownedFields" input name as the id computed above, and its result
    // is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFields")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A removed bundle gets only the localized note and no children, so the lookups of "ofbv",
    // "editDialog" and the others find nothing for it. doBuildComponentTree makes the same check.
    if (EntityOperations.isRemoved(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldsBundleContent.Owned_fields_bundle_was_removed", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // canCopy and canMerge each query every OwnedFieldBundle during the render, and their
      // results go to "ofbv" as plain Boolean parameters. They stay as computed here until the
      // next render.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bundle", ((Entity)(((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle"))));
      childTemplateParameters.put("project", ((Entity)(((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"))));
      childTemplateParameters.put("canCopy", ((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
      childTemplateParameters.put("canMerge", ((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ofbv";
        // An existing child with the same name from the previous build is reused and gets fresh
        // parameters, so state it holds survives a re-render. Only when none exists is a new one
        // made.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new OwnedFieldBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is made detached, with null controller, parent and
        // name.
        childTemplateComponent = new OwnedFieldBundleValues_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // "ofbv" is the key that every handler and action in this class uses to reach the values
      // component.
      childTemplateComponent.setRefName("ofbv");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registration under the child's template name is what makes
        // getChildrenTemplateComponents(this).get(...) work in the action methods.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // The edit dialog gets an empty parameter map; editField hands it the bundle and field
      // later, through showDlg.
      Map<String, Object> childTemplateParameters2 = new StringHashMap();
      TemplateComponent childTemplateComponent2;
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent2 != null) {
        String childTemplateName2 = "editDialog";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new EditOwnedFieldDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new EditOwnedFieldDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("editDialog");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      new AbstractWrapper(childTemplateComponent2) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      // One picker instance serves both copyFrom and mergeTo, and each passes its own candidates
      // and callbacks when it opens it.
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      TemplateComponent childTemplateComponent3;
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent4 != null) {
        String childTemplateName1 = "selectBundle";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName1, childTemplateParameters1);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent3 = new SelectBundle_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent3.setRefName("selectBundle");
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null) {
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      new AbstractWrapper(childTemplateComponent3) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      // The problems dialog "fdpd" gets no parameters here; delete passes it to
      // JobUtil.deleteField.
      Map<String, Object> childTemplateParameters3 = new StringHashMap();
      TemplateComponent childTemplateComponent4;
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent6 != null) {
        String childTemplateName3 = "fdpd";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName3);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName3, childTemplateParameters3);
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent4 = new ProblemsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent4.setRefName("fdpd");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      new AbstractWrapper(childTemplateComponent4) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    }
    // Closes the wrapper div in both branches, after the indent opened at the start is undone.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same four children as renderTemplate, in the same order and under the same names,
   * without writing markup. It returns early for a removed bundle so that the tree matches the
   * rendered note.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.isRemoved(((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))) {
      return;
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("bundle", ((Entity)(((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle"))));
    childTemplateParameters.put("project", ((Entity)(((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"))));
    childTemplateParameters.put("canCopy", ((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
    childTemplateParameters.put("canMerge", ((OwnedFieldsBundleContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ofbv";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new OwnedFieldBundleValues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Here the detached case uses each child's parameters-only constructor, not the
      // four-argument form used in renderTemplate.
      childTemplateComponent = new OwnedFieldBundleValues_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    TemplateComponent childTemplateComponent2;
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      String childTemplateName2 = "editDialog";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new EditOwnedFieldDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new EditOwnedFieldDialog_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    TemplateComponent childTemplateComponent3;
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      String childTemplateName1 = "selectBundle";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent3 = new SelectBundle_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName1, childTemplateParameters1);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new SelectBundle_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap();
    TemplateComponent childTemplateComponent4;
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      String childTemplateName3 = "fdpd";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName3);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent4 = new ProblemsDialog_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName3, childTemplateParameters3);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new ProblemsDialog_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
  }

  /**
   * Hands the field b to JobUtil.deleteField along with the problems dialog, the current
   * isEditable() of "ofbv" and a callback. When run, the callback queues a refresh of "ofbv" as
   * the command response so the list shows the change.
   */
  public void delete(final Entity b) {
    JobUtil.deleteField(b, (ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("fdpd"), ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ofbv")).isEditable(), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv"), HtmlTemplate.refresh((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")));
      }
    });
  }

  /**
   * field may be null, as the create buttons send it. The bundle passed to the dialog is re-read
   * from this component's parameters. The callback ignores its argument and only queues a refresh
   * of "ofbv".
   */
  private void editField(final Entity field) {
    ((EditOwnedFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(field, (Entity) getTemplateParameters().get("bundle"), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity b) {
        Widget.addCommandResponseSafe((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv"), HtmlTemplate.refresh((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")));
      }
    });
  }

  /**
   * Opens the picker with the current bundle as base and every other owned-field bundle as a
   * candidate. The callback copies the selected bundle's values into base through base's Bundle
   * persistent class and returns base. For example, with current B and selection A, A's values are
   * copied into B.
   */
  private void copyFrom() {
    ((SelectBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg((Entity) getTemplateParameters().get("bundle"), getBundlesToCopyFrom(), new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
        return base;
      }
    });
  }

  /**
   * This showDlg form takes two callbacks. The second does the merge and returns whatever
   * BundleImpl.mergeTo(selected, base) gives back. The first takes an entity b, updates "ofbv"
   * with b cast to OwnedFieldBundle, and then calls the optional "onMerge" parameter with b if it
   * is present.
   */
  private void mergeTo() {
    ((SelectBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg((Entity) getTemplateParameters().get("bundle"), getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(final Entity b) {
        ((OwnedFieldBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(OwnedFieldsBundleContent_HtmlTemplateComponent.this).get("ofbv")).update(DnqUtils.cast(b, "OwnedFieldBundle"));
        if (((_FunctionTypes._void_P1_E0)OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("onMerge")) != null) {
          ((_FunctionTypes._void_P1_E0)OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("onMerge")).invoke(b);
        }
      }
    }, new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).mergeTo(selected, base);
      }
    });
  }

  /**
   * Every OwnedFieldBundle except the one in "bundle", which the filter re-reads from the template
   * parameters on each test. Example: bundles A, B, C with current B give A and C.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    return Sequence.fromIterable(QueryOperations.queryGetAll("OwnedFieldBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, ((Entity) OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
      }
    });
  }

  /**
   * Same as the copy list, but each candidate must also pass isEditable(it) on its own Bundle
   * persistent class. Example: current B, A editable, C not editable gives only A. So merging can
   * be unavailable while copying is available.
   */
  private Iterable<Entity> getBundlesToMergeTo() {
    return Sequence.fromIterable(QueryOperations.queryGetAll("OwnedFieldBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (!(EntityOperations.equals(it, ((Entity) OwnedFieldsBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")))) && ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it));
      }
    });
  }

  /**
   * True when at least one other owned-field bundle exists; with only the current bundle in the
   * store, the list is empty and this is false.
   */
  private boolean canCopy() {
    return !(QueryOperations.isEmpty(getBundlesToCopyFrom()));
  }

  /**
   * True when at least one other editable owned-field bundle exists. It runs the merge query in
   * full on each call, including once per render.
   */
  private boolean canMerge() {
    return !(QueryOperations.isEmpty(getBundlesToMergeTo()));
  }
}
