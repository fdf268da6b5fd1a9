/*
 * Runs the admin panel for work item types. It renders a table with one row per WorkItemType
 * entity, a link that restores the default auto-attached settings, and an input row that adds a
 * new type with a name and an auto-attached checkbox. During rendering, the text input and
 * checkbox register populators that write submitted values into newTypeName and
 * newTypeAutoAttached, and addType reads those fields when the add link or the
 * "methodCall_addType" event fires. Between onEnter and onDestroy, an entity listener re-renders
 * the panel when a type is added or removed. Each row gets the getDelete closure, and deleteType
 * either removes the type directly or asks the "pd" problems dialog child how to handle work items
 * that still reference it. renderTemplate and doBuildComponentTree must create the same children
 * under the same names so that existing children are found and reused.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors that take no template name fall back to "WorkItemTypes". The constructors
 * without an action controller pass null for it and leave the parent to supply context.
 */
public class WorkItemTypes_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the text typed into the new-type input, written by the populator registered in
   * renderTemplate. It may be null when nothing was submitted, and addType stores it back trimmed
   * and resets it to "" after a successful add.
   */
  private String newTypeName;
  /**
   * Mirrors the new-type checkbox through its populator. addType copies it into the new entity's
   * autoAttached property and then clears it to false, so the next render shows the box unchecked.
   */
  private boolean newTypeAutoAttached;

  /**
   * Kept in a field so onDestroy can remove exactly the instance that onEnter registered; it stays
   * null until onEnter runs.
   */
  private IEntityListener<Entity> typesListener;

  /**
   * Child-of-a-parent form: the action controller is null, and the caller supplies the name under
   * which the parent knows this component.
   */
  public WorkItemTypes_HtmlTemplateComponent(TemplateComponent aParentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(null, aParentTemplateComponent, templateName, templateParams);
  }

  public WorkItemTypes_HtmlTemplateComponent(TemplateComponent aParentTemplateComponent, String templateName) {
    super(null, aParentTemplateComponent, templateName);
  }

  /**
   * Top-level form with an action controller and no parent component.
   */
  public WorkItemTypes_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParams) {
    super(actionController, null, templateName, templateParams);
  }

  public WorkItemTypes_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent aParentTemplateComponent, String templateName, Map<String, Object> templateParams) {
    super(actionController, aParentTemplateComponent, templateName, templateParams);
  }

  /**
   * The two parameterless-name constructors always use the template name "WorkItemTypes", with
   * neither a controller nor a parent.
   */
  public WorkItemTypes_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "WorkItemTypes", templateParams);
  }

  public WorkItemTypes_HtmlTemplateComponent() {
    super(null, null, "WorkItemTypes");
  }

  /**
   * Wires the three ways the user can act on the panel. Two are widget clicks and one is a named
   * event path, and the last two share addType, so both apply the same validation.
   */
  protected void initEventHandlers() {
    {
      // The reset link restores the default auto-attached flags on the stored types and then
      // queues a refresh of this whole component, so every row's checkbox shows the restored
      // values.
      TemplateEventHandler eventHandler = new TemplateEventHandler(getWidget("resetToDefault").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          WorkItemTypeImpl.restoreDefaultAutoAttached();
          Widget.addCommandResponseSafe(WorkItemTypes_HtmlTemplateComponent.this, HtmlTemplate.refresh(WorkItemTypes_HtmlTemplateComponent.this));
        }
      });
      addEventHandler(eventHandler);
    }
    {
      // The plus link in the input row. By the time addType runs, it relies on the name and
      // checkbox values already written into the fields by their populators.
      TemplateEventHandler eventHandler = new TemplateEventHandler(getWidget("add").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          addType();
        }
      });
      addEventHandler(eventHandler);
    }
    // A second route into addType, keyed by the event path "methodCall_addType" rather than by a
    // widget's click event.
    TemplateEventHandler eventHandler = new TemplateEventHandler(getEventPath("methodCall_addType")) {
      @Override
      public void handle() {
        addType();
      }
    };
    addEventHandler(eventHandler);
  }

  /**
   * Subscribes to changes of WorkItemType entities for as long as this component is live. Only the
   * added and removed callbacks are overridden, and each one queues a full refresh of this
   * component.
   */
  @Override
  protected void onEnter() {
    typesListener = new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        // The refresh goes through addCommandResponseSafe, so it is queued as a command response
        // for this component rather than rendered inline.
        Widget.addCommandResponseSafe(WorkItemTypes_HtmlTemplateComponent.this, HtmlTemplate.refresh(WorkItemTypes_HtmlTemplateComponent.this));
      }

      @Override
      public void removedSync(Entity removed) {
        Widget.addCommandResponseSafe(WorkItemTypes_HtmlTemplateComponent.this, HtmlTemplate.refresh(WorkItemTypes_HtmlTemplateComponent.this));
      }
    };
    // The multiplexer is looked up by bean name, and onDestroy uses the same name and entity type
    // "WorkItemType", so the removal reaches the same registry.
    EventsMultiplexerProxy multiplexer = (EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy");
    multiplexer.addListener("WorkItemType", typesListener);
  }

  /**
   * Unregisters the listener so it stops queuing refreshes for a destroyed component. The finally
   * block makes super.onDestroy run even if the lookup or the removal throws.
   */
  @Override
  protected void onDestroy() {
    try {
      EventsMultiplexerProxy multiplexer = (EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy");
      multiplexer.removeListener("WorkItemType", typesListener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the panel's HTML into the builder in document order: the wrapper div, the reset link,
   * the table header with a child header component, one child row per type, the input row, and
   * then the "pd" dialog child. Each increaseIndent is matched by a decreaseIndent so nested
   * output stays aligned.
   */
  protected void renderTemplate(final Map<String, Object> _context, final TBuilderContext _contextBuilder) {
    {
      {
        // The refresh element id comes from the labeled input name "workItemTypes", and the outer
        // div's id is built from the same name, so a refresh of this component targets that div.
        String refreshElemId = ParameterUtil.getParameterString("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("workItemTypes"));
        this.setRefreshElementId(refreshElemId);
        // When tryRenderHidden handles the output, the method returns at once, and none of the
        // markup or child components below are emitted on this pass.
        if (tryRenderHidden(_context, _contextBuilder, refreshElemId)) {
          return;
        }
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cdiv");
        _contextBuilder.append(" cn=\"");
        _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("workItemTypes"));
        _contextBuilder.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
        _contextBuilder.append(" id=\"");
        // checkId receives the labeled name for the id attribute, and the result is HTML-escaped
        // before it is written into the attribute.
        _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("workItemTypes"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" class=\"ttrack-admin__i\"");
        _contextBuilder.append("\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        // Wraps the reset link in the container that sits before the table.
        _contextBuilder.append("\u003Cdiv class=\"table__action-before\"\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ca");
        _contextBuilder.append(" cn=\"");
        // The reset link's reference path and id both use "resetToDefault", the same widget name
        // that initEventHandlers attaches its click handler to.
        _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("resetToDefault"));
        _contextBuilder.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
        _contextBuilder.append(" id=\"");
        _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("resetToDefault"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" href=\"javascript:void(0)\"");
        _contextBuilder.append("\u003E");
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkItemTypes.Restore_default_auto-attached", _contextBuilder);
        }
        _contextBuilder.append("\u003C/a\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/div\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.appendIndent();
        // The table has three columns: the name header, the auto-attached header and an empty
        // action column. Each type row and the input row below follow that layout.
        _contextBuilder.append("\u003Ctable class=\"table\"\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cthead\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ctr\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cth\u003E");
        {
          // The header child's only parameter is "count", the number of stored WorkItemType
          // entities widened to long. With 4 types stored, the header receives 4L.
          Map<String, Object> workItemTypesTableHead_HtmlTemplateComponent_1_context = new StringHashMap<Object>();
          {
            workItemTypesTableHead_HtmlTemplateComponent_1_context.put("count", ((long) QueryOperations.getSize(QueryOperations.queryGetAll("WorkItemType"))));
          }
          String workItemTypesTableHead_HtmlTemplateComponent_1_refName = "WorkItemTypesTableHead";
          TemplateComponent workItemTypesTableHead_HtmlTemplateComponent_1;
          TemplateComponent currentTc = _contextBuilder.getCurrentTemplateComponent();
          if (currentTc != null) {
            // An existing child under "WorkItemTypesTableHead" is reused with fresh parameters, so
            // it keeps its state across re-renders; a new one is created only when none is found.
            workItemTypesTableHead_HtmlTemplateComponent_1 = _contextBuilder.getOldChildTemplateComponent(workItemTypesTableHead_HtmlTemplateComponent_1_refName);
            if (workItemTypesTableHead_HtmlTemplateComponent_1 != null) {
              // renew child component
              workItemTypesTableHead_HtmlTemplateComponent_1.setTemplateParameters(workItemTypesTableHead_HtmlTemplateComponent_1_context);
            } else {
              // create child component 
              workItemTypesTableHead_HtmlTemplateComponent_1 = new WorkItemTypesTableHead_HtmlTemplateComponent(currentTc, workItemTypesTableHead_HtmlTemplateComponent_1_refName, workItemTypesTableHead_HtmlTemplateComponent_1_context);
            }
          } else {
            // create child component without a parent
            workItemTypesTableHead_HtmlTemplateComponent_1 = new WorkItemTypesTableHead_HtmlTemplateComponent(null, null, null, workItemTypesTableHead_HtmlTemplateComponent_1_context);
          }
          // The ref name is set on both the reused and the new child before it is attached to the
          // current component and built into the output.
          workItemTypesTableHead_HtmlTemplateComponent_1.setRefName(workItemTypesTableHead_HtmlTemplateComponent_1_refName);
          if (_contextBuilder.getCurrentTemplateComponent() != null) {
            _contextBuilder.getCurrentTemplateComponent().addChildTemplateComponent(workItemTypesTableHead_HtmlTemplateComponent_1.getTemplateName(), workItemTypesTableHead_HtmlTemplateComponent_1);
          }
          TemplateComponent.buildTemplateComponent(workItemTypesTableHead_HtmlTemplateComponent_1, _contextBuilder);
        }
        _contextBuilder.append("\u003C/th\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cth class=\"align-center\"\u003E");
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("WorkItemTypes.Auto-attached", _contextBuilder);
        }
        _contextBuilder.append("\u003C/th\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cth\u003E&nbsp;\u003C/th\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/tr\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/thead\u003E");
        _contextBuilder.appendNewLine();
        // Runs one query over all WorkItemType entities and emits one row child per entity, in the
        // order the query returns them. With no types stored, only the header and the input row
        // appear.
        for (final Entity type : QueryOperations.queryGetAll("WorkItemType")) {
          _contextBuilder.appendIndent();
          {
            {
              Map<String, Object> workItemType_HtmlTemplateComponent_1_context = new StringHashMap<Object>();
              {
                workItemType_HtmlTemplateComponent_1_context.put("type", type);
                {
                  // The delete callback is taken from the current template component, cast to this
                  // class, so every row calls back into deleteType on this panel.
                  workItemType_HtmlTemplateComponent_1_context.put("delete", ((WorkItemTypes_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).getDelete());
                }
              }
              String workItemType_HtmlTemplateComponent_1_refName = "t";
              TemplateComponent workItemType_HtmlTemplateComponent_1;
              TemplateComponent currentTc = _contextBuilder.getCurrentTemplateComponent();
              if (currentTc != null) {
                // Each row's lookup name is derived from "t" and its entity, so two types produce
                // two distinct names and each row's old child is reused for the same entity. All
                // rows still share the ref name "t".
                String workItemType_HtmlTemplateComponent_1_name = ParameterUtil.getParameterString("t", type);
                workItemType_HtmlTemplateComponent_1 = _contextBuilder.getOldChildTemplateComponent(workItemType_HtmlTemplateComponent_1_name);
                if (workItemType_HtmlTemplateComponent_1 != null) {
                  // renew child component
                  workItemType_HtmlTemplateComponent_1.setTemplateParameters(workItemType_HtmlTemplateComponent_1_context);
                } else {
                  // create child component 
                  workItemType_HtmlTemplateComponent_1 = new WorkItemType_HtmlTemplateComponent(currentTc, workItemType_HtmlTemplateComponent_1_name, workItemType_HtmlTemplateComponent_1_context);
                }
              } else {
                // create child component without a parent
                workItemType_HtmlTemplateComponent_1 = new WorkItemType_HtmlTemplateComponent(null, null, null, workItemType_HtmlTemplateComponent_1_context);
              }
              workItemType_HtmlTemplateComponent_1.setRefName(workItemType_HtmlTemplateComponent_1_refName);
              // The row's entity is also set as its call parameter, in addition to the "type"
              // entry in its context map.
              workItemType_HtmlTemplateComponent_1.setCallParam(type);
              if (_contextBuilder.getCurrentTemplateComponent() != null) {
                _contextBuilder.getCurrentTemplateComponent().addChildTemplateComponent(workItemType_HtmlTemplateComponent_1.getTemplateName(), workItemType_HtmlTemplateComponent_1);
              }
              TemplateComponent.buildTemplateComponent(workItemType_HtmlTemplateComponent_1, _contextBuilder);
            }
          }
          _contextBuilder.appendNewLine();
        }
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ctr\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ctd\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cinput");
        _contextBuilder.append(" name=\"");
        // The input's name is the labeled name "newType", HTML-escaped, and its id and reference
        // path use the same name.
        _contextBuilder.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(_contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("newType"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" cn=\"");
        _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("newType"));
        _contextBuilder.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
        _contextBuilder.append(" id=\"");
        _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("newType"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" class=\"jt-input ttrack-comment\"");
        _contextBuilder.append(" type=\"text\" value=\"");
        // registerInputValue receives the current newTypeName and the submitted "newType"
        // parameter, and what it returns becomes the escaped value attribute. The populator writes
        // the submitted string back into newTypeName on the current component.
        _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((WorkItemTypes_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).newTypeName, new ValuePopulator() {
          public void populate(BoundValue _boundValue, ITemplateComponentProvider _contextBuilder) {
            BoundValue<String> typedBValue = _boundValue;
            ((WorkItemTypes_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).newTypeName = typedBValue.getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(_contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("newType"), true), false)));
        _contextBuilder.append("\"/\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/td\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ctd class=\"align-center\"\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cinput");
        _contextBuilder.append(" name=\"");
        // The checkbox is registered under the labeled name "newTypeAA", so its submitted value
        // reaches the populator below.
        _contextBuilder.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(_contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("newTypeAA"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" cn=\"");
        _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("newTypeAA"));
        _contextBuilder.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
        _contextBuilder.append(" id=\"");
        _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("newTypeAA"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" class=\"jt-input\"");
        _contextBuilder.append(" type=\"checkbox\"");
        // The checked attribute is emitted only when InputUtil.toBoolean turns the registered
        // value into true. The populator reads the submission as a primitive boolean into
        // newTypeAutoAttached.
        if (InputUtil.toBoolean(_contextBuilder.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((WorkItemTypes_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).newTypeAutoAttached, new ValuePopulator() {
          public void populate(BoundValue _boundValue, ITemplateComponentProvider _contextBuilder) {
            BoundValue<Boolean> typedBValue = _boundValue;
            ((WorkItemTypes_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).newTypeAutoAttached = typedBValue.getParameterValue(Boolean.TYPE);
          }
        }), ParameterUtil.getParameterStringWithPost(_contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("newTypeAA"), true), false))) {
          _contextBuilder.append(" checked=\"checked\"");
        }
        _contextBuilder.append("/\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/td\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ctd\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Ca");
        _contextBuilder.append(" cn=\"");
        // The plus link's reference path and id use "add", matching the widget whose click handler
        // calls addType.
        _contextBuilder.append(_contextBuilder.getCurrentTemplateComponent().getRefPath("add"));
        _contextBuilder.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_contextBuilder);
        _contextBuilder.append(" id=\"");
        _contextBuilder.append(HtmlStringUtil.html(_contextBuilder.checkId("id", _contextBuilder.getCurrentTemplateComponent().getFullLabeledInputName("add"))));
        _contextBuilder.append("\"");
        _contextBuilder.append(" title=\"");
        // The tooltip is the localized "General.Add" message, HTML-escaped because it goes into an
        // attribute.
        _contextBuilder.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Add")));
        _contextBuilder.append("\"");
        _contextBuilder.append(" class=\"sb-swimlane-btn\"");
        _contextBuilder.append(" href=\"javascript:void(0)\"");
        _contextBuilder.append("\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.increaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003Cspan class=\"font-icon icon-plus\"\u003E\u003C/span\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/a\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/td\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/tr\u003E");
        _contextBuilder.appendNewLine();
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/table\u003E");
        _contextBuilder.appendNewLine();
        {
          // The dialog child gets an empty context and the ref name "pd". deleteType later looks
          // it up among the children by that same key.
          Map<String, Object> problemsDialog_HtmlTemplateComponent_1_context = new StringHashMap<Object>();
          String problemsDialog_HtmlTemplateComponent_1_refName = "pd";
          TemplateComponent problemsDialog_HtmlTemplateComponent_1;
          TemplateComponent currentTc = _contextBuilder.getCurrentTemplateComponent();
          if (currentTc != null) {
            // As with the header, an existing "pd" dialog is reused with the new parameters, so it
            // keeps its state across re-renders.
            problemsDialog_HtmlTemplateComponent_1 = _contextBuilder.getOldChildTemplateComponent(problemsDialog_HtmlTemplateComponent_1_refName);
            if (problemsDialog_HtmlTemplateComponent_1 != null) {
              // renew child component
              problemsDialog_HtmlTemplateComponent_1.setTemplateParameters(problemsDialog_HtmlTemplateComponent_1_context);
            } else {
              // create child component 
              problemsDialog_HtmlTemplateComponent_1 = new ProblemsDialog_HtmlTemplateComponent(currentTc, problemsDialog_HtmlTemplateComponent_1_refName, problemsDialog_HtmlTemplateComponent_1_context);
            }
          } else {
            // create child component without a parent
            problemsDialog_HtmlTemplateComponent_1 = new ProblemsDialog_HtmlTemplateComponent(null, null, null, problemsDialog_HtmlTemplateComponent_1_context);
          }
          problemsDialog_HtmlTemplateComponent_1.setRefName(problemsDialog_HtmlTemplateComponent_1_refName);
          if (_contextBuilder.getCurrentTemplateComponent() != null) {
            _contextBuilder.getCurrentTemplateComponent().addChildTemplateComponent(problemsDialog_HtmlTemplateComponent_1.getTemplateName(), problemsDialog_HtmlTemplateComponent_1);
          }
          // The wrapper around the dialog answers false to shouldRenderUnWrapped for every builder
          // context.
          new AbstractWrapper(problemsDialog_HtmlTemplateComponent_1) {
            public boolean shouldRenderUnWrapped(TBuilderContext _contextBuilder) {
              return false;
            }
          };
          TemplateComponent.buildTemplateComponent(problemsDialog_HtmlTemplateComponent_1, _contextBuilder);
        }
        // This decrease balances the increase made after the outer div opened, so the closing div
        // lines up with its opening tag.
        _contextBuilder.decreaseIndent();
        _contextBuilder.appendIndent();
        _contextBuilder.append("\u003C/div\u003E");
        _contextBuilder.appendNewLine();
      }
    }
  }

  /**
   * Builds the same child tree as renderTemplate without writing any HTML: the header, one row per
   * type and the "pd" dialog. The names used here must stay in step with renderTemplate so that a
   * later render finds these children through getOldChildTemplateComponent.
   */
  protected void doBuildComponentTree(final Map<String, Object> _context, final TBuilderContext _contextBuilder) {
    {
      {
        // The header's "count" is queried again here, so it reflects the number of types at the
        // time the tree is built.
        Map<String, Object> workItemTypesTableHead_HtmlTemplateComponent_1_context = new StringHashMap<Object>();
        {
          workItemTypesTableHead_HtmlTemplateComponent_1_context.put("count", ((long) QueryOperations.getSize(QueryOperations.queryGetAll("WorkItemType"))));
        }
        TemplateComponent workItemTypesTableHead_HtmlTemplateComponent_1;
        TemplateComponent currentTc = _contextBuilder.getCurrentTemplateComponent();
        if (currentTc != null) {
          String workItemTypesTableHead_HtmlTemplateComponent_1_refName = "WorkItemTypesTableHead";
          // Looks up the header child by "WorkItemTypesTableHead", the same key renderTemplate
          // uses.
          workItemTypesTableHead_HtmlTemplateComponent_1 = _contextBuilder.getOldChildTemplateComponent(workItemTypesTableHead_HtmlTemplateComponent_1_refName);
          if (workItemTypesTableHead_HtmlTemplateComponent_1 != null) {
            // renew child component
            workItemTypesTableHead_HtmlTemplateComponent_1.setTemplateParameters(workItemTypesTableHead_HtmlTemplateComponent_1_context);
          } else {
            // create child component 
            workItemTypesTableHead_HtmlTemplateComponent_1 = new WorkItemTypesTableHead_HtmlTemplateComponent(currentTc, workItemTypesTableHead_HtmlTemplateComponent_1_refName, workItemTypesTableHead_HtmlTemplateComponent_1_context);
          }
          // In this method the child is attached to its parent only inside the branch that has a
          // current component. A parentless child is built on its own.
          currentTc.addChildTemplateComponent(workItemTypesTableHead_HtmlTemplateComponent_1.getTemplateName(), workItemTypesTableHead_HtmlTemplateComponent_1);
        } else {
          // create child component without a parent
          workItemTypesTableHead_HtmlTemplateComponent_1 = new WorkItemTypesTableHead_HtmlTemplateComponent(workItemTypesTableHead_HtmlTemplateComponent_1_context);
        }
        TemplateComponent.buildComponentTree(workItemTypesTableHead_HtmlTemplateComponent_1, _contextBuilder);
      }
      // Iterates the same query as renderTemplate, building one row child per stored type.
      for (final Entity type : QueryOperations.queryGetAll("WorkItemType")) {
        {
          Map<String, Object> workItemType_HtmlTemplateComponent_1_context = new StringHashMap<Object>();
          {
            workItemType_HtmlTemplateComponent_1_context.put("type", type);
            {
              workItemType_HtmlTemplateComponent_1_context.put("delete", ((WorkItemTypes_HtmlTemplateComponent) _contextBuilder.getCurrentTemplateComponent()).getDelete());
            }
          }
          TemplateComponent workItemType_HtmlTemplateComponent_1;
          TemplateComponent currentTc = _contextBuilder.getCurrentTemplateComponent();
          if (currentTc != null) {
            // Uses the same "t"-plus-entity naming as renderTemplate, so each entity maps to the
            // same row component in both passes.
            String workItemType_HtmlTemplateComponent_1_name = ParameterUtil.getParameterString("t", type);
            workItemType_HtmlTemplateComponent_1 = _contextBuilder.getOldChildTemplateComponent(workItemType_HtmlTemplateComponent_1_name);
            if (workItemType_HtmlTemplateComponent_1 != null) {
              // renew child component
              workItemType_HtmlTemplateComponent_1.setTemplateParameters(workItemType_HtmlTemplateComponent_1_context);
            } else {
              // create child component 
              workItemType_HtmlTemplateComponent_1 = new WorkItemType_HtmlTemplateComponent(currentTc, workItemType_HtmlTemplateComponent_1_name, workItemType_HtmlTemplateComponent_1_context);
            }
            currentTc.addChildTemplateComponent(workItemType_HtmlTemplateComponent_1.getTemplateName(), workItemType_HtmlTemplateComponent_1);
          } else {
            // create child component without a parent
            workItemType_HtmlTemplateComponent_1 = new WorkItemType_HtmlTemplateComponent(workItemType_HtmlTemplateComponent_1_context);
          }
          TemplateComponent.buildComponentTree(workItemType_HtmlTemplateComponent_1, _contextBuilder);
        }
      }
      {
        // The dialog child is found or created under "pd", the key that deleteType depends on.
        Map<String, Object> problemsDialog_HtmlTemplateComponent_1_context = new StringHashMap<Object>();
        TemplateComponent problemsDialog_HtmlTemplateComponent_1;
        TemplateComponent currentTc = _contextBuilder.getCurrentTemplateComponent();
        if (currentTc != null) {
          String problemsDialog_HtmlTemplateComponent_1_refName = "pd";
          problemsDialog_HtmlTemplateComponent_1 = _contextBuilder.getOldChildTemplateComponent(problemsDialog_HtmlTemplateComponent_1_refName);
          if (problemsDialog_HtmlTemplateComponent_1 != null) {
            // renew child component
            problemsDialog_HtmlTemplateComponent_1.setTemplateParameters(problemsDialog_HtmlTemplateComponent_1_context);
          } else {
            // create child component 
            problemsDialog_HtmlTemplateComponent_1 = new ProblemsDialog_HtmlTemplateComponent(currentTc, problemsDialog_HtmlTemplateComponent_1_refName, problemsDialog_HtmlTemplateComponent_1_context);
          }
          currentTc.addChildTemplateComponent(problemsDialog_HtmlTemplateComponent_1.getTemplateName(), problemsDialog_HtmlTemplateComponent_1);
        } else {
          // create child component without a parent
          problemsDialog_HtmlTemplateComponent_1 = new ProblemsDialog_HtmlTemplateComponent(problemsDialog_HtmlTemplateComponent_1_context);
        }
        TemplateComponent.buildComponentTree(problemsDialog_HtmlTemplateComponent_1, _contextBuilder);
      }
    }
  }

  /**
   * Validates and stores the new type, then clears the inputs and refreshes the panel. For
   * example, "  Billable " becomes "Billable". If a type with that exact name exists, an error is
   * shown; otherwise the type is created with the checkbox value. Both error paths leave the
   * fields as they are, so the user's input survives for correction.
   */
  private void addType() {
    // Trimming first means a name of only spaces becomes "" and fails the empty check. It also
    // means the uniqueness query and the created entity both use the trimmed text.
    newTypeName = newTypeName == null ? null : newTypeName.trim();
    if (newTypeName == null || newTypeName.length() == 0) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemTypes.Can_t_add_work_item_type_with_empty_name")));
    } else {
      // Uniqueness is checked with a property-equality query on "name" against the trimmed value;
      // any match stops the add with a localized error.
      if (!QueryOperations.isEmpty(QueryOperations.query(null, "WorkItemType", new PropertyEqual("name", this.newTypeName)))) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemTypes.Work_item_type_name_must_be_unique")));
      } else {
        // findOrCreate is keyed on the "name" property with the trimmed name, and the flag is then
        // set on the returned entity as a Boolean.
        Entity type = WorkItemTypeImpl.findOrCreate(this.newTypeName, new String[]{"name"});
        PrimitiveAssociationSemantics.set(type, "autoAttached", this.newTypeAutoAttached, Boolean.class);
        // Resetting both fields before the refresh makes the re-rendered input row show an empty
        // name and an unchecked box.
        this.newTypeName = "";
        this.newTypeAutoAttached = false;
        // The current session is flushed before the refresh is queued, so the new entity is
        // written before the panel re-renders from its queries.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    }
  }

  /**
   * Produces the callback that each row receives as its "delete" parameter. Invoking it with a
   * row's entity runs deleteType on this component.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getDelete() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity type) {
        deleteType(type);
      }
    };
  }

  /**
   * Deletes a type in one of two ways, chosen by whether any BaseWorkItem still links to it
   * through "type". With references, the user is asked first through the "pd" dialog; with none,
   * the type is removed and the session is flushed at once.
   */
  private void deleteType(Entity type) {
    if (!QueryOperations.isEmpty(QueryOperations.query(null, "BaseWorkItem", new LinkEqual("type", type)))) {
      // A final copy of the entity so the anonymous callback below can capture it.
      final Entity type_final_tmp = type;
      ((ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("pd")).show(ListSequence.fromListAndArray(new ArrayList<Problem>(), new DeleteWorkTypeProblem(type)), new _FunctionTypes._void_P1_E0<List<ProblemSolution>>() {
        // Runs with the solutions the user picked in the dialog. The type is force-deleted with
        // those solutions under the label "Remove work type", and then this panel is refreshed.
        public void invoke(List<ProblemSolution> solutions) {
          JobUtil.forceDelete(type_final_tmp, solutions, null, "Remove work type");
          Widget.addCommandResponseSafe(WorkItemTypes_HtmlTemplateComponent.this, HtmlTemplate.refresh(WorkItemTypes_HtmlTemplateComponent.this));
        }
      });
    } else {
      // With no work items pointing at the type, it is removed directly, and the flush writes the
      // removal in the current session.
      EntityOperations.remove(type);
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  public static String trim_r7ppyf_a0a0a5(String str) {
    return str == null ? null : str.trim();
  }

  public static boolean isEmpty_r7ppyf_a0b0f(String str) {
    return str == null || str.length() == 0;
  }
}
