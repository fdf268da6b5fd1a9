/*
 * Renders one row of a project's custom-field list for the entity in the template parameter
 * "field", as a table with one of three layouts: removed, locked by a running user job, or fully
 * editable. The before-render handler resets the release listener and points it at a refresh of
 * this component. If the field and its prototype still exist, it watches both, then snapshots the
 * removed and locked flags. renderTemplate and doBuildComponentTree read only those snapshots, so
 * they rely on that handler having run. Click handlers re-check the live state first, then show an
 * error, open editors through page-state JavaScript, or call the parent's "onReplace" and
 * "onDetach" callbacks.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose state comes from three template parameters: "field" (the project custom
 * field entity), "onReplace" (a two-argument callback taking an entity and a refresh action) and
 * "onDetach" (a three-argument callback taking a title, an HTML message and a confirm action).
 */
public class ProjectCustomFieldEntry_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Snapshot taken in the before-render handler of whether the field or its prototype is removed;
   * it selects the removed layout and makes doBuildComponentTree skip all children.
   */
  private boolean isRemoved;
  /**
   * Snapshot taken in the before-render handler from the release listener; when true and the entry
   * is not removed, the locked layout is rendered and no child components are built.
   */
  private boolean isLockedByUserJob;
  /**
   * Listener created in onEnter, reset before every render and on destroy; its release action
   * refreshes this component, so a locked row redraws itself once the watched entities are
   * released.
   */
  private UserJobEntityReleaseListener entityReleaseListener;

  /**
   * Constructors that take a parent component pass a null action controller and leave the
   * controller-based setup to the parent chain.
   */
  public ProjectCustomFieldEntry_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldEntry_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructors that take an action controller use it directly; the four-argument form also sets
   * a parent component.
   */
  public ProjectCustomFieldEntry_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldEntry_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the default template name "ProjectCustomFieldEntry" with no controller and no parent, for
   * use as a top-level component.
   */
  public ProjectCustomFieldEntry_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldEntry", templateParameters);
  }

  /**
   * Same default template name as the map constructor, but without template parameters.
   */
  public ProjectCustomFieldEntry_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldEntry");
  }

  /**
   * Registers the before-render handler, one click or change handler per widget, and three event
   * paths that call methods by name; every widget handler except refreshList first checks
   * isOutdated against the live entities.
   */
  protected void initEventHandlers() {
    // Runs before each render and recomputes the flags that both renderTemplate and
    // doBuildComponentTree depend on, so those flags never carry over from an earlier request.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Clears watches from the previous render so that entities from an older pass no longer
        // trigger refreshes or count toward the locked state.
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.entityReleaseListener.reset();
        // When a watched entity is released, this component is queued for a refresh;
        // addCommandResponseSafe is used because the release can happen outside the handling of
        // this component's own event.
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.entityReleaseListener.setReleaseAction(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Widget.addCommandResponseSafe(ProjectCustomFieldEntry_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldEntry_HtmlTemplateComponent.this));
          }
        });
        // The right-hand side calls the private method isRemoved(), which checks the field and its
        // prototype now; the field with the same name only stores that result.
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.isRemoved = ProjectCustomFieldEntry_HtmlTemplateComponent.this.isRemoved();
        // Watches are added only for live entities; for a removed entry nothing is watched after
        // the reset, so the layout choice falls to the removed branch.
        if (!ProjectCustomFieldEntry_HtmlTemplateComponent.this.isRemoved) {
          // Both the field and its prototype are watched, matching the two entities that isLocked
          // and isRemoved inspect.
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.entityReleaseListener.watchForRelease((Entity) ProjectCustomFieldEntry_HtmlTemplateComponent.this.getTemplateParameters().get("field"));
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.entityReleaseListener.watchForRelease(AssociationSemantics.getToOne((Entity) ProjectCustomFieldEntry_HtmlTemplateComponent.this.getTemplateParameters().get("field"), "prototype"));
        }

        // The locked flag is exactly what the listener reports after the watches above; for
        // example, a removed entry adds no watch, so the flag comes out from the freshly reset
        // listener rather than from this render's entities.
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.isLockedByUserJob = ProjectCustomFieldEntry_HtmlTemplateComponent.this.entityReleaseListener.isAnythingToListen();
      }
    };
    // Change handler of the canBeEmpty checkbox; parameter 0 is the field entity that the checkbox
    // carries in its p0 attribute.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("canBeEmpty").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ProjectCustomFieldEntry_HtmlTemplateComponent.this.isOutdated()) {
          // A removed or locked field only gets the error message; no entity property is touched.
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.onOutdated();
        }
        else if ((Boolean) PrimitiveAssociationSemantics.get((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "canBeEmpty", Boolean.class, null) && ProjectCustomFieldEntry_HtmlTemplateComponent.isEmpty((String) PrimitiveAssociationSemantics.get((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "nullValueText", String.class, null))) {
          // Fills in a localized "Undefined" text only when canBeEmpty is now true and
          // nullValueText is null or zero length; for example, "" becomes the localized text,
          // while an existing text such as "None" is kept.
          PrimitiveAssociationSemantics.set((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "nullValueText", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry_TemplateController.Undefined", new Object[]{}), String.class);
        }
      }
    }));
    // The refresh link appears only in the removed layout, so it redraws the parent list rather
    // than this row; it skips the outdated check because it is the way out of the outdated state.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("refreshList").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(ProjectCustomFieldEntry_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(ProjectCustomFieldEntry_HtmlTemplateComponent.this.getParentTemplateComponent()));
      }
    }));
    // Opens the field editor on the client by storing the field's converted string under the
    // page-state key "field"; parameter 0 comes from the name link's p0 attribute.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("editField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ProjectCustomFieldEntry_HtmlTemplateComponent.this.isOutdated()) {
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.onOutdated();
        }
        else {
          // Sends JavaScript to be evaluated in the browser; stringLiteral escapes the converted
          // entity string so it cannot end the quoted literal early.
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.util.PageStateStore.getInstance().put(\"field\", \"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) HtmlComponentUtil.getParameter(0, Entity.class))));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, ProjectCustomFieldEntry_HtmlTemplateComponent.this)));
        }
      }
    }));
    // Same pattern as editField, but stores the bundle under "bundle"; parameter 1 is the bundle
    // taken from the link's p1 attribute, while parameter 0 is the field.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("editBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ProjectCustomFieldEntry_HtmlTemplateComponent.this.isOutdated()) {
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.onOutdated();
        }
        else {
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.util.PageStateStore.getInstance().put(\"bundle\", \"");
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) HtmlComponentUtil.getParameter(1, Entity.class))));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, ProjectCustomFieldEntry_HtmlTemplateComponent.this)));
        }
      }
    }));
    // Hands replacement to the parent through "onReplace", passing the field and an action that
    // refreshes this row; the parent decides whether and when that action runs.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("replace").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ProjectCustomFieldEntry_HtmlTemplateComponent.this.isOutdated()) {
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.onOutdated();
        }
        else {
          ((_FunctionTypes._void_P2_E0<Entity, _FunctionTypes._void_P0_E0>) ProjectCustomFieldEntry_HtmlTemplateComponent.this.getTemplateParameters().get("onReplace")).invoke(HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              // Refreshing this component re-runs the before-render handler, so the row then shows
              // whatever state the replacement left.
              Widget.addCommandResponseSafe(ProjectCustomFieldEntry_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldEntry_HtmlTemplateComponent.this));
            }
          });
        }
      }
    }));
    // The Detach link; after the outdated check it starts the confirmation flow in detach.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("remove").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ProjectCustomFieldEntry_HtmlTemplateComponent.this.isOutdated()) {
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.onOutdated();
        }
        else {
          ProjectCustomFieldEntry_HtmlTemplateComponent.this.detach();
        }
      }
    }));
    // Event paths named after methods let the client invoke onOutdated, detach and isOutdated
    // directly, without a widget event.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onOutdated")) {
      public void handle() {
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.onOutdated();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_detach")) {
      public void handle() {
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.detach();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOutdated")) {
      public void handle() {
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.isOutdated();
      }
    });
  }

  /**
   * The listener must exist before the first before-render handler runs, since that handler
   * dereferences it unconditionally.
   */
  protected void onEnter() {
    this.entityReleaseListener = new UserJobEntityReleaseListener();
  }

  /**
   * The listener reset sits in try so that super.onDestroy still runs if the reset throws.
   */
  protected void onDestroy() {
    try {
      this.entityReleaseListener.reset();
    }
    finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the row table, choosing the layout from the flags set by the before-render handler;
   * every layout shares the same outer table and id.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is derived from the labeled input name "fieldEntry" and registered as the refresh
    // element, so HtmlTemplate.refresh replaces exactly this table.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldEntry")});
    this.setRefreshElementId(id);
    // The refresh id is set before the hidden-render check, so a row that is rendered hidden can
    // still be targeted by a later refresh.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    // The cn attribute carries the component reference path that client-side events use to find
    // this component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldEntry"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldEntry")})));
    builderContext.append("\"");
    builderContext.append(" class=\"table sortable-row table__sortable-row\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Removed layout: three columns of 1%, 17% and 82% (100% in total), an empty first cell, a
    // "Removed" label, and a message with a link for refreshing the list.
    if (this.isRemoved) {
      builderContext.appendIndent();
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"82%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append("></td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.Removed", builderContext, new Object[]{});
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.{Please}{refresh}{the field list to get the last changes}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // The three closures fill the three placeholders of the message key in order: leading
        // text, refresh link, trailing text.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.Please", builderContext, new Object[]{});
          builderContext.append("</span>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // Renders the refreshList widget, whose click handler refreshes the parent list instead of
        // this row.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("refreshList"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("refreshList")})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.refresh", builderContext, new Object[]{});
          builderContext.append("</a>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.the_field_list_to_get_the_last_changes", builderContext, new Object[]{});
          builderContext.append("</span>");
        }
      }});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    else if (this.isLockedByUserJob) {
      // Locked layout: the same three column widths as the removed layout, with a drag handle, the
      // field name, a loader image and a note that values are being updated.
      builderContext.appendIndent();
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"82%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"dragable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"dragable\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      // The field name is read through its prototype and HTML-escaped, because it is user-defined
      // text.
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The 12 by 12 loader image has a localized tooltip explaining that the field is locked.
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(12)));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html("executing"));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry.Field_is_locked", new Object[]{builderContext})));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.field_values_are_being_updated_throughout_the_project", builderContext, new Object[]{});
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    else {
      // Editable layout: eight columns (1+17+11+15+13+13+17+13 = 100%) for drag handle, name,
      // type, bundle, can-be-empty checkbox, defaults, empty value text and actions.
      builderContext.appendIndent();
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"11%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"dragable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"dragable\"></span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The name is the editField link; p0 carries the field's converted string, which the click
      // handler reads back as parameter 0.
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editField"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The field entity is part of the checkId arguments, so each row's link gets its own id even
      // when several rows share one page.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editField"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")})));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The type cell shows the prototype type's name presentation when a type exists, and
      // otherwise the prototype's "jiraId" property.
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")) != null) {
        builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")).getNamePresentation()));
      }
      else {
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "jiraId", String.class, null)));
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The bundle cell gets content only when the field has a bundle; without one the cell stays
      // empty and no editBundle link exists.
      if (!EntityOperations.equals(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), null)) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBundle"));
        builderContext.append("\"");
        // p0 holds the field and p1 the bundle, so the editBundle handler can read the bundle as
        // parameter 1.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBundle"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        // The count badge passes the bundle's element count into the {0} placeholder; for example,
        // a bundle with 5 elements shows 5.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry.Number_of_values", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"table__count\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry._{0}", builderContext, new Object[]{((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), "Bundle")).getElementsCount(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")))});
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" align=\"center\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The checkbox input name is built from the labeled input name plus the field entity, so a
      // posted value is bound to the right row.
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("canBeEmpty"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")})));
      builderContext.append("\"");
      // The current component is cast back to this class to reach the private isCanBeEmptyDisabled
      // check.
      if (((ProjectCustomFieldEntry_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isCanBeEmptyDisabled()) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox is checked when the bound value, built from the stored canBeEmpty and the
      // posted parameter, converts to true; InputUtil is given false as its last argument.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> typedBoundValue = boundValue;
          // On submit the posted boolean is written back to the field's canBeEmpty property.
          PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", (Comparable) typedBoundValue.getParameterValue(boolean.class), Boolean.class);
          // Records a binding to the field entity's id and property, tying the bound input to that
          // property.
          typedBoundValue.addFieldBinding(EntityFieldHandler.create((((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")).getId()), "canBeEmpty"));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), true, new Object[]{(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")}), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Shows a workflow icon with a tooltip when a state machine exists for the field's project
      // and prototype, since a workflow then sets the default value.
      if (WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "project"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")) != null) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry.Workflow-driven_field_Default_value_will_be_substituted_by_the_Workflow", new Object[]{builderContext})));
        builderContext.append("\"");
        builderContext.append(" class=\"sm-rule floatLeft\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
      }
      // The defaults cell embeds a child whose template name comes from the prototype type's
      // defaults renderer, so the editor varies with the field type.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("projectCF", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
      childTemplateParameters.put("editable", true);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")).getDefaultsRenderer();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The child's ref name "def" is combined with the prototype name, and an existing child
        // under that ref name is reused with fresh parameters, so its state carries over between
        // renders.
        String childTemplateRefName = ParameterUtil.getParameterString("def", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "name", String.class, null)});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
        if (childTemplateComponent == null) {
          childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        childTemplateComponent = TemplateComponent.create(childTemplateName);
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The child template is chosen at run time, so its script dependencies are added here rather
      // than declared statically.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
      childTemplateComponent.setRefName("def");
      childTemplateComponent.setCallParam(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "name", String.class, null));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper renders the child without extra markup.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return true;
        }
      };
      // Renders the child's HTML into the same builder, inside the open table cell.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The empty-value cell embeds a NullValueEditor only when canBeEmpty is true; otherwise it
      // shows a localized "Can't be empty" note.
      if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null)) {
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
        childTemplateParameters1.put("editable", true);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName1 = "NullValueEditor";
          // The editor is looked up by the fixed name "NullValueEditor" and reused with new
          // parameters when found, or created with this component as parent.
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
          }
          else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        }
        else {
          childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("NullValueEditor");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
      else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"lightText\"");
        builderContext.append(">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.Can_t_be_empty", builderContext, new Object[]{});
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"table__actions\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The Replace link appears only when the field reports it can be replaced with another
      // custom field.
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).canBeReplacedWithAnotherCustomField((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("replace"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("replace"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")})));
        builderContext.append("\"");
        builderContext.append(" class=\"table__actions_i\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.Replace", builderContext, new Object[]{});
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      // The Detach link is always present in the editable layout; its remove handler leads to
      // detach.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")})));
      builderContext.append("\"");
      builderContext.append(" class=\"table__actions_i\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry.Detach", builderContext, new Object[]{});
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Closes the table opened above, for all three layouts.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without HTML and mirrors the children that renderTemplate adds, with
   * the same ref names and parameters, so both must stay in step; removed and locked rows have no
   * children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (this.isRemoved || this.isLockedByUserJob) {
      return;
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("projectCF", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
    childTemplateParameters.put("editable", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Same defaults-renderer lookup as in renderTemplate, so both paths resolve to the same child
    // template.
    String childTemplateName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")).getDefaultsRenderer();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateRefName = ParameterUtil.getParameterString("def", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "name", String.class, null)});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
      if (childTemplateComponent == null) {
        childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
      }
      else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    else {
      childTemplateComponent = TemplateComponent.create(childTemplateName);
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("def");
    childTemplateComponent.setCallParam(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "name", String.class, null));
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // buildComponentTree registers the child subtree without writing HTML, unlike the
    // buildTemplateComponent call used while rendering.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // The NullValueEditor child exists only while canBeEmpty is true, matching the condition in
    // renderTemplate.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null)) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
      childTemplateParameters1.put("editable", true);
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName1 = "NullValueEditor";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
        // The reuse and create branches are in the opposite order from renderTemplate, but the
        // result is the same: reuse with new parameters, or create under this parent.
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        else {
          childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      else {
        // Without a current component the editor is created from the parameter map alone, with no
        // parent.
        childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Shows a localized error whose text contains a link that reloads the page; it is queued with
   * addCommandResponseSafe, which is also used for the refresh responses.
   */
  private void onOutdated() {
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry_TemplateController.Field_was_removed_or_temporary_locked_by_user_actions_<a_href_javascript_window_location_reload_>Reload_now</a>", new Object[]{})));
  }

  /**
   * True when the field has no default values, or when canBeEmpty is true and the filterIssues
   * query (null first argument) is not empty. For example, with no defaults the box is always
   * disabled; with defaults and canBeEmpty false it is enabled.
   */
  private boolean isCanBeEmptyDisabled() {
    return Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("field"), "ProjectCustomField")).getDefaultValues((Entity) this.getTemplateParameters().get("field"))).isEmpty() || ((Boolean) PrimitiveAssociationSemantics.get((Entity) this.getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null) && !QueryOperations.isEmpty(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("field"), "ProjectCustomField")).filterIssues(null, (Entity) this.getTemplateParameters().get("field"))));
  }

  /**
   * Queues the deletion as a user action job instead of deleting inline; the runnable clears the
   * field's values and deletes it inside a transaction, and the field entity is given to the job
   * container along with the description.
   */
  private void removeCustomField(final Entity field) {
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ProjectCustomFieldImpl.clearValuesAndDelete(field);
          }
        });
      }
    }, "Detach custom field " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null) + " from project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "name", String.class, IssueFolderImpl.getNullName()), field);
  }

  /**
   * Builds a confirmation for detaching the field and hands it to the parent's "onDetach"
   * callback; the deletion itself happens only if the parent calls the confirm action.
   */
  public void detach() {
    // Counts issues that hold a value for this field; a positive count adds a data-loss warning to
    // the message.
    int usages = QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("field"), "ProjectCustomField")).getIssuesWithValues((Entity) this.getTemplateParameters().get("field")));
    // Simulates removing the field from its project's "fields" association and collects the
    // workflow rules that would break, mapping each to a localized "rule name / workflow name"
    // string.
    final Iterable<String> brokenRuleNames = Sequence.fromIterable(CheckerExtensions.emulateMetaDataChange(QueryOperations.singleton(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("field"), "project")), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AggregationAssociationSemantics.removeOneToMany(AssociationSemantics.getToOne((Entity) ProjectCustomFieldEntry_HtmlTemplateComponent.this.getTemplateParameters().get("field"), "project"), "fields", "project", (Entity) ProjectCustomFieldEntry_HtmlTemplateComponent.this.getTemplateParameters().get("field"));
      }
    })).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry_TemplateController.{workflow_rule_name}_{workflow_name}", new Object[]{PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "workflow"), "name", String.class, null)});
      }
    }).toListSequence();
    // For example, 12 issues with values and no broken rules give a warning block for 12 issues
    // followed by the question, while 0 issues and no rules give only the question.
    boolean isComplicatedReason = usages > 0 || Sequence.fromIterable(brokenRuleNames).isNotEmpty();
    StringBuilder messageBuilder = new StringBuilder();
    if (isComplicatedReason) {
      if (usages > 0) {
        messageBuilder.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<div>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry_TemplateController.This_field_is_not_empty_in_{0}_issues_After_field_deletion_these_values_will_be_lost", builderContext, new Object[]{usages});
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }, false));
      }
      if (Sequence.fromIterable(brokenRuleNames).isNotEmpty()) {
        // Appends the list of broken rules through WorkflowDeleteHelper, with the localized word
        // "field" naming what is being removed.
        messageBuilder.append(WorkflowDeleteHelper.getUsagesMessage(brokenRuleNames, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry_TemplateController.field", new Object[]{})));
      }
    }

    // The "Do you want to continue" question is always appended last, whether or not any warnings
    // precede it.
    messageBuilder.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntry_TemplateController.Do_you_want_to_continue", builderContext, new Object[]{});
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }, false));

    ((_FunctionTypes._void_P3_E0<String, String, _FunctionTypes._void_P0_E0>) this.getTemplateParameters().get("onDetach")).invoke(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntry_TemplateController.Detach_field_{0}_from_project", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("field"), "prototype"))}), messageBuilder.toString(), new _FunctionTypes._void_P0_E0() {
      // The confirm action queues the removal job and then refreshes this row, so the next
      // before-render pass re-evaluates the removed and locked state.
      public void invoke() {
        ProjectCustomFieldEntry_HtmlTemplateComponent.this.removeCustomField((Entity) ProjectCustomFieldEntry_HtmlTemplateComponent.this.getTemplateParameters().get("field"));
        Widget.addCommandResponseSafe(ProjectCustomFieldEntry_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldEntry_HtmlTemplateComponent.this));
      }
    });
  }

  /**
   * True if the listener reports the field or its prototype as locked by a job; both entities are
   * checked because either can block editing.
   */
  private boolean isLocked() {
    return this.entityReleaseListener.isLockedByJob((Entity) this.getTemplateParameters().get("field")) || this.entityReleaseListener.isLockedByJob(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("field"), "prototype"));
  }

  /**
   * Checks the live entities, not the snapshot field; the prototype is read from the field's
   * "prototype" association.
   */
  private boolean isRemoved() {
    return EntityOperations.isRemoved((Entity) this.getTemplateParameters().get("field")) || EntityOperations.isRemoved(AssociationSemantics.getToOne((Entity) this.getTemplateParameters().get("field"), "prototype"));
  }

  /**
   * Used by the event handlers to re-check the live state at event time, since the snapshot flags
   * were taken at the last render and may be stale.
   */
  private boolean isOutdated() {
    return this.isRemoved() || this.isLocked();
  }

  /**
   * Treats only null and "" as empty; a value of " " counts as set, so the canBeEmpty handler
   * keeps it.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
