/*
 * Renders and handles one project's time tracking settings panel. The panel has a checkbox that
 * turns tracking on and, while tracking is stored as on, two comboboxes that pick the period
 * custom fields used for estimate and for spent time. onEnter loads or creates the settings entity
 * for the project in template parameter "p" and registers a refresh callback on the job container;
 * onDestroy removes that callback. Before each render the editable and enabled fields are re-read
 * from the store; renderTemplate then writes the HTML and builds the child dialogs, and
 * doBuildComponentTree builds the same children without markup. Event handlers react to clicks and
 * combobox changes, open child dialogs by ref name ("ettd", "cfd", "cd") and refresh the panel,
 * while getestimateData and gettimeSpentData produce the combobox option lists as client-side
 * JavaScript.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.ui.ConfirmDialog_HtmlTemplateComponent;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.periodField.RecalculateSpendTimeFieldForIssues;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the settings panel. Its handlers and render code share the fields below,
 * so any handler that changes settings ends by asking for a refresh of the whole panel rather than
 * patching single elements.
 */
public class TimeTrackingConfiguration_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Time tracking settings entity of the project. onEnter looks it up through the project's
   * timeTrackingSettings link, or constructs it if that link is empty. Every handler, the render
   * code and the option-list builders read and write the estimate, timeSpent and enabled
   * associations on this entity.
   */
  private Entity settings;
  /**
   * Checkbox state. The before-render handler copies it from the stored enabled flag, and the
   * populator registered in renderTemplate overwrites it with the posted checkbox value. The click
   * handler writes whatever value it holds back into settings.
   */
  private boolean enabled;

  /**
   * False while the job container reports an unfinished job for settings. When false,
   * renderTemplate adds disabled="true" to both combobox inputs, so field choices cannot be
   * changed while a job on the same entity is running.
   */
  private boolean editable;
  /**
   * Localized caption of the create-new-field option. getPrototypes appends it as the last option
   * of each combobox, and the change handlers compare the posted text against it to decide whether
   * to open the create-field dialog instead of looking up an existing field.
   */
  private String newFieldText;
  /**
   * Localized default name offered by the create-field dialog when a new estimate field is created
   * from the estimate combobox.
   */
  private String estimateFieldName;
  /**
   * Localized default name offered by the create-field dialog when a new spent-time field is
   * created from the spent-time combobox.
   */
  private String spentTimeFieldName;
  /**
   * Refresh callback registered for settings in onEnter. It is kept in a field so that onDestroy
   * can unregister the very same instance.
   */
  private Runnable onUserJobForSettingsFinished;

  /**
   * Constructors pass the controller, parent and template name straight to TemplateComponent. The
   * variants without a parent or controller pass null for them.
   */
  public TimeTrackingConfiguration_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);

  }

  public TimeTrackingConfiguration_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);

  }

  public TimeTrackingConfiguration_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);

  }

  public TimeTrackingConfiguration_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);

  }

  /**
   * The two constructors that take no template name use the fixed name
   * "TimeTrackingConfiguration".
   */
  public TimeTrackingConfiguration_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TimeTrackingConfiguration", templateParameters);

  }

  public TimeTrackingConfiguration_HtmlTemplateComponent() {
    super(null, null, "TimeTrackingConfiguration");

  }

  /**
   * Registers the before-render hook and all event handlers, each bound to a widget event name or
   * an event path of this component.
   */
  @Override
  protected void initEventHandlers() {
    // Runs before each render so that the markup reflects the stored state rather than values left
    // over from an earlier request.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Same job-container check that guards the two combobox change handlers below, so the
        // disabled inputs and the refused events stay consistent.
        editable = !((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(settings);
        // Resets the checkbox field to the stored flag; an unconfirmed change made in a dialog
        // therefore disappears on the next render.
        enabled = (Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null);
      }
    };

    // Checkbox click. At this point enabled holds the posted checkbox value, filled in through the
    // populator that renderTemplate registered for the enableTimeTracking input.
    addEventHandler(new TemplateEventHandler(getWidget("enableTimeTracking").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Problems are offered only when tracking is being switched on and neither field is chosen
        // yet. Example: enabled true, estimate unset, timeSpent set gives false, so the flag is
        // stored at once without a dialog.
        boolean withSolutions = enabled && EntityOperations.equals(AssociationSemantics.getToOne(settings, "estimate"), null) &&
            EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), null);

        if (withSolutions) {
          // Returns only problems that have at least one solution, so the list can be empty even
          // when both fields are unset.
          List<EnableTimeTrackingProblem> actions = getActionsWithSolutions();
          // If no problem has a solution to offer, the flag is stored directly, as below, and
          // execution falls through to the refresh.
          if (ListSequence.fromList(actions).isNotEmpty()) {
            ((ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TimeTrackingConfiguration_HtmlTemplateComponent.this).get("ettd")).show(actions, new _FunctionTypes._void_P1_E0<Iterable<ProblemSolution>>() {
              // Confirm callback of the problems dialog: it stores the flag and then applies each
              // solution the dialog hands back, before refreshing the panel.
              public void invoke(Iterable<ProblemSolution> solutions) {

                // The flag is stored before the solutions run, so any solution that reads settings
                // already sees tracking as on.
                PrimitiveAssociationSemantics.set(settings, "enabled", enabled, Boolean.class);
                Sequence.fromIterable(solutions).visitAll(new IVisitor<ProblemSolution>() {
                  public void visit(ProblemSolution it) {
                    it.apply();
                  }
                });
                // The refresh re-renders the panel, which now shows the field rows because the
                // stored flag is true.
                Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
              }
            }, new _FunctionTypes._void_P0_E0() {
              // Dismiss callback: nothing is stored, so the refresh shows the checkbox reset to
              // the stored flag by the before-render hook.
              public void invoke() {
                Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
              }
            });
            // Returning here leaves the stored flag untouched until the user answers the dialog;
            // the callbacks above do the storing and the refresh.
            return;
          }
          // Reached when problems exist but none has a solution, so the flag is stored directly.
          PrimitiveAssociationSemantics.set(settings, "enabled", enabled, Boolean.class);
        } else {
          // Path for switching tracking off, or on while at least one field is already chosen.
          PrimitiveAssociationSemantics.set(settings, "enabled", enabled, Boolean.class);
        }

        // Refresh so the estimate and spent-time rows appear or disappear; renderTemplate shows
        // them only while the stored flag is true.
        Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
      }
    }));
    // Estimate combobox change. The second function below is the guard for this handler and
    // answers false while a job for settings is unfinished.
    addEventHandler(new TemplateEventHandler(getWidget("estimate").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Posted text of the estimate combobox, which is the name shown in the list, not an entity
        // id.
        final String value = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("estimate")).getWidgetId(), String.class);
        String oldValue = EntityOperations.equals(AssociationSemantics.getToOne(settings, "estimate"), null) ?
            newFieldText :
            ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"));

        // Choosing the create-new caption opens the create-field dialog; any other text is
        // resolved by name through getFieldByName, which returns null when nothing matches.
        if (isSameEstimateText(value, newFieldText)) {
          ((CreateFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TimeTrackingConfiguration_HtmlTemplateComponent.this).get("cfd")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
            // Called by the dialog with the newly created field, which becomes the estimate field
            // before the panel refreshes.
            public void invoke(Entity spcf) {
              DirectedAssociationSemantics.setToOne(settings, "estimate", spcf);
              Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
            }
          }, estimateFieldName);
        } else {
          // No refresh is requested on this path; the combobox already shows the chosen text on
          // the client.
          DirectedAssociationSemantics.setToOne(settings, "estimate", getFieldByName(value));
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the estimate handler, using the same job check as the before-render hook.
      public Boolean invoke() {
        {
          return !((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(settings);
        }
      }
    }));
    // Spent-time combobox change. It is guarded the same way as the estimate handler, but every
    // path that changes the field also triggers a recount of spent time for the project's issues.
    addEventHandler(new TemplateEventHandler(getWidget("timeSpent").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Posted text of the spent-time combobox, compared by name exactly like the estimate
        // value.
        final String value = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("timeSpent")).getWidgetId(), String.class);
        // The create-new caption opens the create-field dialog; any other choice goes through a
        // confirmation dialog first, whose localized text says the change will take some time.
        if (isSameTimeSpentText(value, newFieldText)) {
          ((CreateFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TimeTrackingConfiguration_HtmlTemplateComponent.this).get("cfd")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
            // New field from the dialog: it is linked as the spent-time field, the session is
            // flushed, and only then is the recount started, so the recount runs after the new
            // link has been written.
            public void invoke(Entity spcf) {
              DirectedAssociationSemantics.setToOne(settings, "timeSpent", spcf);
              // Flush writes the changed association before recountSpentTimeForAllIssues reads
              // settings.
              DnqUtils.getCurrentTransientSession().flush();
              ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "TimeTrackingSettings")).recountSpentTimeForAllIssues(settings);
              // Refresh so the combobox and the disabled state reflect any job the recount has
              // started.
              Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
            }
          }, spentTimeFieldName);

        } else {
          ((ConfirmDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TimeTrackingConfiguration_HtmlTemplateComponent.this).get("cd")).confirm(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration_TemplateController.Confirm_changing_of_Spent_time_field", new Object[0]), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration_TemplateController.You_are_going_to_change_spend_time_field_this_operation_will_take_some_time", new Object[0]), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              // Runs only after the user confirms; getFieldByName may return null when the name
              // matches no field.
              DirectedAssociationSemantics.setToOne(settings, "timeSpent", getFieldByName(value));
              // Same flush-then-recount order as in the create-field callback above.
              DnqUtils.getCurrentTransientSession().flush();
              ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "TimeTrackingSettings")).recountSpentTimeForAllIssues(settings);
              Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
            }
          }, new _FunctionTypes._void_P0_E0() {
            // Cancel path: only a refresh, which puts the combobox back to the stored spent-time
            // field.
            public void invoke() {
              Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
            }
          });
        }
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the spent-time handler, using the same job check as the before-render hook and
      // the estimate guard.
      public Boolean invoke() {
        {
          return !((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(settings);
        }
      }
    }));
    // The combobox asks for its option list through a Load event; the reply is a script that the
    // client evaluates.
    addEventHandler(new TemplateEventHandler(getWidget("estimate").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // prefix and skip are taken from the event parameters and passed on to getestimateData.
        String data = getestimateData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        // The script built by getestimateData defines the options array and pushes it into the
        // estimate combobox on the client.
        TimeTrackingConfiguration_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same Load handling for the spent-time combobox, served by gettimeSpentData.
    addEventHandler(new TemplateEventHandler(getWidget("timeSpent").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        String data = gettimeSpentData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        TimeTrackingConfiguration_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Client-invoked method call; its single argument arrives as the __param__value event
    // parameter.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_changeSettings")) {
      public void handle() {
        // changeSettings sets only the estimate field by name; it neither recounts nor refreshes.
        changeSettings(ControllerOperations.getEventParameter("__param__value", String.class));
      }
    });
  }

  /**
   * Runs when the component is entered, before any render, so the shared fields are set up before
   * handlers or renderTemplate use them.
   */
  @Override
  protected void onEnter() {
    // The three localized texts are fetched once per entry and reused by the handlers and the
    // option lists.
    newFieldText = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.Create_new_custom_field", new Object[0]);
    estimateFieldName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.Estimation", new Object[0]);
    spentTimeFieldName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.Spent_time", new Object[0]);
    // Project entity from template parameter "p"; its timeTrackingSettings link may be empty.
    settings = AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("p")), "timeTrackingSettings");
    // No settings yet: a settings entity is constructed for the project, so settings is set from
    // here on.
    if (EntityOperations.equals(settings, null)) {
      settings = TimeTrackingSettingsImpl.constructor(((Entity) getTemplateParameters().get("p")));
    }
    // Flush so that a settings entity created just above is stored before it is registered with
    // the job container.
    DnqUtils.getCurrentTransientSession().flush();

    // forcibly refresh areas if job for changing state has finished
    onUserJobForSettingsFinished = new Runnable() {
      public void run() {
        Widget.addCommandResponseSafe(TimeTrackingConfiguration_HtmlTemplateComponent.this, HtmlTemplate.refresh(TimeTrackingConfiguration_HtmlTemplateComponent.this));
      }
    };
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).registerEntityReleaseHandler(settings, onUserJobForSettingsFinished);
  }

  /**
   * Unregisters the refresh callback before the base class tears the component down.
   */
  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if unregistering throws.
    try {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).unregisterEntityReleaseHandler(onUserJobForSettingsFinished);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the panel HTML and, in the same order as doBuildComponentTree, builds the child
   * components. The field rows and the work item types list are written only when the stored flag
   * is true; the four dialogs are always built.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Element id derived from the labeled input name "ttc"; it is also the element that refresh
    // responses replace.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ttc")});
    // Must be set before the early return below so that refreshes find the element even when it is
    // rendered hidden.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the element, nothing else is written for this
    // render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer panel div, closed by the last two closing tags at the end of the method.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ttc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ttc")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    // Info note made of three localized paragraphs; the third ends with a help link.
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(" style=\"margin-top: 0\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.description_1", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.description_2", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.description_3", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Help URL is helpBaseUrl with "Time+Tracking" appended, escaped for use in an HTML attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Time+Tracking"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.Read_more", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Checkbox row; its input name and id come from the labeled input name "enableTimeTracking".
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTimeTracking"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableTimeTracking"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTimeTracking")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Registers enabled as a bound input; the populator writes the posted value back into the
    // field on the next request. The box is rendered checked when the registered value converts to
    // true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(enabled, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
        enabled = __bv.getParameterValue(boolean.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTimeTracking"), true), false))) {
      // Example: enabled true gives checked="checked", enabled false gives no checked attribute.
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Label tied to the checkbox by its for attribute, which uses the same id expression as the
    // checkbox.
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableTimeTrackingLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTimeTrackingLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableTimeTracking")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.Enable_time_tracking_for_project", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Uses the stored flag, not the enabled field, so the rows follow what is saved in settings.
    if ((Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("estimateLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("estimateLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("estimate")}));
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.Estimate_field", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Current estimate field shown as the name of its prototype and registered as the input
      // value; a null value selects the placeholder path below.
      String value = (String) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("estimate"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("estimate"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("estimate")})));
      builderContext.append("\"");
      // Combobox container; _valueId carries the current name, and the client finds the widget by
      // the id written here.
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      // The input is disabled while a job for settings is unfinished, matching the guard on the
      // change handler.
      if (!editable) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("estimate"))));
      builderContext.append("\"");
      builderContext.append(" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // Class "empty" marks that no estimate field is chosen.
      if (value == null) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // A null value shows the localized no-estimate text; otherwise the value is passed through
      // an identity function and shown unchanged.
      builderContext.append(HtmlStringUtil.html((value == null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.No_estimate_field", new Object[]{builderContext}) : new _FunctionTypes._return_P1_E0<java.lang.String, java.lang.String>() {
        public java.lang.String invoke(java.lang.String it) {
          {
            return it;
          }
        }
      }.invoke(value))));
      builderContext.append("\"");
      // valueId repeats the current name, so the client holds the same key that the option ids
      // carry.
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Arrow element of the combobox.
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Localized hint describing what the estimate field is used for.
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.Select_period_field_to_be_used_for_storing_estimate_in_your_project", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Spent-time row, built exactly like the estimate row but bound to the timeSpent widget
      // names.
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeSpentLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeSpentLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeSpent")}));
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.Time_spent_field", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Current spent-time field name, or null when none is chosen.
      String value1 = (String) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "timeSpent"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "timeSpent"), "prototype"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeSpent"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("timeSpent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeSpent")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\"");
      builderContext.append(" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      // Disabled under the same rule as the estimate input.
      if (!editable) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("timeSpent"))));
      builderContext.append("\"");
      builderContext.append(" autocomplete=\"off\"");
      builderContext.append(" class=\"");
      // Class "empty" marks that no spent-time field is chosen.
      if (value1 == null) {
        builderContext.append("empty");
      }
      builderContext.append("\"");
      builderContext.append(" value=\"");
      // The localized no-spent-time text replaces a null value; otherwise the name is shown
      // unchanged.
      builderContext.append(HtmlStringUtil.html((value1 == null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.No_time_spent_field", new Object[]{builderContext}) : new _FunctionTypes._return_P1_E0<java.lang.String, java.lang.String>() {
        public java.lang.String invoke(java.lang.String it) {
          {
            return it;
          }
        }
      }.invoke(value1))));
      builderContext.append("\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TimeTrackingConfiguration.Select_period_field_to_be_used_for_storing_spent_time_in_your_project", builderContext, new Object[0]);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      TemplateComponent xmlElementChildTemplateComponent;
      // The work item types list is shown only when its feature flag is on, inside the block
      // guarded by the stored flag.
      if (((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // Passes this component's settings entity down, read through the current template
        // component of the builder context.
        childTemplateParameters.put("settings", ((TimeTrackingConfiguration_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).settings);
        xmlElementChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (xmlElementChildTemplateComponent != null) {
          String childTemplateName = "pwitl";
          // Reusing the old child of the same name keeps its state across re-renders; only its
          // parameters are replaced.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ProjectWorkItemTypesList_HtmlTemplateComponent(xmlElementChildTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is built detached, with no parent or controller.
          childTemplateComponent = new ProjectWorkItemTypesList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // Ref name by which the child is registered under this component.
        childTemplateComponent.setRefName("pwitl");
        xmlElementChildTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (xmlElementChildTemplateComponent != null) {
          // Attaches the child to this component, so it is part of the component tree.
          xmlElementChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the child's markup into the same builder at the current indent.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Generic confirmation dialog "cd" with OK and Cancel labels, used by the spent-time change
    // handler.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("confirmLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[0]));
    childTemplateParameters.put("dismissLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0]));
    TemplateComponent xmlElementChildTemplateComponent;
    xmlElementChildTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (xmlElementChildTemplateComponent != null) {
      String childTemplateName = "cd";
      // Same reuse-or-create pattern as the work item types list, so the dialog keeps its state
      // between renders.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ConfirmDialog_HtmlTemplateComponent(xmlElementChildTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ConfirmDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The spent-time handler looks this dialog up by the name "cd" among the children of this
    // component.
    childTemplateComponent.setRefName("cd");
    xmlElementChildTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (xmlElementChildTemplateComponent != null) {
      xmlElementChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Create-field dialog "cfd"; it receives the project from template parameter "p".
    Map<String, Object> createFieldDialogParameters = new StringHashMap<Object>();
    createFieldDialogParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    TemplateComponent createFieldDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent createFieldDialog;
    if (createFieldDialogParent != null) {
      // Both change handlers look the create-field dialog up by this name.
      String childTemplateName = "cfd";
      createFieldDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (createFieldDialog == null) {
        createFieldDialog = new CreateFieldDialog_HtmlTemplateComponent(createFieldDialogParent, childTemplateName, createFieldDialogParameters);
      } else {
        createFieldDialog.setTemplateParameters(createFieldDialogParameters);
      }
    } else {
      createFieldDialog = new CreateFieldDialog_HtmlTemplateComponent(null, null, null, createFieldDialogParameters);
    }
    createFieldDialog.setRefName("cfd");
    createFieldDialogParent = builderContext.getCurrentTemplateComponent();
    if (createFieldDialogParent != null) {
      createFieldDialogParent.addChildTemplateComponent(createFieldDialog.getTemplateName(), createFieldDialog);
    }
    new AbstractWrapper(createFieldDialog) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(createFieldDialog, builderContext);
    // Problems dialog "ettd", built with no parameters; the click handler fills it with the
    // problems when it calls show.
    Map<String, Object> problemsDialogParameters = new StringHashMap<Object>();
    TemplateComponent problemsDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent problemsDialog;
    if (problemsDialogParent != null) {
      // Name used by the checkbox click handler to find the dialog.
      String childTemplateName = "ettd";
      problemsDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (problemsDialog == null) {
        problemsDialog = new ProblemsDialog_HtmlTemplateComponent(problemsDialogParent, childTemplateName, problemsDialogParameters);
      } else {
        problemsDialog.setTemplateParameters(problemsDialogParameters);
      }
    } else {
      problemsDialog = new ProblemsDialog_HtmlTemplateComponent(null, null, null, problemsDialogParameters);
    }
    problemsDialog.setRefName("ettd");
    problemsDialogParent = builderContext.getCurrentTemplateComponent();
    if (problemsDialogParent != null) {
      problemsDialogParent.addChildTemplateComponent(problemsDialog.getTemplateName(), problemsDialog);
    }
    new AbstractWrapper(problemsDialog) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(problemsDialog, builderContext);
    // A second confirmation dialog under the name "typeCd", labelled Yes and Cancel.
    Map<String, Object> typeConfirmDialogParameters = new StringHashMap<Object>();
    typeConfirmDialogParameters.put("confirmLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Yes", new Object[0]));
    typeConfirmDialogParameters.put("dismissLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0]));
    TemplateComponent typeConfirmDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent typeConfirmDialog;
    if (typeConfirmDialogParent != null) {
      String childTemplateName = "typeCd";
      typeConfirmDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (typeConfirmDialog == null) {
        typeConfirmDialog = new ConfirmDialog_HtmlTemplateComponent(typeConfirmDialogParent, childTemplateName, typeConfirmDialogParameters);
      } else {
        typeConfirmDialog.setTemplateParameters(typeConfirmDialogParameters);
      }
    } else {
      typeConfirmDialog = new ConfirmDialog_HtmlTemplateComponent(null, null, null, typeConfirmDialogParameters);
    }
    typeConfirmDialog.setRefName("typeCd");
    typeConfirmDialogParent = builderContext.getCurrentTemplateComponent();
    if (typeConfirmDialogParent != null) {
      typeConfirmDialogParent.addChildTemplateComponent(typeConfirmDialog.getTemplateName(), typeConfirmDialog);
    }
    new AbstractWrapper(typeConfirmDialog) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(typeConfirmDialog, builderContext);
    // Closes the panel-content div and then the outer panel div opened at the top.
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
   * Builds the child tree without writing markup. It mirrors renderTemplate's children and names
   * so that handlers can look up "cd", "cfd" and "ettd" even when the panel is not rendered.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // Combines the stored-flag and feature-flag checks that renderTemplate applies separately by
    // nesting.
    if ((Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) && ((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // Same settings entity as in renderTemplate.
      childTemplateParameters.put("settings", ((TimeTrackingConfiguration_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).settings);
      TemplateComponent xmlElementChildTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (xmlElementChildTemplateComponent != null) {
        String childTemplateName = "pwitl";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ProjectWorkItemTypesList_HtmlTemplateComponent(xmlElementChildTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registers the child under this component, whether it was reused or newly created.
        xmlElementChildTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the child is built from parameters alone.
        childTemplateComponent = new ProjectWorkItemTypesList_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the child builds its own sub-tree.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Same dialog parameters as in renderTemplate, so a dialog reused from either path gets the
    // same labels.
    Map<String, Object> confirmDialogParameters = new StringHashMap<Object>();
    confirmDialogParameters.put("confirmLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[0]));
    confirmDialogParameters.put("dismissLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0]));
    TemplateComponent confirmDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent confirmDialog;
    if (confirmDialogParent != null) {
      String childTemplateName = "cd";
      confirmDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (confirmDialog != null) {
        confirmDialog.setTemplateParameters(confirmDialogParameters);
      } else {
        confirmDialog = new ConfirmDialog_HtmlTemplateComponent(confirmDialogParent, childTemplateName, confirmDialogParameters);
      }
      confirmDialogParent.addChildTemplateComponent(confirmDialog.getTemplateName(), confirmDialog);
    } else {
      confirmDialog = new ConfirmDialog_HtmlTemplateComponent(confirmDialogParameters);
    }
    TemplateComponent.buildComponentTree(confirmDialog, builderContext);
    // Create-field dialog; the project parameter is read from this component's template
    // parameters.
    Map<String, Object> createFieldDialogParameters = new StringHashMap<Object>();
    createFieldDialogParameters.put("project", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")));
    TemplateComponent createFieldDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent createFieldDialog;
    if (createFieldDialogParent != null) {
      String childTemplateName = "cfd";
      createFieldDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (createFieldDialog != null) {
        createFieldDialog.setTemplateParameters(createFieldDialogParameters);
      } else {
        createFieldDialog = new CreateFieldDialog_HtmlTemplateComponent(createFieldDialogParent, childTemplateName, createFieldDialogParameters);
      }
      createFieldDialogParent.addChildTemplateComponent(createFieldDialog.getTemplateName(), createFieldDialog);
    } else {
      createFieldDialog = new CreateFieldDialog_HtmlTemplateComponent(createFieldDialogParameters);
    }
    TemplateComponent.buildComponentTree(createFieldDialog, builderContext);
    // Problems dialog with empty parameters, as in renderTemplate.
    Map<String, Object> problemsDialogParameters = new StringHashMap<Object>();
    TemplateComponent problemsDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent problemsDialog;
    if (problemsDialogParent != null) {
      String childTemplateName = "ettd";
      problemsDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (problemsDialog != null) {
        problemsDialog.setTemplateParameters(problemsDialogParameters);
      } else {
        problemsDialog = new ProblemsDialog_HtmlTemplateComponent(problemsDialogParent, childTemplateName, problemsDialogParameters);
      }
      problemsDialogParent.addChildTemplateComponent(problemsDialog.getTemplateName(), problemsDialog);
    } else {
      problemsDialog = new ProblemsDialog_HtmlTemplateComponent(problemsDialogParameters);
    }
    TemplateComponent.buildComponentTree(problemsDialog, builderContext);
    // "typeCd" confirmation with Yes and Cancel labels, as in renderTemplate.
    Map<String, Object> typeConfirmDialogParameters = new StringHashMap<Object>();
    typeConfirmDialogParameters.put("confirmLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Yes", new Object[0]));
    typeConfirmDialogParameters.put("dismissLabel", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0]));
    TemplateComponent typeConfirmDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent typeConfirmDialog;
    if (typeConfirmDialogParent != null) {
      String childTemplateName = "typeCd";
      typeConfirmDialog = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (typeConfirmDialog != null) {
        typeConfirmDialog.setTemplateParameters(typeConfirmDialogParameters);
      } else {
        typeConfirmDialog = new ConfirmDialog_HtmlTemplateComponent(typeConfirmDialogParent, childTemplateName, typeConfirmDialogParameters);
      }
      typeConfirmDialogParent.addChildTemplateComponent(typeConfirmDialog.getTemplateName(), typeConfirmDialog);
    } else {
      typeConfirmDialog = new ConfirmDialog_HtmlTemplateComponent(typeConfirmDialogParameters);
    }
    TemplateComponent.buildComponentTree(typeConfirmDialog, builderContext);
  }

  /**
   * Same lookup as the estimate combobox when an existing name is chosen; a name that matches
   * nothing passes null to setToOne.
   */
  private void changeSettings(String value) {
    DirectedAssociationSemantics.setToOne(settings, "estimate", getFieldByName(value));
  }

  /**
   * Resolves a shown name to a period project field. It first searches the project's own fields by
   * prototype name and returns the first match. If there is none, it finds the first prototype
   * with that name and asks the prototype's type for the project's custom field of that prototype.
   * It returns null when neither search matches.
   */
  private Entity getFieldByName(final String name) {
    // Fields of project "p" whose prototype's name equals name; with duplicate names the first
    // field returned by the query wins.
    Entity field = DnqUtils.cast(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("p")), "fields")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Null-safe string comparison through the helper at the end of the class.
        return isSameFirstFieldName(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(it, "prototype")), name);
      }
    })), "PeriodProjectCustomField");
    // Reached when the project has no field with that name, for example a period prototype that is
    // not yet attached to the project.
    if (EntityOperations.equals(field, null)) {
      // First prototype of any type whose name matches, taken from all CustomFieldPrototype
      // entities.
      Entity prototype = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return isSamePrototypeName(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it), name);
        }
      }));
      // The project field comes from the prototype's type; the result is cast to
      // PeriodProjectCustomField.
      field = (EntityOperations.equals(prototype, null) ? null : DnqUtils.cast(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(((Entity) getTemplateParameters().get("p")), prototype), "PeriodProjectCustomField"));
    }
    // Null when no project field and no prototype matched the name.
    return field;
  }

  /**
   * True when name is not the create-new caption and no field of the project has a prototype with
   * that name.
   */
  private boolean isPrototype(final String name) {
    return !name.equals(newFieldText) && QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("p")), "fields")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return isSamePrototypeFieldName(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(it, "prototype")), name);
      }
    }));
  }

  /**
   * Option names for one combobox: names of every prototype whose type is the periodFieldType
   * bean, except the prototype of except, followed by the create-new caption. Example: period
   * prototypes A and B, with except using B, give [A, caption].
   */
  private Iterable<String> getPrototypes(final Entity except) {
    // Filters all prototypes by type identity with the bean and drops the one linked to the other
    // combobox's field.
    Iterable<String> proto = Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Excluding except's prototype keeps the estimate and spent-time fields from offering the
        // prototype already picked for the other.
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) == ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")) && !(EntityOperations.equals(it, AssociationSemantics.getToOne(except, "prototype")));
      }
    }).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it);
      }
    });
    // The caption is always last, so it is offered even when no period prototype remains.
    return Sequence.fromIterable(proto).concat(Sequence.fromIterable(Sequence.singleton(newFieldText)));
  }

  /**
   * Asks the job container for a spent-time recount job keyed by settings; the description names
   * the project, or the null-name placeholder when it has no name.
   */
  private void scheduleRecalculateSpentTime() {
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new RecalculateSpendTimeFieldForIssues(AssociationSemantics.getToOne(settings, "timeSpent")), "Recount spent time for issues in project " + PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("p")), "name", String.class, IssueFolderImpl.getNullName()), settings);
  }

  /**
   * Collects at most one problem per unset field (estimate, spent time) and keeps only those with
   * at least one solution; the capacity of 2 matches that maximum.
   */
  private List<EnableTimeTrackingProblem> getActionsWithSolutions() {
    // The list is wrapped so the sequence helpers can be used on it.
    List<EnableTimeTrackingProblem> problems = ListSequence.fromList(new ArrayList<EnableTimeTrackingProblem>(2));
    if (EntityOperations.equals(AssociationSemantics.getToOne(settings, "estimate"), null)) {
      ListSequence.fromList(problems).addElement(new EstimateFieldProblem(settings));
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), null)) {
      ListSequence.fromList(problems).addElement(new SpentTimeFieldProblem(settings));
    }
    // Example: both fields unset, but only the estimate problem has solutions, gives a list
    // holding just the estimate problem.
    return ListSequence.fromList(problems).where(new IWhereFilter<EnableTimeTrackingProblem>() {
      public boolean accept(EnableTimeTrackingProblem it) {
        return ListSequence.fromList(it.getSolutions()).isNotEmpty();
      }
    }).toListSequence();
  }

  /**
   * Builds the script that fills the estimate combobox. Options are the period prototypes minus
   * the one used for spent time, plus the create-new caption. With from 0 and to equal to the
   * record count, every option is written in one reply.
   */
  public String getestimateData(String prefix, Integer skip) {
    // Excluding the spent-time field's prototype keeps the same prototype from being offered to
    // both comboboxes.
    final Iterable<String> records = getPrototypes(AssociationSemantics.getToOne(settings, "timeSpent"));
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Counts every record, including the create-new caption.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    // The builder callback writes "var a = [...]" and then a call that updates the client widget
    // with a.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");

        int count = 0;
        boolean first = true;

        // The localized no-estimate text becomes the first option, with an empty id and empty:
        // true, but only when the text is not null or empty.
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.No_estimate_field", new Object[]{builderContext});
        // When the placeholder is written, first turns false so the first real option is preceded
        // by a comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        // Identity renderer: option text is the record string unchanged.
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<java.lang.String, java.lang.String>() {
          public java.lang.String invoke(java.lang.String it) {
            {
              return it;
            }
          }
        };
        // skip(from.value) skips nothing here because from is 0.
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        // Stops at to.value options; to equals the full count, so the loop ends when the records
        // run out.
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();

          // Writes a comma before every option except the very first one of the array.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The option id is the record converted by the typeConvertManager bean, escaped as a
          // JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If records were left over, size stays at to; otherwise size becomes from plus the number
        // written, for example 0 + 3 = 3.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }

        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Finds the estimate widget by its id through cr.findGlobal and passes it the array a.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "estimate"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    // Script text that the Load handler sends to the client for evaluation.
    return data;

  }

  /**
   * Spent-time counterpart of getestimateData; it excludes the estimate field's prototype and
   * targets the timeSpent widget.
   */
  public String gettimeSpentData(String prefix, Integer skip) {
    // Excluding the estimate field's prototype keeps the two comboboxes from offering the same
    // prototype.
    final Iterable<String> records = getPrototypes(AssociationSemantics.getToOne(settings, "estimate"));
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");

        int count = 0;
        boolean first = true;

        // Localized no-spent-time text as the leading empty option, written only when non-empty.
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingConfiguration.No_time_spent_field", new Object[]{builderContext});
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<java.lang.String, java.lang.String>() {
          public java.lang.String invoke(java.lang.String it) {
            {
              return it;
            }
          }
        };
        // Same single-pass walk over all records, starting at index 0.
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();

          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // Same size bookkeeping as in getestimateData.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }

        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Updates the timeSpent widget on the client with the array a.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "timeSpent"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);

    return data;

  }

  /**
   * Null-safe equality: both null gives true, only first null gives false, otherwise equals
   * decides. Example: (null, "x") gives false and ("x", "x") gives true.
   */
  private static boolean isSameEstimateText(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same null-safe equality, used for the spent-time create-new check.
   */
  private static boolean isSameTimeSpentText(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same null-safe equality, used when matching project fields by name.
   */
  private static boolean isSameFirstFieldName(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same null-safe equality, used when matching prototypes by name.
   */
  private static boolean isSamePrototypeName(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same null-safe equality, used by isPrototype.
   */
  private static boolean isSamePrototypeFieldName(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
