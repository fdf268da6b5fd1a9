/*
 * Renders the editing panel for one users bundle entity, passed as the "bundle" template
 * parameter. If that entity is removed, the panel shows only a localized notice. Otherwise it
 * builds four children under fixed names: the values view "ubv", a bundle picker "selectBundle",
 * and two dialogs "autbd" and "agtbd". Click handlers bound to widgets inside "ubv" open those
 * dialogs, remove members from the bundle's associations, or start copy and merge through the
 * picker. renderTemplate and doBuildComponentTree must register the children under the same names,
 * because every handler and helper finds them by name through getChildrenTemplateComponents.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.SelectBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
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
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads the template parameters "bundle" and "project" as entities, plus an optional "onMerge"
 * callback that is invoked with the bundle entity a merge hands back.
 */
public class UserBundleContent_HtmlTemplateComponent extends TemplateComponent {

  private IEntityListener<Entity> bundleListener;

  /**
   * Each constructor passes its arguments to TemplateComponent; arguments a constructor does not
   * take are passed as null.
   */
  public UserBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserBundleContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserBundleContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name defaults to "UserBundleContent", the same
   * name the no-argument constructor uses.
   */
  public UserBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserBundleContent", templateParameters);
  }

  public UserBundleContent_HtmlTemplateComponent() {
    super(null, null, "UserBundleContent");
  }

  /**
   * Each handler pairs an event name with an action and a guard. The event name comes from a
   * widget inside the child "ubv", so that child's template must define every widget named here.
   * Each guard returns ubv's isEditable, so the actions apply only while the values view reports
   * itself editable.
   */
  protected void initEventHandlers() {
    // The "when empty" link and the plain add link share one action. It opens the add-user dialog
    // for the entity in event parameter 0 and passes reload(), so ubv can be refreshed once the
    // dialog is done.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addIndividualWhenEmptyLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddUserToBundleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("autbd")).showDlg(((Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // This guard is repeated for every handler in this method, and each copy looks up "ubv"
        // again when it is invoked rather than caching it.
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addIndividualLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddUserToBundleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("autbd")).showDlg(((Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    // Removing an individual takes two event parameters: index 0 is the bundle and index 1 is the
    // user to unlink.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("removeUserLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The removal only detaches the user from the bundle's "individuals" to-many association;
        // the user entity itself is left in place.
        DirectedAssociationSemantics.removeToMany(((Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), "individuals", ((Entity) HtmlComponentUtil.<Entity>getParameter(1, Entity.class)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    // The group links mirror the individual links but open the "agtbd" dialog; as before, a "when
    // empty" variant and a plain variant share one action.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addGroupWhenEmptyLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddGroupToBundleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("agtbd")).showDlg(((Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addGroupLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddGroupToBundleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("agtbd")).showDlg(((Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("removeGroupLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same two-parameter shape as removeUserLink, but this one detaches the entity at index 1
        // from the "groups" association instead.
        DirectedAssociationSemantics.removeToMany(((Entity) HtmlComponentUtil.<Entity>getParameter(0, Entity.class)), "groups", ((Entity) HtmlComponentUtil.<Entity>getParameter(1, Entity.class)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    // Both copy widgets lead to copyFrom, so the copy flow is reachable from two places in the
    // values view.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    // The merge widget leads to mergeTo, which uses the same picker child as copy but with a
    // different candidate list and different callbacks.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        mergeTo();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
  }

  /**
   * Writes the panel markup into the builder. Children are built inline, in order, between the
   * opening and closing tags of the outer div.
   */
  protected void renderTemplate(Map<String, Object> _context, final TBuilderContext _builderContext) {
    String _getFullLabeledInputName_c6wpxa_a0a = ParameterUtil.getParameterString("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ubc"));
    // The computed id is registered as the refresh target, so a later refresh of this component
    // replaces this div.
    setRefreshElementId(_getFullLabeledInputName_c6wpxa_a0a);
    // When tryRenderHidden returns true, the method returns before writing any markup, including
    // the outer div.
    if (tryRenderHidden(_context, _builderContext, _getFullLabeledInputName_c6wpxa_a0a)) {
      return;
    }
    _builderContext.appendIndent();
    _builderContext.append("<div");
    _builderContext.append(" cn=\"");
    // The "cn" attribute holds this component's reference path for "ubc", which lets the rendered
    // element be mapped back to the component.
    _builderContext.append(_builderContext.getCurrentTemplateComponent().getRefPath("ubc"));
    _builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(_builderContext);
    _builderContext.append(" id=\"");
    // The id is passed through checkId and then HTML-escaped before it is written inside the
    // quoted attribute.
    _builderContext.append(HtmlStringUtil.html(_builderContext.checkId("id", _builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ubc"))));
    _builderContext.append("\"");
    _builderContext.append(">");
    _builderContext.appendNewLine();
    _builderContext.increaseIndent();
    // For a removed bundle only the notice is rendered. No children are built in this branch, so
    // "ubv" and the dialogs are not added to this component during this render.
    if (EntityOperations.isRemoved(((Entity) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
      _builderContext.appendIndent();
      _builderContext.append("<div");
      _builderContext.append(" class=\"infoNote\"");
      _builderContext.append(">");
      _builderContext.appendNewLine();
      _builderContext.increaseIndent();
      _builderContext.appendIndent();
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserBundleContent.Users_bundle_was_removed", _builderContext);
      }
      _builderContext.appendNewLine();
      _builderContext.decreaseIndent();
      _builderContext.appendIndent();
      _builderContext.append("</div>");
      _builderContext.appendNewLine();
    } else {
      {
        // canCopy and canMerge are computed here on every render. Each one queries all UsersBundle
        // entities until it finds one that passes its filter.
        Map<String, Object> _runTemplate_jejuo6_a0a = new StringHashMap();
        _runTemplate_jejuo6_a0a.put("bundle", ((Entity) ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
        _runTemplate_jejuo6_a0a.put("project", ((Entity) ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
        _runTemplate_jejuo6_a0a.put("canCopy", ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).canCopy());
        _runTemplate_jejuo6_a0a.put("canMerge", ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).canMerge());
        TemplateComponent _templateComponent_jejuo6_a0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_a0a;
        if (_templateComponent_jejuo6_a0a != null) {
          String _childTemplateName_jejuo6_a0a = "ubv";
          // When the builder still holds a "ubv" child from an earlier pass, that instance is
          // reused and given the new parameters, so component state outlives a rerender; a new
          // child is created only when none is held.
          _childTemplateComponent_jejuo6_a0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_a0a);
          if (_childTemplateComponent_jejuo6_a0a == null) {
            _childTemplateComponent_jejuo6_a0a = new UserBundleValues_HtmlTemplateComponent(_templateComponent_jejuo6_a0a, _childTemplateName_jejuo6_a0a, _runTemplate_jejuo6_a0a);
          } else {
            _childTemplateComponent_jejuo6_a0a.setTemplateParameters(_runTemplate_jejuo6_a0a);
          }
        } else {
          // With no current component the child is built detached, with null controller, parent
          // and name, and only the parameter map.
          _childTemplateComponent_jejuo6_a0a = new UserBundleValues_HtmlTemplateComponent(null, null, null, _runTemplate_jejuo6_a0a);
        }
        // The handlers and the reload callback look up this child by the ref name set here.
        _childTemplateComponent_jejuo6_a0a.setRefName("ubv");
        TemplateComponent _templateComponent_jejuo6_a0b = _builderContext.getCurrentTemplateComponent();
        if (_templateComponent_jejuo6_a0b != null) {
          // The child is attached to the current component before it is built, so name lookups can
          // find it once building is done.
          _templateComponent_jejuo6_a0b.addChildTemplateComponent(_childTemplateComponent_jejuo6_a0a.getTemplateName(), _childTemplateComponent_jejuo6_a0a);
        }
        // Building the child writes its markup into the same builder, at the indent level reached
        // so far.
        TemplateComponent.buildTemplateComponent(_childTemplateComponent_jejuo6_a0a, _builderContext);
      }
      {
        // The picker gets an empty parameter map. Its bundle, candidates and callbacks are
        // supplied only when copyFrom or mergeTo calls showDlg.
        Map<String, Object> _runTemplate_jejuo6_g0a = new StringHashMap();
        TemplateComponent _templateComponent_jejuo6_g0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_g0a;
        if (_templateComponent_jejuo6_g0a != null) {
          String _childTemplateName_jejuo6_g0a = "selectBundle";
          _childTemplateComponent_jejuo6_g0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_g0a);
          if (_childTemplateComponent_jejuo6_g0a == null) {
            _childTemplateComponent_jejuo6_g0a = new SelectBundle_HtmlTemplateComponent(_templateComponent_jejuo6_g0a, _childTemplateName_jejuo6_g0a, _runTemplate_jejuo6_g0a);
          } else {
            _childTemplateComponent_jejuo6_g0a.setTemplateParameters(_runTemplate_jejuo6_g0a);
          }
        } else {
          _childTemplateComponent_jejuo6_g0a = new SelectBundle_HtmlTemplateComponent(null, null, null, _runTemplate_jejuo6_g0a);
        }
        _childTemplateComponent_jejuo6_g0a.setRefName("selectBundle");

        {
          TemplateComponent _templateComponent_jejuo6_g0d = _builderContext.getCurrentTemplateComponent();
          if (_templateComponent_jejuo6_g0d != null) {
            _templateComponent_jejuo6_g0d.addChildTemplateComponent(_childTemplateComponent_jejuo6_g0a.getTemplateName(), _childTemplateComponent_jejuo6_g0a);
          }

          // The wrapper instance is not kept, so any effect comes from constructing it around the
          // child. Its override answers false to shouldRenderUnWrapped.
          new AbstractWrapper(_childTemplateComponent_jejuo6_g0a) {
            public boolean shouldRenderUnWrapped(final TBuilderContext _builderContext) {
              return false;
            }
          };
        }
        TemplateComponent.buildTemplateComponent(_childTemplateComponent_jejuo6_g0a, _builderContext);

      }
      {
        Map<String, Object> _runTemplate_jejuo6_k0a = new StringHashMap();
        TemplateComponent _templateComponent_jejuo6_k0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_k0a;
        if (_templateComponent_jejuo6_k0a != null) {
          // The add-user dialog is built with empty parameters; the bundle and reload callback
          // reach it through showDlg in the handlers.
          String _childTemplateName_jejuo6_k0a = "autbd";
          _childTemplateComponent_jejuo6_k0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_k0a);
          if (_childTemplateComponent_jejuo6_k0a == null) {
            _childTemplateComponent_jejuo6_k0a = new AddUserToBundleDialog_HtmlTemplateComponent(_templateComponent_jejuo6_k0a, _childTemplateName_jejuo6_k0a, _runTemplate_jejuo6_k0a);
          } else {
            _childTemplateComponent_jejuo6_k0a.setTemplateParameters(_runTemplate_jejuo6_k0a);
          }
        } else {
          _childTemplateComponent_jejuo6_k0a = new AddUserToBundleDialog_HtmlTemplateComponent(null, null, null, _runTemplate_jejuo6_k0a);
        }
        _childTemplateComponent_jejuo6_k0a.setRefName("autbd");

        {
          TemplateComponent _templateComponent_jejuo6_k0d = _builderContext.getCurrentTemplateComponent();
          if (_templateComponent_jejuo6_k0d != null) {
            _templateComponent_jejuo6_k0d.addChildTemplateComponent(_childTemplateComponent_jejuo6_k0a.getTemplateName(), _childTemplateComponent_jejuo6_k0a);
          }

          // Same unkept wrapper pattern as for the picker, applied here to the add-user dialog.
          new AbstractWrapper(_childTemplateComponent_jejuo6_k0a) {
            public boolean shouldRenderUnWrapped(final TBuilderContext _builderContext) {
              return false;
            }
          };
        }
        TemplateComponent.buildTemplateComponent(_childTemplateComponent_jejuo6_k0a, _builderContext);

      }
      {
        Map<String, Object> _runTemplate_jejuo6_o0a = new StringHashMap();
        TemplateComponent _templateComponent_jejuo6_o0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_o0a;
        if (_templateComponent_jejuo6_o0a != null) {
          // The add-group dialog follows the same pattern as "autbd" and gets its bundle later
          // through showDlg.
          String _childTemplateName_jejuo6_o0a = "agtbd";
          _childTemplateComponent_jejuo6_o0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_o0a);
          if (_childTemplateComponent_jejuo6_o0a == null) {
            _childTemplateComponent_jejuo6_o0a = new AddGroupToBundleDialog_HtmlTemplateComponent(_templateComponent_jejuo6_o0a, _childTemplateName_jejuo6_o0a, _runTemplate_jejuo6_o0a);
          } else {
            _childTemplateComponent_jejuo6_o0a.setTemplateParameters(_runTemplate_jejuo6_o0a);
          }
        } else {
          _childTemplateComponent_jejuo6_o0a = new AddGroupToBundleDialog_HtmlTemplateComponent(null, null, null, _runTemplate_jejuo6_o0a);
        }
        _childTemplateComponent_jejuo6_o0a.setRefName("agtbd");

        {
          TemplateComponent _templateComponent_jejuo6_o0d = _builderContext.getCurrentTemplateComponent();
          if (_templateComponent_jejuo6_o0d != null) {
            _templateComponent_jejuo6_o0d.addChildTemplateComponent(_childTemplateComponent_jejuo6_o0a.getTemplateName(), _childTemplateComponent_jejuo6_o0a);
          }

          new AbstractWrapper(_childTemplateComponent_jejuo6_o0a) {
            public boolean shouldRenderUnWrapped(final TBuilderContext _builderContext) {
              return false;
            }
          };
        }
        TemplateComponent.buildTemplateComponent(_childTemplateComponent_jejuo6_o0a, _builderContext);

      }
    }
    // The outer div is closed in both branches, so the markup stays balanced whether or not the
    // bundle was removed.
    _builderContext.decreaseIndent();
    _builderContext.appendIndent();
    _builderContext.append("</div>");
    _builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child tree without writing markup, under the same condition and with the same
   * children and names as renderTemplate. For a removed bundle no children are attached here
   * either.
   */
  protected void doBuildComponentTree(Map<String, Object> _context, final TBuilderContext _builderContext) {
    if (!(EntityOperations.isRemoved(((Entity) _builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))) {
      {
        Map<String, Object> _runTemplate_jejuo6_a0a = new StringHashMap();
        _runTemplate_jejuo6_a0a.put("bundle", ((Entity) ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
        _runTemplate_jejuo6_a0a.put("project", ((Entity) ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
        // As in renderTemplate, both candidate queries run again, so a tree rebuild costs two more
        // bundle scans.
        _runTemplate_jejuo6_a0a.put("canCopy", ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).canCopy());
        _runTemplate_jejuo6_a0a.put("canMerge", ((UserBundleContent_HtmlTemplateComponent) _builderContext.getCurrentTemplateComponent()).canMerge());
        TemplateComponent _templateComponent_jejuo6_a0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_a0a;
        if (_templateComponent_jejuo6_a0a != null) {
          String _childTemplateName_jejuo6_a0a = "ubv";
          _childTemplateComponent_jejuo6_a0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_a0a);
          // This pass first tests for a reused child and otherwise creates one; with a current
          // component either way ends with the child attached under its template name.
          if (_childTemplateComponent_jejuo6_a0a != null) {
            _childTemplateComponent_jejuo6_a0a.setTemplateParameters(_runTemplate_jejuo6_a0a);
          } else {
            _childTemplateComponent_jejuo6_a0a = new UserBundleValues_HtmlTemplateComponent(_templateComponent_jejuo6_a0a, _childTemplateName_jejuo6_a0a, _runTemplate_jejuo6_a0a);
          }

          {
            TemplateComponent _templateComponent_jejuo6_a0b = _builderContext.getCurrentTemplateComponent();
            if (_templateComponent_jejuo6_a0b != null) {
              _templateComponent_jejuo6_a0b.addChildTemplateComponent(_childTemplateComponent_jejuo6_a0a.getTemplateName(), _childTemplateComponent_jejuo6_a0a);
            }
          }
        } else {
          // With no current component the child is created from the parameter map alone and is
          // never attached to a parent.
          _childTemplateComponent_jejuo6_a0a = new UserBundleValues_HtmlTemplateComponent(_runTemplate_jejuo6_a0a);
        }
        // Recursion continues into the child so that its own children are also present.
        TemplateComponent.buildComponentTree(_childTemplateComponent_jejuo6_a0a, _builderContext);
      }
      {
        Map<String, Object> _runTemplate_jejuo6_g0a = new StringHashMap();
        TemplateComponent _templateComponent_jejuo6_g0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_g0a;
        if (_templateComponent_jejuo6_g0a != null) {
          String _childTemplateName_jejuo6_g0a = "selectBundle";
          _childTemplateComponent_jejuo6_g0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_g0a);
          if (_childTemplateComponent_jejuo6_g0a != null) {
            _childTemplateComponent_jejuo6_g0a.setTemplateParameters(_runTemplate_jejuo6_g0a);
          } else {
            _childTemplateComponent_jejuo6_g0a = new SelectBundle_HtmlTemplateComponent(_templateComponent_jejuo6_g0a, _childTemplateName_jejuo6_g0a, _runTemplate_jejuo6_g0a);
          }

          {
            TemplateComponent _templateComponent_jejuo6_g0d = _builderContext.getCurrentTemplateComponent();
            if (_templateComponent_jejuo6_g0d != null) {
              _templateComponent_jejuo6_g0d.addChildTemplateComponent(_childTemplateComponent_jejuo6_g0a.getTemplateName(), _childTemplateComponent_jejuo6_g0a);
            }
          }
        } else {
          _childTemplateComponent_jejuo6_g0a = new SelectBundle_HtmlTemplateComponent(_runTemplate_jejuo6_g0a);
        }
        TemplateComponent.buildComponentTree(_childTemplateComponent_jejuo6_g0a, _builderContext);
      }
      {
        Map<String, Object> _runTemplate_jejuo6_k0a = new StringHashMap();
        TemplateComponent _templateComponent_jejuo6_k0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_k0a;
        if (_templateComponent_jejuo6_k0a != null) {
          String _childTemplateName_jejuo6_k0a = "autbd";
          _childTemplateComponent_jejuo6_k0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_k0a);
          if (_childTemplateComponent_jejuo6_k0a != null) {
            _childTemplateComponent_jejuo6_k0a.setTemplateParameters(_runTemplate_jejuo6_k0a);
          } else {
            _childTemplateComponent_jejuo6_k0a = new AddUserToBundleDialog_HtmlTemplateComponent(_templateComponent_jejuo6_k0a, _childTemplateName_jejuo6_k0a, _runTemplate_jejuo6_k0a);
          }

          {
            TemplateComponent _templateComponent_jejuo6_k0d = _builderContext.getCurrentTemplateComponent();
            if (_templateComponent_jejuo6_k0d != null) {
              _templateComponent_jejuo6_k0d.addChildTemplateComponent(_childTemplateComponent_jejuo6_k0a.getTemplateName(), _childTemplateComponent_jejuo6_k0a);
            }
          }
        } else {
          _childTemplateComponent_jejuo6_k0a = new AddUserToBundleDialog_HtmlTemplateComponent(_runTemplate_jejuo6_k0a);
        }
        TemplateComponent.buildComponentTree(_childTemplateComponent_jejuo6_k0a, _builderContext);
      }
      {
        Map<String, Object> _runTemplate_jejuo6_o0a = new StringHashMap();
        TemplateComponent _templateComponent_jejuo6_o0a = _builderContext.getCurrentTemplateComponent();
        TemplateComponent _childTemplateComponent_jejuo6_o0a;
        if (_templateComponent_jejuo6_o0a != null) {
          String _childTemplateName_jejuo6_o0a = "agtbd";
          _childTemplateComponent_jejuo6_o0a = _builderContext.getOldChildTemplateComponent(_childTemplateName_jejuo6_o0a);
          if (_childTemplateComponent_jejuo6_o0a != null) {
            _childTemplateComponent_jejuo6_o0a.setTemplateParameters(_runTemplate_jejuo6_o0a);
          } else {
            _childTemplateComponent_jejuo6_o0a = new AddGroupToBundleDialog_HtmlTemplateComponent(_templateComponent_jejuo6_o0a, _childTemplateName_jejuo6_o0a, _runTemplate_jejuo6_o0a);
          }

          {
            TemplateComponent _templateComponent_jejuo6_o0d = _builderContext.getCurrentTemplateComponent();
            if (_templateComponent_jejuo6_o0d != null) {
              _templateComponent_jejuo6_o0d.addChildTemplateComponent(_childTemplateComponent_jejuo6_o0a.getTemplateName(), _childTemplateComponent_jejuo6_o0a);
            }
          }
        } else {
          _childTemplateComponent_jejuo6_o0a = new AddGroupToBundleDialog_HtmlTemplateComponent(_runTemplate_jejuo6_o0a);
        }
        TemplateComponent.buildComponentTree(_childTemplateComponent_jejuo6_o0a, _builderContext);
      }
    }
  }

  /**
   * The returned callback looks up "ubv" only when it is invoked, so it refreshes whichever values
   * child is registered at that time. It queues a refresh command response for that child.
   */
  private _FunctionTypes._void_P0_E0 reload() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")), HtmlTemplate.refresh(((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv"))));
      }
    };
  }

  /**
   * Opens the picker for the current bundle with every other UsersBundle as a candidate. For
   * example, with bundles A (current), B and C the candidates are B and C; choosing B calls
   * copyValuesFrom(B, A) on A's persistent class and hands A back.
   */
  private void copyFrom() {
    ((SelectBundle_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("selectBundle")).showDlg(((Entity) getTemplateParameters().get("bundle")), getBundlesToCopyFrom(), new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
        return base;
      }
    });
  }

  /**
   * Opens the picker with merge candidates and two callbacks. The second one performs the merge
   * and returns what mergeTo returns. The first one receives an entity b, pushes it into "ubv" as
   * a UsersBundle, and then notifies the optional onMerge parameter.
   */
  private void mergeTo() {
    ((SelectBundle_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("selectBundle")).showDlg(((Entity) getTemplateParameters().get("bundle")), getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity b) {
        ((UserBundleValues_HtmlTemplateComponent) getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).update(DnqUtils.cast(b, "UsersBundle"));
        // "onMerge" may be absent; the null check keeps a missing callback from failing the merge
        // flow, and the parameter is read again to invoke it.
        if (((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onMerge")) != null) {
          ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onMerge")).invoke(b);
        }
      }
    }, new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
      public Entity invoke(Entity base, Entity selected) {
        // The result of mergeTo, not base, is what this callback returns.
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).mergeTo(selected, base);
      }
    });
  }

  /**
   * Candidates are all UsersBundle entities except the current one, compared with
   * EntityOperations.equals. The filter reads the "bundle" parameter again for each element it
   * tests.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    return Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("UsersBundle"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, ((Entity) getTemplateParameters().get("bundle"))));
      }
    });
  }

  /**
   * Adds a second condition to the copy filter: a candidate must also report isEditable. For
   * example, with A current, B editable and C not, only B remains.
   */
  private Iterable<Entity> getBundlesToMergeTo() {
    return Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("UsersBundle"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // isEditable is asked of the persistent class instance with the candidate entity passed
        // in. The equality test comes first, so the current bundle is rejected without that call.
        return !(EntityOperations.equals(it, ((Entity) getTemplateParameters().get("bundle")))) && ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it);
      }
    });
  }

  /**
   * True once at least one other UsersBundle exists. If the current bundle is the only one, ubv
   * receives canCopy as false.
   */
  private boolean canCopy() {
    return !(QueryOperations.isEmpty(getBundlesToCopyFrom()));
  }

  /**
   * True only if some other UsersBundle is also editable; this value is passed to ubv as
   * "canMerge".
   */
  private boolean canMerge() {
    return !(QueryOperations.isEmpty(getBundlesToMergeTo()));
  }
}
